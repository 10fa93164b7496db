/*
 * Contract for turning drawables into URIs and back, caching them, and supplying the Resources
 * used for loading.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

public interface DrawableResolver {
    URI toUri(Drawable drawable) throws URISyntaxException;
    void cache(Drawable drawable);
    Drawable load(URI uri);
    Resources getResources();
}
