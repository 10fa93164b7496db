/*
 * An abstract node tied to its DrawableFunction parent; subclasses resolve it through a
 * DrawableResolver, build a Drawable from it and give it a name.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A node of a drawable description that becomes an Android Drawable.
 */
public abstract class DrawableElement {
    final DrawableFunction parent;

    protected DrawableElement(DrawableFunction parent) {
        this.parent = parent;
    }

    public abstract void apply(DrawableResolver resolver);

    public abstract Drawable getDrawable(DrawableElement dependencies);

    public abstract String getName();
}
