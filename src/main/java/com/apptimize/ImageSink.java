/*
 * A callback of one method that receives the URI, the bitmap and an int quality.
 */
package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives a bitmap loaded for a URI.
 */
interface ImageSink {
    void deliverBitmap(URI target, Bitmap bitmap, int quality);
}
