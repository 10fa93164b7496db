/*
 * Wraps another PropertyAccessor and forwards every call to it unchanged, except that each
 * non-null Drawable read through get is also handed to the resolver's cache.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.lang.reflect.Method;

/** Drawable accessor that hands every Drawable it reads to the loader's cache, so it can be served by URI. */
class DrawableAccessor<V> implements PropertyAccessor<Drawable, V> {
    private final DrawableResolver loader;
    private final PropertyAccessor<Drawable, V> accessor;

    DrawableAccessor(DrawableResolver loader, PropertyAccessor<Drawable, V> accessor) {
        this.loader = loader;
        this.accessor = accessor;
    }

    @Override
    public Class<V> getValueClass() {
        return accessor.getValueClass();
    }

    @Override
    public Method getSetter() throws NoSuchMethodException {
        return accessor.getSetter();
    }

    @Override
    public void set(V target, Drawable value) {
        accessor.set(target, value);
    }

    @Override
    public Drawable get(V target) {
        Drawable drawable = accessor.get(target);
        // Null reads are returned without caching. set never caches, so only values read through
        // get reach the resolver.
        if (drawable != null) {
            loader.cache(drawable);
        }
        return drawable;
    }
}
