/*
 * Turns bitmaps into JPEG-compressed images sized so the longer side is 700 pixels. Both public
 * paths scale first with the same factor. They then either compress the whole scaled bitmap as a
 * thumbnail or crop it to the box CropDetector finds and compress that crop. The resulting
 * CompressedImage records the scale and the box, in scaled coordinates, so a reader can relate it
 * to the source bitmap.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;

public class ImageThumbnailer {
    private ImageContext imageContext;
    private CropDetector cropDetector;

    public ImageThumbnailer(ImageContext imageContext) {
        this.imageContext = imageContext;
        this.cropDetector = new CropDetector();
    }

    private double computeScale(Bitmap bitmap) {
        // Ratio of the target size to the longer side: 1400x1000 gives 0.5, while a 350x200 bitmap
        // gives 2.0 and is enlarged.
        return (double)kMaxDimension / (double)Math.max(bitmap.getWidth(), bitmap.getHeight());
    }

    private Bitmap scaleBitmap(Bitmap b, double scale) {
        // Adding 0.5 before the cast rounds to nearest, so 0.5 x 1001 = 500.5 becomes 501.
        final int scaledWidth = (int) ( (scale * (double)b.getWidth()) + 0.5 );
        final int scaledHeight = (int) ( (scale * (double)b.getHeight()) + 0.5 );
        return Bitmap.createScaledBitmap(b, scaledWidth, scaledHeight, true);
    }

    private CompressedImage compressBitmap( Bitmap bitmap,
                                            double scale,
                                            Rect boundingBox,
                                            boolean thumbnail,
                                            int quality) {
        ByteArrayOutputStream thumbnailStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, thumbnailStream);
        CompressedImage image = new CompressedImage(this);
        image.compressedData = thumbnailStream;
        image.boundingBox = boundingBox;
        image.scale = scale;
        image.thumbnail = thumbnail;
        return image;
    }

    public CompressedImage createThumbnail(Bitmap bitmap, boolean timeCritical) {
        boolean debug = CompressedImage.debug;
        final double scale = computeScale(bitmap);
        // Time-critical calls trade quality 80 for 30 to shrink the encoded output.
        final int jpegQuality = timeCritical ? kJpegQuality_Emergency : kJpegQuality;
        Bitmap thumbnail = scaleBitmap(bitmap, scale);
        CompressedImage image = compressBitmap(thumbnail, scale, new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), true, jpegQuality);

        if (debug) Logger.thumbnailCount++;
        return image;
    }

    public CompressedImage cropAndCompress(Bitmap bitmap) {
        final double scale = computeScale(bitmap);
        Bitmap scaled = scaleBitmap(bitmap, scale);
        // The box is found on the scaled bitmap, so it is already in scaled coordinates; null
        // means no crop, and the method then returns null.
        Rect bb = cropDetector.findBoundingBox(scaled);
        if (bb == null) {
            return null;
        } else {
            scaled = cropBitmap(scaled, bb);
            return compressBitmap(scaled, scale, bb, false, kJpegQuality);
        }
    }

    private Bitmap cropBitmap(final Bitmap bitmap, final Rect bb) {
        return Bitmap.createBitmap(bitmap, bb.left, bb.top, bb.right - bb.left, bb.bottom - bb.top);
    }

    private static final int kMaxDimension = 700;
    private static final int kJpegQuality = 80;
    private static final int kJpegQuality_Emergency = 30;
}
