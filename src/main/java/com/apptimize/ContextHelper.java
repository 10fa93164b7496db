/*
 * Maps drawables to URIs and back, keeps loaded drawables in memory, and writes their bitmaps as
 * PNG files named by a SHA-1 of the URI under an "images" folder in the app cache. cache and
 * deliverBitmap record entries in memory, queue bitmaps in unsaved, and then queue a FlushTask on
 * the single executor; flush writes whatever is queued. load tries memory, then the file, then,
 * for URIs not of the "drawable" scheme, a fetch on the thread pool whose bitmap goes to a
 * BitmapUriSink. Every map and set is guarded by this object's monitor, and network reads and file
 * writes run outside it.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The image cache: gives drawables a URI, keeps them in memory and their bitmaps on disk, and loads a URI's image
 * from memory, disk or the network.
 */
class ContextHelper implements DrawableResolver, ImageSink, ImageContext {
    private static final String TAG = ContextHelper.class.getSimpleName();
    private static final String SCHEME = "drawable";

    private final Context context;
    /**
     * The directory is not created here; getDirectory creates it on each use.
     */
    final File cacheRoot;
    private final Map<URI, Drawable> drawables = new HashMap<URI, Drawable>();
    /**
     * Weak keys: an entry here does not by itself keep its drawable alive.
     */
    private final Map<Drawable, URI> uris = new WeakHashMap<Drawable, URI>();
    /**
     * Insertion-ordered, so flush writes bitmaps in the order they were queued.
     */
    private final Map<URI, Bitmap> unsaved = new LinkedHashMap<URI, Bitmap>();
    /**
     * URIs with a fetch in flight, so each URI is fetched only once at a time.
     */
    private final Set<URI> loading = new HashSet<URI>();

    ContextHelper(Context context) {
        this.context = context;
        this.cacheRoot = new File(context.getCacheDir(), "images");
    }

    static File getDirectory(File cacheRoot) {
        // mkdirs' result is ignored; an existing directory is fine, and a failure shows up later
        // as a failed write.
        cacheRoot.mkdirs();
        return cacheRoot;
    }

    String fileNameFor(URI uri) {
        // SHA-1 of the URI string gives 20 bytes, which hex turns into a 40-character name.
        return hex(digest(uri.toString().getBytes()));
    }

    @Override
    public synchronized URI toUri(Drawable drawable) throws URISyntaxException {
        URI uri = uris.get(drawable);
        if (uri == null) {
            // Bitmap drawables are keyed by a hash of their pixels, so two drawables with the same
            // pixels get the same URI; other drawables are keyed by their identity hash code.
            String key = drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null
                    ? hex(digest(pixels(((BitmapDrawable) drawable).getBitmap())))
                    : Integer.toHexString(System.identityHashCode(drawable));
            // The key becomes the scheme-specific part, for example "drawable:" followed by the
            // hex key.
            uri = new URI(SCHEME, key, null);
            uris.put(drawable, uri);
        }
        return uri;
    }

    @Override
    public void cache(Drawable drawable) {
        URI uri;
        try {
            uri = toUri(drawable);
        } catch (URISyntaxException e) {
            Logger.logWarningWithError(TAG, "no URI for " + drawable, e);
            return;
        }
        synchronized (this) {
            drawables.put(uri, drawable);
            // Drawables without a bitmap, or whose file already exists, are kept in memory only
            // and are not queued for writing.
            if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null
                    || new File(getDirectory(cacheRoot), fileNameFor(uri)).exists()) {
                return;
            }
            unsaved.put(uri, ((BitmapDrawable) drawable).getBitmap());
        }
        // Queued after the lock is released; the single executor runs the flushes one at a time.
        Threads.singleExecutor.execute(new FlushTask(this));
    }

    @Override
    public Drawable load(final URI uri) {
        synchronized (this) {
            Drawable drawable = drawables.get(uri);
            if (drawable != null) {
                return drawable;
            }
            File file = new File(getDirectory(cacheRoot), fileNameFor(uri));
            // decodeFile gives null for a file it cannot decode, and the lookup then falls through
            // as if there were no file.
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bitmap != null) {
                drawable = new BitmapDrawable(getResources(), bitmap);
                drawables.put(uri, drawable);
                uris.put(drawable, uri);
                return drawable;
            }
            // "drawable" URIs exist only locally, so nothing is fetched for them. add returns
            // false when a fetch is already running. In both cases the caller gets null now.
            if (SCHEME.equals(uri.getScheme()) || !loading.add(uri)) {
                return null;
            }
        }
        final BitmapUriSink sink = new BitmapUriSink(this);
        Threads.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // The network read happens on the pool thread without holding the lock.
                try {
                    InputStream in = uri.toURL().openStream();
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException | IllegalArgumentException e) {
                    Logger.logWarningWithError(TAG, "could not load " + uri, e);
                }
                if (bitmap != null) {
                    sink.deliverBitmap(uri, bitmap, 100);
                } else {
                    // On failure the URI leaves loading, so a later load retries it.
                    synchronized (ContextHelper.this) {
                        loading.remove(uri);
                    }
                }
            }
        });
        return null;
    }

    @Override
    public void deliverBitmap(URI target, Bitmap bitmap, int quality) {
        synchronized (this) {
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawables.put(target, drawable);
            uris.put(drawable, target);
            // Always queued for writing, even if a file for it already exists.
            unsaved.put(target, bitmap);
            loading.remove(target);
        }
        Threads.singleExecutor.execute(new FlushTask(this));
    }

    // writes the bitmaps not yet on disk
    void flush() {
        Map<URI, Bitmap> pending;
        synchronized (this) {
            // Copied and cleared under the lock and written outside it; bitmaps queued during the
            // write go to the next flush.
            pending = new LinkedHashMap<URI, Bitmap>(unsaved);
            unsaved.clear();
        }
        for (Map.Entry<URI, Bitmap> entry : pending.entrySet()) {
            File file = new File(getDirectory(cacheRoot), fileNameFor(entry.getKey()));
            try {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    // PNG is lossless, so the quality value 100 has no effect on it.
                    entry.getValue().compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A failed write is only logged; its bitmap has already left unsaved and is not
                // queued again.
                Logger.logWarningWithError(TAG, "could not write " + file, e);
            }
        }
    }

    @Override
    public Resources getResources() {
        return context.getResources();
    }

    private static byte[] pixels(Bitmap bitmap) {
        // getByteCount covers every pixel; for example, a 10x10 ARGB_8888 bitmap gives 400 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two hex digits per byte, with negative bytes printed as unsigned: -1 becomes "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
