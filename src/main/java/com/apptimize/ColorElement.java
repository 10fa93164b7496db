/*
 * Represents a solid color as a DrawableElement. It needs no resolver work when applied, and each
 * getDrawable call builds a new ColorDrawable from the stored color int, so callers never share a
 * drawable instance.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorElement extends DrawableElement
{
    private static final String name;

    static {
        // Computed once when the class loads and returned by getName.
        name = decode("");
    }

    // Reverses the XOR mask applied to the stored string
    private static String decode(String value) {
        // XORs each character with the mask for its index modulo 5, using this class's own five
        // masks, then interns the result.
        char[] chars = value.toCharArray();
        int index = 0;
        // Without this guard the do-while would read index 0 of an empty array.
        if (chars.length > 0)
        do {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 5;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 107;
                    break;
                default:
                    mask = 2;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    private int color;

    public ColorElement(DrawableFunction parentFunction, int color)
    {
        super(parentFunction);
        this.color = color;
    }

    public int getColor()
    {
        return this.color;
    }

    /**
     * Nothing needs caching, because the drawable is built from the color value alone.
     */
    @Override
    public void apply(DrawableResolver resolver)
    {
    }

    @Override
    public Drawable getDrawable(DrawableElement dependencies)
    {
        // The dependencies argument is ignored. Because each call returns a new drawable, changing
        // the state of one returned drawable leaves the others unchanged.
        return new ColorDrawable(this.color);
    }

    @Override
    public String getName()
    {
        return ColorElement.name;
    }
}
