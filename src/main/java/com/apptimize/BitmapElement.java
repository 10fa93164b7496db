/*
 * Wraps an existing BitmapDrawable as a DrawableElement: applying it hands the bitmap to the
 * resolver's cache, and getDrawable returns that same instance each time rather than building a
 * new one.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapElement extends DrawableElement
{
    private static final String name;

    static {
        // Computed once when the class loads and returned by every getName call.
        name = decode("");
    }

    // Reverses the XOR mask applied to the stored string
    private static String decode(String value) {
        // Each character is XORed with the mask for its index modulo 5, so indexes 0 and 5 share a
        // mask. The result is interned so equal names share one String.
        char[] chars = value.toCharArray();
        int index = 0;
        // This guard keeps the do-while from reading index 0 of an empty array.
        if (chars.length > 0)
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 93;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 69;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 9;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private BitmapDrawable bitmap;

    public BitmapElement(DrawableFunction parentFunction, BitmapDrawable bitmap)
    {
        super(parentFunction);
        this.bitmap = bitmap;
    }

    public BitmapDrawable getBitmap()
    {
        return this.bitmap;
    }

    @Override
    public void apply(DrawableResolver resolver)
    {
        resolver.cache(bitmap);
    }

    @Override
    public Drawable getDrawable(DrawableElement dependencies)
    {
        // The dependencies argument is ignored. The wrapped bitmap is returned as is, or null if
        // the constructor received null.
        return this.bitmap;
    }

    @Override
    public String getName()
    {
        return BitmapElement.name;
    }
}
