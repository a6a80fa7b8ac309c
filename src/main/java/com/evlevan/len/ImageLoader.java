/*
 * Loads images by URL into ImageViews through three tiers: an in-memory LRU of bitmaps, JPEG files
 * in the app cache directory and finally the network, or a ContentResolver for local URIs. Work
 * runs on a shared thread pool and results are posted back to the main thread. Each ImageView's
 * tag holds the URL it currently wants; every async step rechecks it, so results for a view that
 * was rebound or cancelled are dropped. Decoding downsamples by a power of two to a target size
 * and applies EXIF orientation. The disk tier stays off until initDiskCache has run, which load
 * and prefetch do first.
 */
package com.evlevan.len;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;
import okio.Okio;

public class ImageLoader {

    /**
     * Pool size is twice the core count, e.g. 8 threads on 4 cores; prefetch and load share it, so
     * prefetches queue alongside visible loads.
     */
    private static final ExecutorService executor =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);

    /**
     * Bound to the main looper; all view updates go through it because the loading runs on pool
     * threads.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Paylaşılan OkHttp istemcisi
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    // Bellek önbelleği: uygulamanın azami heap belleğinin 1/6'sı
    private static final int MAX_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 6);

    // Disk önbelleği
    private static File diskCacheDir = null;

    // Thumbnail boyutları
    private static final int MAX_IMAGE_DIMENSION = 1080;   // post görselleri için
    private static final int MAX_AVATAR_DIMENSION = 180;   // avatar görselleri için

    /**
     * Capacity is counted in bytes because sizeOf returns the bitmap's byte count: with a 256 MB
     * heap the limit is about 42 MB, and a 1080x1080 RGB_565 bitmap at 2 bytes per pixel takes
     * about 2.3 MB. Keys are the raw URL, while disk files use its hash.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    /**
     * Synchronized so concurrent first calls set the directory once; after that later contexts are
     * ignored. The application context's cache dir is used so no activity is held.
     */
    private static synchronized void initDiskCache(Context context) {
        if (diskCacheDir == null && context != null) {
            diskCacheDir = new File(context.getApplicationContext().getCacheDir(), "image_cache");
            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }
        }
    }

    /**
     * The file name is the URL's SHA-256 in hex, so two URLs do not share a file as they could
     * through a 32-bit hashCode.
     */
    private static String getCacheKey(String url) {
        return ByteString.encodeUtf8(url).sha256().hex();
    }

    /**
     * Doubles the divisor while both halved dimensions still reach reqSize, so the decoded image
     * stays at least about reqSize on each side. Example: 4000x3000 with reqSize 1080 halves to
     * 2000x1500; divisor 2 passes, divisor 4 would give 500x375... rather 1000 below 1080, so it
     * stops at 2 and decodes 2000x1500. If the bounds decode failed the dimensions are not above
     * reqSize and 1 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqSize || width > reqSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqSize && (halfWidth / inSampleSize) >= reqSize) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Bitmap'i EXIF yönlendirmesine göre döndürür/çevirir.
     * BitmapFactory decode sırasında EXIF yönünü uygulamadığı için
     * decode sonrası elle uygulanır.
     */
    private static Bitmap applyExifOrientation(Bitmap bitmap, byte[] rawBytes) {
        // A failed decode or missing bytes pass straight through, so a null bitmap stays null for
        // the caller.
        if (bitmap == null || rawBytes == null) return bitmap;
        try {
            ExifInterface exif = new ExifInterface(
                    new ByteArrayInputStream(rawBytes));
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return rotateByOrientation(bitmap, orientation);
        } catch (Exception ignored) {
            return bitmap;
        }
    }

    // Disk cache'den yüklenen yollar için aynı mantık (dosya yolundan EXIF okur)
    private static Bitmap applyExifOrientationFromFile(Bitmap bitmap, String filePath) {
        // Reads the tag from the cached file itself; any read error leaves the bitmap unrotated.
        if (bitmap == null || filePath == null) return bitmap;
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return rotateByOrientation(bitmap, orientation);
        } catch (Exception ignored) {
            return bitmap;
        }
    }

    // EXIF Orientation değerine göre bitmap'i döndürür/çevirir
    private static Bitmap rotateByOrientation(Bitmap bitmap, int orientation) {
        // Each EXIF case builds the matrix that undoes it; transpose and transverse combine a
        // rotation with a horizontal mirror. Example: ROTATE_90 turns a 1080x720 decode into
        // 720x1080.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        try {
            // Filtering is on for smoother rotated pixels. The source is recycled only when a new
            // bitmap came back, so callers must not keep using the bitmap they passed in; on out
            // of memory the unrotated original is returned instead.
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                    bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            if (rotated != bitmap) bitmap.recycle();
            return rotated;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * Returns null when the disk tier is off or no file exists, which sends the caller on to the
     * network.
     */
    private static Bitmap getFromDisk(String url, int reqSize) {
        if (diskCacheDir == null) return null;
        File file = new File(diskCacheDir, getCacheKey(url));
        if (!file.exists()) return null;
        try {
            // First pass reads only the dimensions so the sample size can be chosen before any
            // pixels are allocated.
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = calculateInSampleSize(bounds, reqSize);
            Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            // Dosyada EXIF yönlendirmesi varsa uygulanır
            return applyExifOrientationFromFile(bmp, file.getAbsolutePath());
        } catch (Exception e) {
            // A file that throws while decoding is removed so the next load fetches it again
            // instead of failing on it each time.
            file.delete();
            return null;
        }
    }

    /**
     * The stored file is the already downsampled and rotated bitmap, re-encoded as JPEG at quality
     * 80.
     */
    private static void saveToDisk(String url, Bitmap bitmap) {
        if (bitmap == null || diskCacheDir == null) return;
        File file = new File(diskCacheDir, getCacheKey(url));
        // Each thread writes a file of its own, renamed into place only once whole, so no reader
        // or other writer of the same URL ever meets a partial file.
        File tmp = new File(diskCacheDir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
        boolean written = false;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            written = false;
        }
        // The temp file is removed when compression failed or the rename did not happen; in both
        // cases any earlier file for the URL is left as it was.
        if (!written || !tmp.renameTo(file)) tmp.delete();
    }

    /**
     * Görseli henüz bir view'a bağlanmadan arka planda indirip
     * bellek önbelleğine ve diske alır.
     */
    public static void prefetch(String url, Context context) {
        // Empty, null and "default" URLs are skipped; the disk tier is set up before the task is
        // queued.
        if (url == null || url.isEmpty() || "default".equals(url)) return;
        initDiskCache(context);
        // Memory, then disk, then network, with no resolver so the URL goes to the HTTP client.
        // Everything is decoded at the post size, and because memory keys are the URL only, a
        // later avatar load of the same URL gets this larger bitmap.
        executor.execute(() -> {
            Bitmap cached = cache.get(url);
            if (cached != null && !cached.isRecycled()) return;

            Bitmap bitmap = getFromDisk(url, MAX_IMAGE_DIMENSION);
            if (bitmap == null) {
                bitmap = downloadBitmap(url, MAX_IMAGE_DIMENSION, null);
                if (bitmap != null) saveToDisk(url, bitmap);
            }
            if (bitmap != null) cache.put(url, bitmap);
        });
    }

    public static void load(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    /**
     * Must be called on the main thread, since it touches the views directly before handing work
     * to the pool.
     */
    public static void load(String url, ImageView imageView, View progressBar) {
        if (imageView == null) return;

        // Clearing the tag here also makes any earlier pending load for this view drop its result.
        if (url == null || url.isEmpty() || url.equals("null") || url.equals("default")) {
            imageView.setTag(null);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            if (isAvatarView(imageView)) {
                imageView.setImageResource(R.drawable.profile);
            } else {
                imageView.setImageDrawable(null);
            }
            return;
        }

        initDiskCache(imageView.getContext());

        // The view already shows this URL, so only the progress bar and alpha are reset.
        if (url.equals(imageView.getTag()) && imageView.getDrawable() != null) {
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            imageView.setAlpha(1f);
            return;
        }

        // Set before any async work; the tag is what every later step compares against.
        imageView.setTag(url);

        Bitmap cached = cache.get(url);
        if (cached != null && !cached.isRecycled()) {
            // Tekrar yüklemeye gerek yok — geçiş animasyonu yok (anında göster)
            if (progressBar != null) progressBar.setVisibility(View.GONE);
            imageView.setAlpha(1f);
            imageView.setImageBitmap(cached);
            return;
        }

        // Starts transparent so the result can fade in; avatar views show the placeholder at full
        // opacity instead.
        imageView.setAlpha(0f); // Yeni yükleme: görünmez başla
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Placeholder
        if (isAvatarView(imageView)) {
            imageView.setImageResource(R.drawable.profile);
            imageView.setAlpha(1f);
        } else {
            imageView.setImageDrawable(null);
        }

        // Avatars decode to 180 px and all other views to 1080 px.
        final int targetSize = isAvatarView(imageView) ? MAX_AVATAR_DIMENSION : MAX_IMAGE_DIMENSION;

        executor.execute(() -> {
            // The view may have been rebound or cancelled while the task sat in the queue.
            if (!url.equals(imageView.getTag())) return;

            Bitmap bitmap = getFromDisk(url, targetSize);

            if (bitmap == null) {
                // Checked again before the network call, the slowest step, so a view that moved on
                // costs no download.
                if (!url.equals(imageView.getTag())) return;
                bitmap = downloadBitmap(url, targetSize, imageView.getContext().getContentResolver());
                if (bitmap != null) {
                    // A downloaded bitmap goes to both tiers; a disk hit below only needs to enter
                    // memory.
                    cache.put(url, bitmap);
                    saveToDisk(url, bitmap);
                }
            } else {
                cache.put(url, bitmap);
            }

            if (bitmap != null) {
                Bitmap finalBitmap = bitmap;
                handler.post(() -> {
                    // Checked again on the main thread because the view may have been reused while
                    // decoding.
                    if (url.equals(imageView.getTag())) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        imageView.setImageBitmap(finalBitmap);
                        // Geçiş efekti: alpha animasyonla 1'e
                        imageView.animate().alpha(1f).setDuration(400).start();
                    }
                });
            } else {
                handler.post(() -> {
                    if (url.equals(imageView.getTag())) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        // The view gives up a URL it could not show, so loading it again retries
                        // even while an avatar's placeholder is shown.
                        imageView.setTag(null);
                    }
                });
            }
        });
    }

    /**
     * Only clears the tag: work already running still finishes and fills the caches, but its
     * result is no longer shown in this view.
     */
    public static void cancelLoad(ImageView imageView) {
        if (imageView != null) {
            imageView.setTag(null);
        }
    }

    /**
     * Decided by view id alone; these ids get the profile placeholder and the 180 px target size.
     */
    private static boolean isAvatarView(ImageView iv) {
        int id = iv.getId();
        return id == R.id.imgProfile ||
               id == R.id.imgAvatar ||
               id == R.id.imgNavProfile ||
               id == R.id.imgStoryProfile ||
               id == R.id.imgUserAvatar ||
               id == R.id.imgUploaderProfile ||
               id == R.id.imgUploaderSmall ||
               id == R.id.imgCommentProfile;
    }

    /**
     * The whole body is kept in memory because it is decoded twice and its EXIF is read from the
     * same bytes. Returns null for a non-2xx response, a missing body, a decode failure or out of
     * memory. With a resolver, content:// and file:// images (a chat photo still uploading) are
     * read through it instead.
     */
    private static Bitmap downloadBitmap(String urlString, int reqSize, ContentResolver resolver) {
        // Local reading needs both a resolver and a content: or file: prefix; otherwise the URL
        // goes to the HTTP client.
        boolean local = resolver != null && (urlString.startsWith("content:") || urlString.startsWith("file:"));
        // Only one of the two resources is opened; try-with-resources skips closing a null
        // resource, so the unused one costs nothing.
        try (Response response = local ? null : httpClient.newCall(new Request.Builder().url(urlString).build()).execute();
             InputStream in = local ? resolver.openInputStream(Uri.parse(urlString)) : null) {
            byte[] rawBytes;
            if (local) {
                if (in == null) return null;
                // Read fully into memory so the same bytes serve the bounds pass, the pixel decode
                // and the EXIF read.
                rawBytes = Okio.buffer(Okio.source(in)).readByteArray();
            } else {
                if (!response.isSuccessful()) return null;
                ResponseBody body = response.body();
                if (body == null) return null;
                rawBytes = body.bytes();
            }

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inSampleSize = calculateInSampleSize(bounds, reqSize);

            Bitmap bmp = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, options);
            // EXIF yönlendirmesini uygula
            return applyExifOrientation(bmp, rawBytes);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Empties memory and deletes every file in the cache directory, temp files included; it does
     * not stop loads in flight, which may write entries again.
     */
    public static void clearCache() {
        cache.evictAll();
        if (diskCacheDir != null && diskCacheDir.exists()) {
            File[] files = diskCacheDir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
        }
    }
}
