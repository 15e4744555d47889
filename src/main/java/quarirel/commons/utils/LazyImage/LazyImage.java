/*
 * Loads images into views through one loader for the whole process. getInstance creates it on the
 * application context. DisplayImage records which url each ImageView wants, shows the placeholder
 * and queues a job on a pool of three threads. The job checks that the view still wants that url,
 * then gets the bitmap from the file cache or by HTTP through getBitmap. It posts the result to
 * the main thread, where the url is checked again before the bitmap is set. The imageViews map is
 * the state shared by the calling thread, the pool and the main thread.
 */
package quarirel.commons.utils.LazyImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews in the background. A download is kept in FileCache, so the next
 * request for the same url reads the file instead.
 */
public class LazyImage {

    private static final String TAG = "LazyImage";

    /**
     * Created lazily under the class lock in getInstance, and kept for the life of the process.
     */
    private static LazyImage instance;

    private final FileCache fileCache;
    /**
     * At most three downloads or decodes run at the same time. Further requests wait in the
     * executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Views may only be touched on the main thread, so results are posted through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The url each view was last asked to show: a list row that is reused for another item must
    // not receive the image of the item it showed before.
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    private LazyImage(Context context) {
        fileCache = new FileCache(context);
    }

    public static synchronized LazyImage getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the singleton never keeps an Activity alive.
            instance = new LazyImage(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Shows placeholderResId at once, then the image at url when it has loaded. If it cannot be
     * loaded the placeholder stays.
     */
    public void DisplayImage(final String url, final ImageView imageView, int placeholderResId) {
        // Recorded before the job is queued. A job already queued for this view with an older url
        // then sees the new url and stops.
        imageViews.put(imageView, url);
        imageView.setImageResource(placeholderResId);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Skips the download for a view that was given another url in the meantime.
                if (!isWanted(url, imageView)) {
                    return;
                }
                // A blocking call on a pool thread. A null result means there is no image, and the
                // placeholder stays.
                final Bitmap bitmap = getBitmap(url);
                if (bitmap == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, because the view may have been rebound
                        // while the image was downloading.
                        if (isWanted(url, imageView)) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    private boolean isWanted(String url, ImageView imageView) {
        // An exact string match. A view with no entry gives null, and so false.
        return url.equals(imageViews.get(imageView));
    }

    private Bitmap getBitmap(String url) {
        File f = fileCache.getFile(url);
        // A cached file that fails to decode falls through to a fresh download.
        if (f.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (bitmap != null) {
                return bitmap;
            }
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Limits of 30 seconds apply to connecting and to each read.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // Any status other than 200 returns null, and nothing is written to disk.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + conn.getResponseCode() + " for " + url);
                return null;
            }
            // Written under another name first, so an interrupted download never looks cached.
            File tmp = new File(f.getAbsolutePath() + ".part");
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed even when copying fails; the exception then reaches the
                // catch below.
                os.close();
                is.close();
            }
            // Decoding the temporary file before renaming it keeps responses that are not images
            // out of the cache.
            Bitmap bitmap = BitmapFactory.decodeFile(tmp.getAbsolutePath());
            if (bitmap == null) {
                tmp.delete();
                return null;
            }
            // If the rename fails, the image is still returned but not cached, and the temporary
            // file is removed.
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "DisplayImage failed for " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                // Releases the connection on every path, including the early returns.
                conn.disconnect();
            }
        }
    }
}
