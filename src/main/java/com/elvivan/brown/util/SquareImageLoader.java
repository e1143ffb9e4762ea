/*
 * Loads an image from a URI or a caller-supplied decoder and caches it both in memory and as PNG
 * files in a cache directory. Content, file and HTTP sources are decoded, then squared to
 * SQUARE_SIZE. loadImage runs the work on Helper.BLOCKING_THREAD_POOL_NEW and posts results to the
 * main thread, while loadImageInCurrentThread runs it on the caller's thread. Inside load, a
 * memory hit comes first, then the disk file, then the original source. A fresh result is written
 * to disk and memory before the listener is called.
 */
package com.elvivan.brown.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

public class SquareImageLoader {

    /**
     * Compared against sizeOf of fLruImages, which counts 4 bytes per pixel, so this is a byte
     * budget for decoded bitmaps.
     */
    protected static final int MEMORY_LRU_MAX_BYTES = 10 * 1024 * 1024;
    /**
     * Compared against the summed File.length() of tracked cache files.
     */
    protected static final int FILE_LRU_MAX_BYTES = 100 * 1024 * 1024;
    /**
     * A decoded size (width * height * 4) above this makes decodeBitmap subsample.
     */
    protected static final int SAMPLE_THRESHOLD_BYTES = 1024 * 1024;

    public static final int SQUARE_SIZE = 256;

    /**
     * Bound to the main looper; load posts listener callbacks here when postEvent is true.
     */
    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final File fCacheDir;
    /**
     * Key and value are the same File. Eviction deletes the key file from disk, so the directory's
     * size follows this cache's budget.
     */
    private final LruCache<File, File> fLruFiles;
    private final LruCache<URI, Bitmap> fLruImages;

    public SquareImageLoader(Context context, File cacheDir) {
        fCacheDir = cacheDir;
        fCacheDir.mkdirs();
        fLruFiles = new LruCache<File, File>(FILE_LRU_MAX_BYTES) {
            @Override
            protected void entryRemoved(boolean evicted, File key, File oldValue, File newValue) {
                // Only evictions delete the file, either from trimming or from evictAll in
                // clear(). A plain remove() only drops the entry.
                if (evicted) {
                    Log.d("BROWN", "file evicted");
                    key.delete();
                }
            }

            @Override
            protected int sizeOf(File key, File value) {
                return value == null ? 1 : (int) value.length();
            }
        };
        fLruImages = new LruCache<URI, Bitmap>(MEMORY_LRU_MAX_BYTES) {
            @Override
            protected int sizeOf(URI key, Bitmap value) {
                // For example, a 256x256 bitmap counts as 262,144 bytes.
                return value == null ? 1 : (value.getWidth() * value.getHeight() * 4);
            }

            @Override
            protected void entryRemoved(boolean evicted, URI key, Bitmap oldValue, Bitmap newValue) {
                if (evicted) {
                    Log.d("BROWN", "memory evicted");
                }
            }
        };
        // Files left in the directory are re-registered at start-up in listing order. If they
        // exceed FILE_LRU_MAX_BYTES, put trims the earliest listed ones and deletes them from
        // disk.
        for (File file : fCacheDir.listFiles()) {
            fLruFiles.put(file, file);
        }
    }

    public SquareImageLoader(Context context) {
        this(context, new File(context.getCacheDir(), "temp"));
    }

    public File getCacheFile(URI uri) {
        return new File(fCacheDir, toFileName(uri));
    }

