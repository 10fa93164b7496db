/*
 * Registers two TextView properties with hand-written accessors instead of reflective ones.
 * textStyle maps the names normal, bold, italic and boldItalic to Typeface style ints through a
 * JSON lookup table. compoundDrawablePadding is converted by a density scaler built from the
 * resources. Each accessor names its setter method for lookup, applies values directly, skips null
 * values and reads back the view's current value.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

/** Typeface style of text views (normal, bold, italic, bold italic), and their compound drawable padding in dp. */
class StyleBindings {
    static void register(ViewRegistry registry, Resources resources, AppEnvironment environment) {
        JSONObject styles = new JSONObject();
        try {
            // The names are constants, so put cannot fail here. The catch only satisfies the
            // checked exception and rethrows it unchecked.
            styles.put("normal", Typeface.NORMAL).put("bold", Typeface.BOLD).put("italic", Typeface.ITALIC)
                    .put("boldItalic", Typeface.BOLD_ITALIC);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        registry.registerAndBind(ViewProperty.create("textStyle", new TypeConverters(Integer.class),
                new IntegerJsonConverter(styles),
                new PropertyAccessor<Integer, TextView>() {
                    @Override
                    public Class<TextView> getValueClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getSetter() throws NoSuchMethodException {
                        return TextView.class.getMethod("setTypeface", Typeface.class, int.class);
                    }

                    @Override
                    public void set(TextView view, Integer style) {
                        if (style != null) {
                            // Typeface.create keeps the view's current family and changes only the
                            // style, so bold on a serif face stays serif. A null current typeface
                            // falls back to the default family.
                            view.setTypeface(Typeface.create(view.getTypeface(), style));
                        }
                    }

                    @Override
                    public Integer get(TextView view) {
                        // A null typeface reads as NORMAL, so get never returns null.
                        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
                    }
                }));
        registry.registerAndBind(ViewProperty.create("compoundDrawablePadding", new TypeConverters(Number.class),
                DensityScaler.forDensity(resources),
                new PropertyAccessor<Number, TextView>() {
                    @Override
                    public Class<TextView> getValueClass() {
                        return TextView.class;
                    }

                    @Override
                    public Method getSetter() throws NoSuchMethodException {
                        return TextView.class.getMethod("setCompoundDrawablePadding", int.class);
                    }

                    @Override
                    public void set(TextView view, Number pixels) {
                        if (pixels != null) {
                            // intValue truncates any fraction, so 12.8 becomes 12.
                            view.setCompoundDrawablePadding(pixels.intValue());
                        }
                    }

                    @Override
                    public Number get(TextView view) {
                        return view.getCompoundDrawablePadding();
                    }
                }));
    }
}
