/*
 * Registers a background property on the view registry, pairing a JSON converter with reflective
 * calls to View.getBackground and setBackground. Only colour backgrounds survive a round trip. Any
 * other drawable becomes JSON null, and JSON null converts back to a null drawable.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** Background of views; its JSON form is the colour of a plain colour background (other backgrounds have none). */
class BackgroundBindings {
    static final String BACKGROUND = "background";

    static void register(ViewRegistry registry) {
        registry.registerAndBind(ViewProperty.create(BACKGROUND, DrawableSupport.TYPE,
                new JsonConverter<Object, Drawable>() {
                    @Override
                    public Object toJson(Drawable drawable) {
                        // An opaque red ColorDrawable gives the int -65536 (0xFFFF0000).
                        return drawable instanceof ColorDrawable ? (Object) ((ColorDrawable) drawable).getColor() : JSONObject.NULL;
                    }

                    @Override
                    public Drawable fromJson(Object json) throws JSONException {
                        if (json == JSONObject.NULL) {
                            return null;
                        }
                        if (!(json instanceof Number)) {
                            throw new JSONException(json + " is not a colour");
                        }
                        // intValue keeps the low 32 bits, so a colour parsed as the long
                        // 4294901760 still becomes -65536, opaque red.
                        return new ColorDrawable(((Number) json).intValue());
                    }

                    @Override
                    public Class<Object> getJavaClass() {
                        // Object, because toJson yields either a boxed Integer or JSONObject.NULL.
                        return Object.class;
                    }

                    @Override
                    public Class<Drawable> getModelClass() {
                        return Drawable.class;
                    }
                },
                ReflectivePropertyAccessor.create(View.class, Drawable.class, BACKGROUND, "getBackground", "setBackground")));
    }
}
