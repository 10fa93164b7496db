/*
 * Pairs the Drawable type descriptor with a factory for JSON converters that write a Drawable as
 * the string form of the URI the given resolver assigns it, and read it back by parsing that
 * string and loading it through the same resolver.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/** Value type of Drawable view properties; their JSON form is the URI the loader gives them. */
class DrawableSupport {
    static final TypeConverters TYPE = new TypeConverters(Drawable.class);

    static JsonConverter<Object, Drawable> createConverter(final DrawableResolver loader) {
        return new JsonConverter<Object, Drawable>() {
            @Override
            public Object toJson(Drawable drawable) throws JSONException {
                if (drawable == null) {
                    return JSONObject.NULL;
                }
                try {
                    return loader.toUri(drawable).toString();
                } catch (URISyntaxException e) {
                    throw new JSONException(e.toString());
                }
            }

            @Override
            public Drawable fromJson(Object json) throws JSONException {
                // Both a Java null and the JSONObject.NULL sentinel read back as no Drawable,
                // mirroring toJson.
                if (json == null || json == JSONObject.NULL) {
                    return null;
                }
                try {
                    return loader.load(new URI(json.toString()));
                } catch (URISyntaxException e) {
                    throw new JSONException(e.toString());
                }
            }

            // The JSON side is typed Object because toJson yields either a String or
            // JSONObject.NULL.
            @Override
            public Class<Object> getJavaClass() {
                return Object.class;
            }

            @Override
            public Class<Drawable> getModelClass() {
                return Drawable.class;
            }
        };
    }
}
