/*
 * Mutable holder filled in by the ImageThumbnailer that made it: the compressed bytes, the source
 * box, the scale and whether it is a thumbnail, all package-visible and set after construction.
 */
package com.apptimize;

import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG made by ImageThumbnailer, with the scale and the box of the source it shows.
 */
public class CompressedImage {
    static boolean debug;

    final ImageThumbnailer thumbnailer;
    ByteArrayOutputStream compressedData;
    Rect boundingBox;
    double scale;
    boolean thumbnail;

    CompressedImage(ImageThumbnailer thumbnailer) {
        this.thumbnailer = thumbnailer;
    }
}
