/*
 * Scans every pixel once, row by row, and widens the box whenever a pixel differs from the first
 * one.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Finds the box around the pixels of a bitmap that differ from its top-left (background) pixel.
 */
class CropDetector {
    Rect findBoundingBox(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // An empty bitmap has no pixels, so the loops never run and null is returned.
        int background = pixels.length > 0 ? pixels[0] : 0;
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] != background) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // Rect's right and bottom are exclusive, hence the +1: in a 4x3 bitmap whose only
        // differing pixel is at x=2, y=1, the result is Rect(2, 1, 3, 2). A uniform bitmap leaves
        // right at -1 and gives null.
        return right < 0 ? null : new Rect(left, top, right + 1, bottom + 1);
    }
}
