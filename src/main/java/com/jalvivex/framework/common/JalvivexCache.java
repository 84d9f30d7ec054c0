/*
 * Fetches images by URL for Android, keeping decoded drawables in an in-memory LRU cache and
 * encoded files in a disk directory. A request checks memory first; on a miss, a pooled Task reads
 * the disk file or downloads it there, decodes it sampled to the requested size, puts it in memory
 * and posts to the main-thread Handler to set the ImageView and notify the delegate. A URL-keyed
 * map of in-flight tasks lets a newer request or Cancel flag the older task as cancelled. A
 * background thread keeps a running byte total of the disk directory and deletes the oldest files
 * down to 80% of the limit; writers wake it when the total passes the limit. init must run before
 * any request, since the request paths read mCacheParams.
 */
package com.jalvivex.framework.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class JalvivexCache {

    public static interface IJalvivexCacheDelegate {

        void beforeImageDownloading(String url);

        void afterImageDownloading(final String url);

        void afterCancelDownloading(final String url);

        void failedDownloading(final String url);

    }

    private static final boolean DEFAULT_DISK_CACHE_ENABLED = true;
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes, compared against the running byte total of the disk
     * directory.
     */
    static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 20;
    /**
     * Counted in kilobytes, because the memory cache's sizeOf reports kilobytes, so 5120 means
     * about 5 MB of bitmaps.
     */
    static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;
    static final int IO_BUFFER_SIZE = 1024;
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    private static final boolean DEFAULT_MEM_CACHE_ENABLED = true;
    private static final boolean DEFAULT_INIT_DISK_CACHE_ON_CREATE = false;
    /**
     * One sixteenth of the maximum heap, in kilobytes; with a 64 MiB heap this is 67,108,864 /
     * 1024 / 16 = 4096.
     */
    static final int MAX_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
    static final String TAG = "JalvivexCache";
    /**
     * The pool is shared by download tasks and disk-cache writes from addBitmapToDiskCache.
     */
    static final int MAX_WORK_THREAD = 5;
    private Context context;
    /**
     * In-flight task per URL; every read or write of it happens inside synchronized (downloading).
     */
    private Map<String, Task> downloading;
    public static final int DEFAULT_WIDTH = 400;
    public static final int DEFAULT_HEIGHT = 300;
    /**
     * Estimated bytes in the disk directory, raised by each write and lowered by deletions, and
     * recounted in full at init and every 30 minutes; guarded by mDiskCacheLock.
     */
    private long size = 0;
    private Thread thread;
    /**
     * Time in milliseconds of the last full recount of size.
     */
    private long lastTimespan = 0;
    private Handler handler = null;

    public JalvivexCache(Context context) {
        // The application context is kept so the shared instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.downloading = new HashMap<String, Task>();
        // A Handler created with no Looper argument binds to the constructing thread's Looper, so
        // the first getInstance call must come from a thread with a Looper, such as the main
        // thread, for posted results to reach the UI.
        this.handler = new Handler();
    }

    private boolean isDebug;

    public final boolean isDebug() {
        return isDebug;
    }

    public final void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    public void Cancel(String url) {
        Task task = null;
        // Removing under the lock means a task that already finished, and took itself out of the
        // map, is not cancelled or reported twice.
        synchronized (downloading) {
            task = downloading.remove(url);
        }
        if (task != null) {
            // The cancel flag and the delegate callback run on the caller's thread; the task
            // itself may still be running until it next checks isCancel.
            task.setCancel(true);
            task.AfterCancel();
        }
    }

    /**
     * Builds a DrawableTask, which has no ImageView, for getDrawable.
     */
    private void AddToList(String url, int width, int height, IJalvivexCacheDelegate delegate) {
        synchronized (downloading) {
            // An older task for the same URL is only flagged, not reported through AfterCancel;
            // submitting inside the lock keeps the map entry and the queued task in step.
            Task task = downloading.remove(url);
            if (task != null) {
                task.setCancel(true);
            }
            task = new DrawableTask(url, delegate, width, height);
            downloading.put(url, task);
            executorService.execute(task);
        }
    }

    private void AddToList(String url, ImageView image, int width, int height, IJalvivexCacheDelegate delegate) {
        synchronized (downloading) {
            Task task = downloading.remove(url);
            if (task != null) {
                task.setCancel(true);
            }
            task = new Task(url, image, delegate, width, height);
            downloading.put(url, task);
            executorService.execute(task);

        }
    }

    /**
     * Runs on the caller's thread before the task is queued.
     */
    private void BeforeDownloading(String url, IJalvivexCacheDelegate delegate) {
        if (delegate != null) {
            delegate.beforeImageDownloading(url);
        }
    }

    private static Object lock = new Object();
    private static volatile JalvivexCache _instance = null;

    /**
     * Double-checked locking on a volatile field creates the instance once; the context passed on
     * later calls is ignored.
     */
    public static JalvivexCache getInstance(Context context) {
        if (_instance == null) {
            synchronized (lock) {
                if (_instance == null) {
                    _instance = new JalvivexCache(context);
                }
            }
        }
        return _instance;
    }

    private ImageCacheParams mCacheParams;
    /**
     * Keys are the request URLs, while disk files use names from getFileNameFromUrl.
     */
    private LruCache<String, BitmapDrawable> mMemoryCache; 

    /**
     * Initializes the memory and disk caches.
     *
     * @param cacheParams The cache parameters to initialize the cache
     */
    public void init(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;

        // Set up memory cache
        if (mCacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, BitmapDrawable>(mCacheParams.memCacheSize) {
                /**
                 * Measure item size in kilobytes rather than units which is
                 * more practical for a bitmap cache
                 */
                @Override
                protected int sizeOf(String key, BitmapDrawable bitmap) {
                    final int bitmapSize = getBitmapSize(bitmap) / 1024;
                    // The minimum of 1 keeps bitmaps smaller than 1 KB from counting as free; a
                    // 400×300 ARGB_8888 bitmap is 480,000 bytes, which gives 468.
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }

                /**
                 * Notify the removed entry that it is no longer being cached
                 */
                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                        // The removed entry is a recycling drawable, so notify it
                        // that it has been removed from the memory cache
                        ((RecyclingBitmapDrawable) oldValue).setIsCached(false);
                    }
                }


            };
        }

        // Set up disk cache
        initDiskCache();
    }

    // Disk LruCache

    public void initDiskCache() {
        // Set up disk cache
        final File diskCacheDir = mCacheParams.diskCacheDir;
        // Nothing is set up when the disk cache is off or no directory was given.
        if (mCacheParams.diskCacheEnabled && diskCacheDir != null) {
            synchronized (mDiskCacheLock) {
                if (!diskCacheDir.exists()) {
                    diskCacheDir.mkdirs();
                }
                // A full recount here replaces any estimate left from an earlier init.
                size = Utils.getSize(diskCacheDir);
                lastTimespan = new Date().getTime();
            }
            // Only one cleaner thread is started, so calling init again while it is alive does not
            // add another.
            if (thread == null || !thread.isAlive()) {
                thread = Executors.defaultThreadFactory().newThread(new Runnable() {
                    // 30 × 60 × 1000 = 1,800,000 ms, used both as the recount interval and as the
                    // longest sleep between checks.
                    private static final long WAIT = 30 * 60 * 1000;

                    @Override
                    public void run() {
                        while (true) {
                            synchronized (mDiskCacheLock) {
                                // The periodic recount corrects drift in the running total, for
                                // example from files removed outside this class.
                                if (new Date().getTime() - lastTimespan > WAIT) {
                                    size = Utils.getSize(diskCacheDir);
                                    lastTimespan = new Date().getTime();
                                }
                                if (size >= mCacheParams.diskCacheSize) {
                                    // Shrink the cache to 80% of its limit
                                    final long resizeto = (long) (mCacheParams.diskCacheSize * 0.8);
                                    if (size >= resizeto) {
                                        try {
                                            // Runs while holding mDiskCacheLock, so no read or
                                            // write of the directory overlaps the deletion.
                                            resizeCache(resizeto);
                                        } catch (Throwable th) {
                                            Log.e(TAG, "Resize Error", th);
                                        }

                                    }
                                }
                            }
                            synchronized (mThreadLock) {
                                try {
                                    // The disk lock is released before waiting; the wait ends
                                    // after 30 minutes or when a writer calls notifyAll because
                                    // the total passed the limit.
                                    mThreadLock.wait(WAIT);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "Thread Error", e);
                                }
                            }
                        }
                    }
                });
                thread.setName("backend clean thread");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.start();
            }
        }
    }

    /**
     * Caller must hold mDiskCacheLock, since this changes size.
     */
    private void resizeCache(long resizeTo) {
        final File[] files = mCacheParams.diskCacheDir.listFiles();
        if (files != null && files.length > 0) {
            // Oldest files first
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File lhs, File rhs) {
                    // Ascending lastModified; reads and re-adds touch that time, so the least
                    // recently used files are deleted first.
                    return lhs.lastModified() < rhs.lastModified() ? -1 : (lhs.lastModified() > rhs.lastModified() ? 1 : 0);
                }
            });
            for (File f : files) {
                long fsize = Utils.getSize(f);
                if (isDebug) {
                    Log.d(TAG, "Remove " + f.getAbsolutePath() + " lastmodify:" + f.lastModified());
                }
                // Only successful deletions lower size, and the loop stops as soon as size is at
                // or below resizeTo.
                if (f.delete()) {
                    size -= fsize;
                    if (size <= resizeTo) {
                        return;
                    }
                }
            }
        }
    }

    public BitmapDrawable getBitmapFromMemCache(String data) {
        BitmapDrawable memValue = null;
        if (mMemoryCache != null) {
            memValue = mMemoryCache.get(data);
        }

        return memValue;
    }

    public String getFileNameFromUrl(String url) {
        int idx = url.lastIndexOf(".");
        // A dot before the last slash is in the host or a folder, not an extension.
        if (idx == -1 || idx < url.lastIndexOf("/")) {
            idx = url.length();
        }
        url = url.substring(0, idx).replaceAll(
            "(http:\\/\\/)|(\\.)|(\\/)|(images.listings.example)|(_)", "")
            + url.substring(idx);
        return url;
    }

    /**
     * Skips the memory lookup, so a task is always queued; the task still tries the disk file
     * before the network.
     */
    public void getImageForImageViewIgnoreMemoryCache(String url, ImageView imageView, int width, int height,
        IJalvivexCacheDelegate delegate) {

        if (isDebug) {
            Log.d(TAG, "Request " + url);
        }
        // Sizes of zero or less fall back to 400 by 300.
        width = width <= 0 ? DEFAULT_WIDTH : width;
        height = height <= 0 ? DEFAULT_HEIGHT : height;

        BeforeDownloading(url, delegate);
        AddToList(url, imageView, width, height, delegate);

    }

    public void getImageForImageView(String url, ImageView imageView, int width, int height,
        IJalvivexCacheDelegate delegate) {

        if (isDebug) {
            Log.d(TAG, "Request " + url);
        }
        width = width <= 0 ? DEFAULT_WIDTH : width;
        height = height <= 0 ? DEFAULT_HEIGHT : height;
        BitmapDrawable bitDrawable = getBitmapFromMemCache(url);
        if (bitDrawable != null) {
            if (isDebug) {
                Log.d(TAG, "Get From Memory:" + url);
            }
            // On a memory hit the view is set synchronously on the caller's thread and
            // beforeImageDownloading is never called.
            imageView.setImageDrawable(bitDrawable);
            if (mCacheParams.diskCacheEnabled) {
                // Writes the bitmap back to disk on the pool if its file is missing; if the file
                // exists, only its lastModified time is refreshed.
                addBitmapToDiskCache(getFileNameFromUrl(url), bitDrawable);
            }
            if (delegate != null) {
                delegate.afterImageDownloading(url);
            }
        } else {
            BeforeDownloading(url, delegate);
            AddToList(url, imageView, width, height, delegate);
        }
    }

    /**
     * Returns the memory-cached drawable or null; on a miss the decoded image only lands in the
     * memory cache and the delegate's afterImageDownloading, so the caller must ask again to get
     * it.
     */
    public Drawable getDrawable(String url, IJalvivexCacheDelegate delegate) {

        if (isDebug) {
            Log.d(TAG, "Request " + url);
        }
        int width = -1, height = -1;
        // width and height start at -1, so this path always requests 400 by 300.
        width = width <= 0 ? DEFAULT_WIDTH : width;
        height = height <= 0 ? DEFAULT_HEIGHT : height;
        BitmapDrawable bitDrawable = getBitmapFromMemCache(url);
        if (bitDrawable != null) {
            if (mCacheParams.diskCacheEnabled) {
                addBitmapToDiskCache(getFileNameFromUrl(url), bitDrawable);
            }
        } else {
            AddToList(url, width, height, delegate);
        }
        return bitDrawable;

    }

    /**
     * Passing 0 for both sizes selects the 400 by 300 defaults.
     */
    public void getImageForImageView(String url, ImageView imageView, IJalvivexCacheDelegate delegate) {
        getImageForImageView(url, imageView, 0, 0, delegate);
    }

    /**
     * Get from disk cache.
     *
     */
    public Bitmap getBitmapFromDiskCache(String data, int reqWidth, int reqHeight) {
        // data is a file name inside the cache directory, not a URL; returns null when the disk
        // cache is off, the file is missing or reading fails.
        Bitmap bitmap = null;

        if (mCacheParams.diskCacheEnabled) {
            final File f = new File(mCacheParams.diskCacheDir, data);
            if (f.exists()) {

                // Decoding under the disk lock keeps it from reading a file that
                // downloadUrlToStream or the cleaner is changing.
                synchronized (mDiskCacheLock) {

                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(f);

                        if (inputStream != null) {
                            final FileDescriptor fd = inputStream.getFD();

                            // The bitmap is decoded sampled toward reqWidth by reqHeight, not
                            // necessarily at full resolution.
                            bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(fd, reqWidth, reqHeight, this);

                            // Lastmodify
                            f.setLastModified(new Date().getTime());
                        }
                    } catch (final IOException e) {
                        Log.e(TAG, "getBitmapFromDiskCache - " + e);
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (final IOException e) {
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    private Object mDiskCacheLock = new Object();
    private Object mThreadLock = new Object();
    private ExecutorService executorService =
        Executors.newFixedThreadPool(MAX_WORK_THREAD, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread =
                    Executors.defaultThreadFactory().newThread(r);
                // Request threads run one step above the cleaner thread's minimum priority.
                thread.setPriority(Thread.MIN_PRIORITY + 1);
                thread.setName("request image thread");
                return thread;
            }
        });

    /**
     * Runs asynchronously on the shared pool; data is the file name produced by
     * getFileNameFromUrl.
     */
    public void addBitmapToDiskCache(final String data, final BitmapDrawable value) {
        if (mCacheParams.diskCacheEnabled) {

            executorService.execute(new Runnable() {

                @Override
                public void run() {
                    synchronized (mDiskCacheLock) {

                        File f = new File(mCacheParams.diskCacheDir, data);
                        if (f.exists()) {
                            // An existing file is not rewritten; touching it moves it to the back
                            // of the cleaner's deletion order.
                            f.setLastModified(new Date().getTime());
                        } else {
                            try {
                                f.createNewFile();

                                FileOutputStream out = new FileOutputStream(f);
                                // Re-encodes with the configured format and quality, JPEG at 70 by
                                // default, so the stored file may differ from the downloaded
                                // bytes.
                                value.getBitmap().compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
                                out.close();
                                size = size + Utils.getSize(f);
                                if (size > mCacheParams.diskCacheSize) {
                                    synchronized (mThreadLock) {
                                        // Wakes the cleaner at once instead of waiting out its
                                        // 30-minute sleep.
                                        mThreadLock.notifyAll();
                                    }

                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage(), e);
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Adds a bitmap to the memory cache.
     *
     */
    public void addBitmapToCache(String data, BitmapDrawable value) {
        // A null key or drawable is ignored.
        if (data != null && value != null) {
            // Add to memory cache
            if (mMemoryCache != null) {
                // Marking the drawable as cached before put matters because entryRemoved clears
                // the mark again when it is evicted or replaced.
                if (RecyclingBitmapDrawable.class.isInstance(value)) {
                    // The added entry is a recycling drawable, so notify it
                    // that it has been added into the memory cache
                    ((RecyclingBitmapDrawable) value).setIsCached(true);
                }
                mMemoryCache.put(data, value);
            }
        }
    }


    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        if (Utils.hasGingerbread()) {
            return path.getUsableSpace();
        }
        final StatFs stats = new StatFs(path.getPath());
        // The cast to long before multiplying avoids int overflow; 4096-byte blocks × 1,000,000
        // free blocks is 4,096,000,000, above the int maximum.
        return Utils.hasJellyBeanMR2() ? stats.getBlockSizeLong() * stats.getAvailableBlocksLong() : (long) stats.getBlockSize() * stats.getAvailableBlocks();
    }

    /**
     * Get a usable cache directory (external if available, internal otherwise).
     *
     * @param context The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use
        // external cache dir
        // otherwise use internal cache dir
        String cachePath = null;
        // External storage is used when it is mounted or when it is built in; otherwise the
        // internal cache directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
            || !isExternalStorageRemovable()) {
            final File file = getExternalCacheDir(context);
            cachePath = file.getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        // uniqueName becomes a subdirectory; it is created by initDiskCache, not here.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Get the external app cache directory, falling back to the internal cache
     * directory when it is unavailable.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        if (Utils.hasFroyo()) {
            final File file = context.getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable.
            if (file == null) {
                return context.getCacheDir();
            }
            return file;

        }

        // Path for getExternalCacheDir() is :
        // /Android/data/<package>/cache/
        final String cacheDir = "/Android/data/" + context.getPackageName()
            + "/cache/";
        // Before Froyo the path is built by hand under the external storage root.
        return new File(Environment.getExternalStorageDirectory().getPath()
            + cacheDir);
    }

    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false
     * otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        if (Utils.hasGingerbread()) {
            return Environment.isExternalStorageRemovable();
        }
        // Before Gingerbread external storage is treated as removable.
        return true;
    }

    public static class ImageCacheParams {
        /**
         * In kilobytes, matching the memory cache's sizeOf.
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;

        /**
         * In bytes.
         */
        public long diskCacheSize = DEFAULT_DISK_CACHE_SIZE;

        public File diskCacheDir;

        public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        public int compressQuality = DEFAULT_COMPRESS_QUALITY;
        public boolean memoryCacheEnabled = DEFAULT_MEM_CACHE_ENABLED;
        public boolean diskCacheEnabled = DEFAULT_DISK_CACHE_ENABLED;

        public boolean initDiskCacheOnCreate = DEFAULT_INIT_DISK_CACHE_ON_CREATE;

        /**
         * Create a set of image cache parameters that can be passed to
         * {@link JalvivexCache#init(ImageCacheParams)}.
         *
         * @param context A context to use.
         * @param diskCacheDirectoryName A unique subdirectory name that will be
         * appended to the application cache directory.
         */
        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache size based on a percentage of the max
         * available
         * VM memory.
         *
         * @param percent Percent of available app memory to use to size memory
         * cache
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                    + "between 0.01 and 0.8 (inclusive)");
            }
            // With a 64 MiB heap, 0.25 gives 0.25 × 67,108,864 / 1024 = 16,384 kilobytes.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    /**
     * Get the size in bytes of a bitmap in a BitmapDrawable. Note that from Android 4.4 (KitKat)
     * onward this returns the allocated memory size of the bitmap which can be larger than the
     * actual bitmap data byte count (in the case it was re-used).
     *
     * @param value
     * @return size in bytes
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(BitmapDrawable value) {
        Bitmap bitmap = value.getBitmap();

        if (Utils.hasKitKat()) {
            return bitmap.getAllocationByteCount();
        }

        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }

        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Returns true only when the whole response body has been written to fileName in the cache
     * directory; any IOException is logged and gives false.
     */
    public boolean downloadUrlToStream(String urlString, String fileName) {
        disableConnectionReuseIfNecessary();
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        if (isDebug) {
            Log.d(TAG, "DownLoading " + urlString);
        }
        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // A 10-second read timeout stops a stalled response from holding a pool thread
            // forever.
            urlConnection.setReadTimeout(10000);
            in = new BufferedInputStream(urlConnection.getInputStream(),
                IO_BUFFER_SIZE);

            // Write Bitmap
            synchronized (mDiskCacheLock) {
                final File f = new File(mCacheParams.diskCacheDir, fileName);
                final FileOutputStream fs = new FileOutputStream(f);
                out = new BufferedOutputStream(fs, IO_BUFFER_SIZE);
                int data;
                // Copies one byte at a time through the buffered streams, which batch the actual
                // reads and writes in 1024-byte blocks.
                while ((data = in.read()) != -1) {
                    out.write(data);
                }
                // The added size of the file is counted even when it overwrote an existing file.
                size = size + Utils.getSize(f);
                if (size > mCacheParams.diskCacheSize) {
                    synchronized (mThreadLock) {
                        mThreadLock.notifyAll();
                    }

                }
            }
            return true;
        } catch (final IOException e) {
            Log.e(TAG, "Error in downloadBitmap - " + e);
        } finally {
            // The finally block runs on both success and failure, closing whichever of the
            // connection and streams were opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Workaround for HTTP connection reuse being buggy pre-Froyo.
     */
    public static void disableConnectionReuseIfNecessary() {
        // HTTP connection reuse which was buggy pre-froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Checks whether a bitmap can be reused as inBitmap for the given decode options.
     */
    @SuppressLint("NewApi")
    private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions) {
        // Reports whether candidate's memory is large enough to be reused as the target of a
        // decode.
        if (!Utils.hasKitKat()) {
            // Before KitKat the sizes must match exactly and no sampling is allowed
            return candidate.getWidth() == targetOptions.outWidth
                && candidate.getHeight() == targetOptions.outHeight
                && targetOptions.inSampleSize == 1;
        }
        // From KitKat on only the byte count must fit; an 800×600 image with inSampleSize 2 needs
        // 400 × 300 × 4 = 480,000 bytes for an ARGB_8888 candidate.
        int width = targetOptions.outWidth / targetOptions.inSampleSize;
        int height = targetOptions.outHeight / targetOptions.inSampleSize;
        int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
        return byteCount <= candidate.getAllocationByteCount();
    }

    /**
     * A helper function to return the byte usage per pixel of a bitmap based on
     * its configuration.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any other config, including null, counts as 1 byte per pixel.
        return 1;
    }

    /**
     * A Runnable run on the pool that loads one URL from disk or network and delivers the drawable
     * to a view and delegate.
     */
    class Task implements Runnable {

        String url;

        /**
         * Held weakly so a queued or running task does not keep a discarded view alive.
         */
        WeakReference<ImageView> imageView;

        int width, height;

        IJalvivexCacheDelegate delegate;

        boolean cancel;

        Task(String url, ImageView image, IJalvivexCacheDelegate delegate, int width, int height) {

            this.url = url;
            this.imageView = new WeakReference<ImageView>(image);
            this.delegate = delegate;
            this.width = width;
            this.height = height;
            // Only exactly 0 is replaced here; the public request methods already map zero and
            // negative sizes to defaults.
            if (this.width == 0) {
                this.width = DEFAULT_WIDTH;
            }
            if (this.height == 0) {
                this.height = DEFAULT_WIDTH;
            }
        }

        /**
         * Synchronized because the flag is set on the caller's thread and read on a pool thread.
         */
        public final synchronized boolean isCancel() {
            return this.cancel;
        }

        public final synchronized void setCancel(boolean cancel) {
            this.cancel = cancel;
        }

        protected void AfterFailedDownloading() {
            // A cancelled task reports nothing, since AfterCancel already told the delegate.
            if (isCancel()) {
                return;
            }

            // Failure is reported only while the view is still reachable, so a DrawableTask, whose
            // view is null, never reports failure.
            if (delegate != null && this.imageView != null && imageView.get() != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (delegate != null) {
                            delegate.failedDownloading(url);
                        }
                    }
                });
            }
        }

        protected void AfterCancel() {
            // Runs on the thread that called Cancel, not on the Handler's thread.
            if (delegate != null) {
                delegate.afterCancelDownloading(url);
            }
        }

        protected void AfterDownloading(final BitmapDrawable draw) {
            if (isCancel()) {
                return;
            }
            // The drawable is added to the memory cache even when the view is gone, so a later
            // request can hit it.
            addBitmapToCache(url, draw);
            if (this.imageView != null && imageView.get() != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again inside the posted Runnable because the view may be
                        // collected between posting and running.
                        if (imageView != null && imageView.get() != null && draw != null) {
                            imageView.get().setImageDrawable(draw);
                        }
                        if (delegate != null) {
                            delegate.afterImageDownloading(url);
                        }
                    }
                });
            }
        }

        @Override
        public void run() {

            // A task replaced or cancelled before it started does no work.
            if (isCancel()) {
                return;
            }
            BitmapDrawable draw = null;

            try {
                final String fileName = getFileNameFromUrl(url);
                // The disk file is tried before any network use, so a previously downloaded image
                // needs no connection.
                Bitmap bitmap = getBitmapFromDiskCache(fileName, width, height);

                if (bitmap == null) {
                    // Without a network the task fails at once instead of attempting the download.
                    if (!Utils.checkNet(context)) {
                        AfterFailedDownloading();
                        return;
                    }
                    if (downloadUrlToStream(url, fileName)) {
                        // After a cancelled download the file stays on disk, so a later request
                        // for the URL finds it there.
                        if (isCancel()) {
                            return;
                        }
                        bitmap = getBitmapFromDiskCache(fileName, width, height);
                    }
                }

                if (bitmap != null) {
                    // Honeycomb and later get a plain BitmapDrawable; older versions get a
                    // RecyclingBitmapDrawable, which the memory cache marks as cached or not.
                    if (Utils.hasHoneycomb()) {
                        draw = new BitmapDrawable(context.getResources(), bitmap);
                    } else {
                        draw = new RecyclingBitmapDrawable(context.getResources(), bitmap);
                    }
                }

                if (draw != null) {
                    AfterDownloading(draw);
                } else {
                    AfterFailedDownloading();
                }
            } catch (Exception e) {
                // An unexpected exception is only logged; the delegate gets neither a success nor
                // a failure callback.
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // Done: a later Cancel or request for the URL no longer finds this task.
                synchronized (downloading) {
                    // The identity check leaves alone a newer task that AddToList registered for
                    // the same URL after this one was replaced.
                    if (downloading.get(url) == this) {
                        downloading.remove(url);
                    }
                }
            }
        }
    }


    /**
     * A Task without an ImageView, used by getDrawable, whose result reaches the caller only
     * through the memory cache and delegate.
     */
    class DrawableTask extends Task {

        DrawableTask(String url, IJalvivexCacheDelegate delegate, int width, int height) {
            super(url, null, delegate, width, height);
        }

        @Override
        protected void AfterDownloading(final BitmapDrawable draw) {
            if (isCancel()) {
                return;
            }

            addBitmapToCache(url, draw);
            // Unlike Task, the delegate is notified without checking for a view, since there never
            // is one.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.afterImageDownloading(url);
                    }
                }
            });
        }


    }


}
