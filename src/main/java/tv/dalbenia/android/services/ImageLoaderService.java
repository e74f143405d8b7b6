/*
 * Loads images from URLs into ImageViews with a size-bounded in-memory bitmap cache and background
 * tasks. displayImage shows a cached bitmap at once; otherwise it attaches an AsyncDrawable that
 * points to a new BitmapWorkerTask. That task downloads through BitmapCache and hands the result
 * to BitmapDisplayer, which sets it with a fade-in. The AsyncDrawable link lets a later request
 * for the same view cancel a task for a different URL. A pause flag guarded by mPauseWorkLock
 * holds tasks back; an out-of-memory decode raises it for 300 ms. The mExitTasksEarly flag makes
 * tasks quit without showing anything.
 */
package tv.dalbenia.android.services;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.ObjectAnimator;

import eu.inmite.android.fw.DebugLog;
import eu.inmite.android.fw.http.SimpleHTTP;
import eu.inmite.android.utils.IO;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;

import tv.dalbenia.android.R;
import tv.dalbenia.android.util.AsyncTask;

public class ImageLoaderService {

    private final BitmapCache cache;

    /**
     * Shared transparent placeholder, set on the view before the AsyncDrawable replaces it.
     */
    private static final Drawable emptyImage = new ColorDrawable(Color.TRANSPARENT);

    public ImageLoaderService(Context context) {
        cache = new BitmapCache(context);
    }