    /**
     * The name is the URL-safe Base64 of the URI string, cut to its last 100 characters when
     * longer, plus "_" and the string's hashCode. The hash keeps names apart when the kept tail
     * matches. For example, a 150-character encoding keeps characters 50 to 149. The hash may be
     * negative, giving "_-123".
     */
    public String toFileName(URI uri) {
        try {
            final String string = uri.toString();
            final int hash = string.hashCode();
            // URL_SAFE, since the standard alphabet's "/" would make the name a nested path.
            final String base64 = Base64.encodeToString(string.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            return (base64.length() < 100) ? base64 + "_" + hash : base64.substring(base64.length() - 100) + "_" + hash;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean hasCacheFile(URI uri) {
        return getCacheFile(uri).exists();
    }

    public void clear() {
        fLruFiles.evictAll();
    }

    /**
     * Same as the four-argument loadImage with cache set to true.
     */
    public void loadImage(final URI uriTemp, final OnImageLoadedListener listener,
                          final SquareBitmapDecoder decoder) {
        loadImage(uriTemp, true, listener, decoder);
    }

    /**
     * Synchronous variant, in which load runs with postEvent false and the listener is called on
     * the caller's thread. A URI without a scheme is read as a file path, so "/sdcard/a.jpg"
     * becomes a file: URI.
     */
    public void loadImageInCurrentThread(final URI uriTemp, final boolean cache,
                                         final OnImageLoadedListener listener, final SquareBitmapDecoder decoder) {

        final String scheme = uriTemp.getScheme();
        final URI uri = (scheme == null) ? new File(uriTemp.toString()).toURI() : uriTemp;

        // When cache is false the memory cache is neither read here nor written by load.
        final Bitmap cachedBitmap = cache ? fLruImages.get(uri) : null;
        if (cachedBitmap != null) {
            listener.onImageLoaded(uri, cachedBitmap);
        } else {
            load(cache, listener, decoder, uri, false);
        }
    }


    public void loadImage(final URI uriTemp, final boolean cache,
                          final OnImageLoadedListener listener, final SquareBitmapDecoder decoder) {

        final String scheme = uriTemp.getScheme();
        final URI uri = (scheme == null) ? new File(uriTemp.toString()).toURI() : uriTemp;

        final Bitmap cachedBitmap = cache ? fLruImages.get(uri) : null;
        if (cachedBitmap != null) {
            // A memory hit is delivered at once on the calling thread, not via the main-thread
            // handler.
            listener.onImageLoaded(uri, cachedBitmap);
        } else {
            try {
                Helper.BLOCKING_THREAD_POOL_NEW.execute(new Runnable() {
                    @Override
                    public void run() {
                        load(cache, listener, decoder, uri, true);
                    }
                });
            } catch (final Exception ex) {
                Helper.HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(uri, ex);
                        }
                    }
                });
            }
        }
    }

    private void load(final boolean cache, final OnImageLoadedListener listener, final SquareBitmapDecoder decoder, final URI uri, final boolean postEvent) {
        // Cancellation is checked before any work and again before delivery, so a cancelled
        // request may still fill the caches.
        if (listener == null || !listener.isCanceled(uri)) {
            File cacheFile = cache ? getCacheFile(uri) : null;
            try {
                boolean cacheToFile = true;
                Bitmap bitmap = null;
                // Disk hit: decode the stored PNG, touch its fLruFiles entry to mark it recently
                // used, and copy it into memory. A failed decode drops the entry.
                if (cacheFile != null && cacheFile.exists()) {
                    try {
                        bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                        fLruFiles.get(cacheFile); // to update last-access
                        putLruImages(uri, bitmap);
                    } catch (Exception ignored) {
                    }
                    if (bitmap == null) {
                        fLruFiles.remove(cacheFile);
                    }
                } else {
                    if (decoder != null) {
                        bitmap = decoder.decodeBitmap();
                    } else {
                        final String scheme = uri.getScheme().toLowerCase();
                        // The lookup uses the full URI string. A matching resource is decoded
                        // as-is, without squaring, and is never written to disk, though it may
                        // still enter the memory cache.
                        Integer lineProfileResId = Helper.RESOURCE_PROFILE_IMAGES.get(uri.toString());
                        if (lineProfileResId != null) {
                            cacheToFile = false;
                            bitmap = BitmapFactory.decodeResource(Helper.BROWN.getApplication().getResources(), lineProfileResId);
                        } else {
                            Object[] result;
                            if ("content".equals(scheme)) {
                                result = loadFromContent(uri);
                            } else if ("file".equals(scheme)) {
                                result = loadFromFile(uri);
                            } else {
                                if (cacheFile != null) {
                                    Log.d("BROWN", cacheFile.exists() + ":" + cacheFile.getAbsolutePath() + ":" + uri);
                                }
                                result = loadFromHttp(uri, listener);
                            }
                            // With no result the rotation stays 0 and a null bitmap is passed on
                            // to transformToSquareImage.
                            int rotation = 0;
                            if (result != null) {
                                bitmap = (Bitmap) result[0];
                                rotation = (Integer) result[1];
                            }
                            bitmap = Helper.transformToSquareImage(bitmap, rotation, SQUARE_SIZE);
                        }
                    }

                    if (cache) {
                        // A decoder reporting an error still has its bitmap put in memory but not
                        // on disk.
                        if (cacheToFile && (decoder == null || !decoder.hasError())) {
                            saveCacheFile(cacheFile, bitmap);
                        }
                        putLruImages(uri, bitmap);
                    }
                }

                if (listener == null || !listener.isCanceled(uri)) {
                    if (bitmap == null) {
                        // Routes a missing bitmap into the catch below, which deletes the cache
                        // file and reports onError.
                        throw new RuntimeException("bitmap is null");
                    }
                    if (listener != null) {
                        final Bitmap result = bitmap;
                        if (listener == null || !listener.isCanceled(uri)) {
                            if (postEvent) {
                                fHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onImageLoaded(uri, result);
                                    }
                                });
                            } else {
                                listener.onImageLoaded(uri, result);
                            }
                        }
                    }
                }
            } catch (final Throwable ex) {
                deleteCacheFile(cacheFile);
                if (listener != null) {
                    if (postEvent) {
                        fHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(uri, ex);
                            }
                        });
                    } else {
                        listener.onError(uri, ex);
                    }
                }
            }
        }
    }

    protected Object[] loadFromContent(URI uri) throws Exception {
        Object[] data = null;
        InputStream is = null;
        try {
            is = Helper.BROWN.getApplication().getContentResolver().openInputStream(Uri.parse(uri.toString()));
            data = decodeBitmap(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return data;
    }

    protected Object[] loadFromFile(URI uri) throws Exception {
        return decodeBitmap(new File(uri));
    }

    protected Object[] loadFromHttp(URI uri, OnImageLoadedListener listener) throws Exception {
        // The HTTP response body is decoded whatever its status code.
        final HttpRequest req = HttpRequest.get(uri.toString());
        // Closed after decoding, on success or error, which releases the connection.
        final InputStream is = req.stream();
        try {
            return decodeBitmap(is);
        } finally {
            is.close();
        }
    }

    protected void deleteCacheFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    /**
     * PNG is lossless, so the quality argument of 0 has no effect. Registering the file afterwards
     * may evict and delete older files.
     */
    protected void saveCacheFile(File file, Bitmap bitmap) throws FileNotFoundException {
        if (file != null && bitmap != null) {
            FileOutputStream fos = null;
            try {
                file.getParentFile().mkdirs();
                fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
                fLruFiles.put(file, file);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Accepts a File, an InputStream or anything whose toString() is a path, and returns {Bitmap,
     * rotation in degrees}. A stream is first copied to a temp file because the bounds pass,
     * ExifInterface and the final decode each read the path.
     */
    private Object[] decodeBitmap(Object arg) throws Exception {
        File tempFile = null;
        try {
            String path;
            if (arg instanceof File) {
                path = ((File) arg).getAbsolutePath();
            } else if (arg instanceof InputStream) {
                final InputStream is = (InputStream) arg;
                tempFile = File.createTempFile("temp", ".image", Helper.BROWN.getApplication().getCacheDir());
                path = tempFile.getAbsolutePath();
                final FileOutputStream fos = new FileOutputStream(path);
                try {
                    Helper.copy(is, fos);
                } finally {
                    fos.close();
                }
            } else {
                path = arg.toString();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            ExifInterface exif = new ExifInterface(path);
            int attr = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = Helper.exifToDegree(attr);

            // For example, 4000x3000 gives 48,000,000 bytes, so inSampleSize = round(45.78 / 4) =
            // 11. BitmapFactory rounds that down to 8, giving 500x375. Just above the threshold
            // the rounding can yield 0, which decodes at full size.
            final int sizeBytes = bounds.outWidth * bounds.outHeight * 4;
            if (sizeBytes > SAMPLE_THRESHOLD_BYTES) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = Math.round(sizeBytes / (float) SAMPLE_THRESHOLD_BYTES / 4);
                return new Object[]{BitmapFactory.decodeFile(path, opts), rotation};
            } else {
                return new Object[]{BitmapFactory.decodeFile(path), rotation};
            }
        } finally {
            if (tempFile != null) {
                // The temp copy is deleted even when decoding throws.
                tempFile.delete();
            }
        }
    }

    /**
     * A null bitmap removes the entry. Bitmaps of half the budget or more (5 MiB) are not cached,
     * so 1200x1200 (5,760,000 bytes) is skipped while a 256x256 square fits.
     */
    protected void putLruImages(URI uri, Bitmap bitmap) {
        if (bitmap == null) {
            fLruImages.remove(uri);
        } else {
            final int numBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
            if (numBytes * 2 < fLruImages.maxSize()) {
                fLruImages.put(uri, bitmap);
            }
        }
    }

    /**
     * Override isCanceled to make load skip work or delivery for a URI. From loadImage, callbacks
     * arrive on the main thread except on a memory hit.
     */
    public static abstract class OnImageLoadedListener {

        public boolean isCanceled(URI uri) {
            return false;
        }

        public abstract void onError(URI uri, Throwable ex);

        public abstract void onImageLoaded(URI uri, Bitmap bitmap);

    }

    /**
     * Used instead of reading the URI. Its bitmap is not squared, and hasError is checked after
     * decodeBitmap to decide whether to write the disk file.
     */
    public interface SquareBitmapDecoder {

        boolean hasError();

        Bitmap decodeBitmap();

    }

}
