package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Just a simple handle to allow hiding the 'deliverBitmap' method behind.
 */
public class BitmapUriSink {
    BitmapUriSink(ImageSink sink) {
        this.sink = sink;
    }

    final ImageSink sink;

    /**
     * Deliver the bitmap loaded for the target URI, with its quality, to the image sink.
     */
    public void deliverBitmap(URI target, Bitmap bitmap, int quality) {
        this.sink.deliverBitmap(target, bitmap, quality);
    }

}