    public void displayImage(String url, ImageView imageView) {
        if (imageView == null) {
            DebugLog.wtf("ImageLoaderService.displayImage() - imageView parameter must not be null");
            return;
        }

        // A null or empty URL shows the noposter resource at once, with no cache lookup or task.
        if (TextUtils.isEmpty(url)) {

            imageView.setImageResource(R.drawable.noposter);
            return;
        }
        imageView.setTag(R.id.imageUrl, url);
        // Checks memory only, so a cache hit is shown right away and never touches the network.
        Bitmap bitmap = cache.getBitmapFromMemory(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // cancelPotentialWork returns false when a task for this same URL is already attached,
            // so no second task is started for it.
            if (cancelPotentialWork(url, imageView)) {
                imageView.setImageDrawable(emptyImage);
                final BitmapWorkerTask task = new BitmapWorkerTask(imageView, cache);
                // The AsyncDrawable is the view's only link to its task; cancelPotentialWork and
                // getAttachedImageView both find the task through it.
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(imageView.getResources(), task);
                imageView.setImageDrawable(asyncDrawable);
                // The URL is the task's single argument and becomes its data once doInBackground
                // starts.
                task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR, url);
            }
        }
    }

    public void clearCache() {
        cache.clear();
        System.gc();
    }

    public void profileCache() {
        cache.memoryProfiling();
    }

    /**
     * Volatile because background tasks read it while the caller sets it. Only cancelWork sets it,
     * always to true, so after that every task ends without a bitmap.
     */
    private volatile boolean mExitTasksEarly = false;

    /**
     * Read and written only under mPauseWorkLock; while true, tasks wait in doInBackground before
     * downloading.
     */
    protected boolean mPauseWork = false;

    private final Object mPauseWorkLock = new Object();

    public void cancelWork() {
        mExitTasksEarly = true;
        // Clears the pause as well, so tasks blocked in the wait loop wake up, recheck
        // mExitTasksEarly and return null.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                // Wakes every task waiting on the lock so each rechecks the flag.
                mPauseWorkLock.notifyAll();
            }
        }
    }

    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        boolean cancel = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            // data is assigned only once doInBackground begins, so a task that is still queued has
            // null data and is cancelled even when it was started for this same URL.
            String bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {

                // cancel(true) may interrupt the worker; an interrupted wait is swallowed and the
                // wait loop then sees isCancelled and exits.
                bitmapWorkerTask.cancel(true);

            } else {
                cancel = false;
            }
        }
        return cancel;
    }

    /**
     * @param imageView
     *            Any imageView
     * @return Retrieve the currently active work task (if any) associated with
     *         this imageView. null if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            // Only an AsyncDrawable carries a task; once a bitmap or resource replaces it, the
            // view has no active task.
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private class BitmapCache {

        private final Context context;

        /**
         * Handler() binds to the Looper of the thread that builds the service, and pauseRunner
         * runs there.
         */
        private final Handler pauseHandle = new Handler();

        private final Runnable pauseRunner = new Runnable() {
            public void run() {
                setPauseWork(false);
            }
        };

        private final int maxMem;

        private final LruCache<String, Bitmap> bitmapCache;

        public BitmapCache(Context context) {
            this.context = context;

            // Heap limit in kilobytes, the same unit that getBitmapByteCount returns.
            this.maxMem = (int)(Runtime.getRuntime().maxMemory() / 1024);

            // The cache gets a quarter of the heap, counted in KB. For example, a 64 MB heap gives
            // maxMem 65536 and a limit of 16384 KB of bitmaps.
            bitmapCache = new LruCache<String, Bitmap>(maxMem / 4) {
                @Override
                protected int sizeOf(String uri, Bitmap bitmap) {
                    return getBitmapByteCount(bitmap);
                }
            };
        }

        /**
         * Runs on the task's worker thread: a memory hit first, otherwise a download. Only a
         * non-null result is stored, so failed URLs are retried on the next request.
         */
        public Bitmap getBitmap(String imageUrl) {
            Bitmap bitmap = bitmapCache.get(imageUrl);
            if (bitmap == null) {
                bitmap = getBitmapFromWeb(imageUrl);
                if (bitmap != null) {
                    bitmapCache.put(imageUrl, bitmap);
                }
            }
            return bitmap;
        }

        public void clear() {
            bitmapCache.evictAll();
            DebugLog.d("Memory|Cache", "ImageService profiling: evicted all");
            memoryProfiling();
        }

        public Bitmap getBitmapFromMemory(String imageUrl) {
            return bitmapCache.get(imageUrl);
        }

        /**
         * A non-OK response or any exception gives null rather than an error. The result is closed
         * in finally on every path.
         */
        public Bitmap getBitmapFromWeb(String imageUrl) {
            SimpleHTTP.HttpResult result = null;
            try {
                final HttpURLConnection req = SimpleHTTP.makeRequest(imageUrl);
                result = SimpleHTTP.openUrl(req);
                if (result.isOK()) {
                    return getBitmapFromStream(result.getInputStream());
                } else {
                    DebugLog.w("ImageLoader failed: " + result.getResponseCode() + ": " + result.getResponseMessage() + " - " + imageUrl);
                    return null;
                }
            } catch (Exception ex) {
                DebugLog.w("ImageLoader failed: " + ex.getClass() + ": " + ex.getMessage());
                return null;
            } finally {
                IO.close(result);
            }
        }

        private Bitmap getBitmapFromStream(InputStream is) {
            if (is != null) {
                try {
                    // Decodes at full size with default options; the stream is closed in finally
                    // whatever the outcome.
                    return BitmapFactory.decodeStream(is, null, null);
                } catch (OutOfMemoryError e) {
                    DebugLog.d("Memory|Cache", "ImageLoaderService - Out of memory!");

                    // On OutOfMemoryError the whole cache is emptied and a collection requested,
                    // and then all tasks pause.
                    clear();
                    System.gc();

                    setPauseWork(true);

                    // Removing the pending runner before posting restarts the 300 ms pause on each
                    // new error instead of stacking several unpause calls.
                    pauseHandle.removeCallbacks(pauseRunner);
                    pauseHandle.postDelayed(pauseRunner, 300);
                } finally {
                    IO.close(is);
                }
            }
            return null;
        }

        public void memoryProfiling() {
            long totalMemory = Runtime.getRuntime().totalMemory();
            long freeMemory = Runtime.getRuntime().freeMemory();

            long cmax = bitmapCache.maxSize();
            long cfree = cmax - bitmapCache.size();
            int hit = bitmapCache.hitCount();
            // Lookups since creation, counting hits and misses. With no lookups yet, hit/call is
            // 0.0/0 and the percentage casts to 0.
            int call = hit + bitmapCache.missCount();

            DebugLog.d("Memory|Cache", "Memory profiling: using " + (totalMemory/1024) + " memory");
            // free memory and maxMem are both in KB here, so the ratio compares like units.
            DebugLog.d("Memory|Cache", "Memory profiling: " + (freeMemory/1024) + "/" + maxMem + " free memory (" + (int)(100.0 * (freeMemory/1024)/maxMem) + "%)");
            DebugLog.d("Memory|Cache", "Memory profiling: " + cfree + "/" + cmax + " free in cache (" + (int)(100.0 * cfree/cmax) + "%)");
            DebugLog.d("Memory|Cache", "Memory profiling: " + hit + "/" + call + " hit ratio (" + (int)(100.0 * hit/call) + "%)");
            DebugLog.d("Memory|Cache", "Memory profiling: " + bitmapCache.evictionCount() + " evicted");
        }

        /**
         * Size in KB for the LruCache. getByteCount is called by reflection where Bitmap has it;
         * otherwise rowBytes times height is used. For example, a 500x750 ARGB_8888 bitmap has
         * 2000 row bytes, so 1,500,000 bytes gives 1464 KB.
         */
        public int getBitmapByteCount(Bitmap bitmap) {
            int bytes;
            try {
                Method byteCount = Bitmap.class.getMethod("getByteCount");
                bytes = (Integer) byteCount.invoke(bitmap) / 1024;
            } catch (Exception e) {
                bytes = bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
            return bytes;
        }

    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Weak so a pending task does not keep a discarded view in memory.
         */
        WeakReference<ImageView> imageViewReference;
        BitmapCache bitmapCache;

        /**
         * The URL this task serves; stays null until doInBackground starts.
         */
        String data = null;

        public BitmapWorkerTask(ImageView imageView, BitmapCache bitmapCache) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.bitmapCache = bitmapCache;
        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(String... args) {
            // Checked before the wait so a task that is already stale does not block on the pause
            // lock.
            if (mExitTasksEarly || isCancelled() || getAttachedImageView() == null) {
                return null;
            }
            data = args[0];
            // Waits while paused. A spurious wake or an interrupt just loops, and a cancelled task
            // leaves at once.
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Checked again because the view may have been reused, or the work cancelled, while
            // the task waited.
            if (mExitTasksEarly || isCancelled() || getAttachedImageView() == null) {
                return null;
            }
            return bitmapCache.getBitmap(args[0]);
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (mExitTasksEarly || isCancelled()) {
                return;
            }
            // Returns null once the view has moved on to another task, so a late result never
            // replaces a newer image.
            final ImageView imageView = getAttachedImageView();
            if (imageView != null) {
                BitmapDisplayer bd = new BitmapDisplayer(bitmap, imageView);
                // Runs the display through the view's context, which must be an Activity for this
                // cast.
                Activity a = (Activity)imageView.getContext();
                a.runOnUiThread(bd);
            }
        }

        @Override
        protected void onCancelled(Bitmap value) {
            super.onCancelled(value);
            synchronized (mPauseWorkLock) {
                // Wakes tasks waiting on the pause lock so a cancelled one stops waiting at once.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * @return The imageView associated to this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();

            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            // Identity comparison: the view counts as attached only while its AsyncDrawable still
            // points at this very task.
            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }

        // Shows the loaded bitmap (or the placeholder) with a fade-in
        class BitmapDisplayer implements Runnable {

            ImageView imageView;
            Bitmap bitmap;

            public BitmapDisplayer(Bitmap bitmap, ImageView imageView) {
                this.bitmap = bitmap;
                this.imageView = imageView;
            }

            public void run() {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap from a failed download or decode shows the noposter resource
                    // instead.
                    imageView.setImageResource(R.drawable.noposter);
                }
                // Fades alpha from 0 to 1 over 300 ms with a decelerating curve of factor 2, for a
                // bitmap and the placeholder alike.
                final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(imageView,	"alpha", 0f, 1f).setDuration(300);
                fadeIn.setInterpolator(new DecelerateInterpolator(2));
                fadeIn.start();
            }
        }
    }

    /**
     * Is AsyncTask aware, which means it has a reference to BitmapWorkerTask.
     * Whenever a new task will be created, the current one will be cancelled.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak so the drawable does not keep a finished task alive. A null result means there is
         * no task, the same as having no AsyncDrawable.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, BitmapWorkerTask bitmapWorkerTask) {
            // A null bitmap makes the drawable draw nothing while the task runs.
            super(res, (Bitmap) null);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

}
