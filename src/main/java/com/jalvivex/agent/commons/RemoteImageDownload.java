/*
 * Loads bitmaps from URLs into ImageViews using a shared pool of five low-priority threads and an
 * in-memory LRU cache keyed by URL. Each instance keeps its own map from a URL to the view helpers
 * waiting for it. A static map holds weak references to every waiting helper, so a URL is fetched
 * only once at a time no matter how many views ask for it. When a fetch ends, the worker removes
 * the URL's group and posts delivery to the handler of each live, uncancelled helper. The first
 * delivery to run on a handler thread takes that instance's whole list and updates every view in
 * it.
 */
package com.jalvivex.agent.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

@Deprecated
public class RemoteImageDownload {
	static int MAX_WORK_THREAD = 5;
	static String LOG_TAG = "DownLoad Image Error";

	public static int NONE_PROGRESS_BAR = Integer.MIN_VALUE;

	/**
	 * Priority 2 is below Thread.NORM_PRIORITY (5), so downloads give way to the UI thread. The
	 * pool is static and shared by every instance.
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(MAX_WORK_THREAD, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = Executors.defaultThreadFactory().newThread(r);
			thread.setPriority(2);
			return thread;
		}
	});

	/**
	 * An entry exists only while a task for that URL is queued or running, which is how a second
	 * request joins the fetch instead of starting another. The references are weak, so the strong
	 * lists in requestList are what keep helpers alive.
	 */
	private static Map<String, List<WeakReference<ImageViewHelper>>> downloadingUrlList = new Hashtable<>();

	/**
	 * The budget is in bytes, to match sizeOf. For example, a 256 MiB heap gives 268435456 / 16 =
	 * 16777216 bytes, and no bitmap larger than that is ever cached.
	 */
	static final int MAX_CACHE_SIZE = (int) (Runtime.getRuntime().maxMemory() / 16);
	private static LruCache<String, Bitmap> bitMapCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
		@Override
		protected int sizeOf(String key, Bitmap v) {
			// Weighs entries in bytes rather than counting them: a 100x50 ARGB_8888 bitmap has 400
			// row bytes, so it counts as 20000.
			return v.getRowBytes() * v.getHeight();
		}
	};

	/**
	 * Deliveries for this instance's helpers are posted here. The no-arg constructor binds to the
	 * calling thread's Looper, so it must be built on a thread that has one.
	 */
	private Handler handler;
	/**
	 * Target edge length in pixels for downsampling in downloadBitMap; zero or less turns
	 * downsampling off. It is static, so it affects every instance and every fetch started after
	 * it is set.
	 */
	static int IMAGE_MAX_SIZE = 0;

	public RemoteImageDownload() {
		handler = new Handler();
	}

	public RemoteImageDownload(Context context) {
		handler = new Handler(context.getMainLooper());
	}

	/**
	 * Holds strong lists of helpers per URL and is guarded by synchronizing on the map itself. A
	 * delivery removes the URL's entry, so a later request for that URL starts a new list.
	 */
	private Map<String, List<ImageViewHelper>> requestList = new HashMap<>();

	/**
	 * Fires AfterCancel on the calling thread and clears each helper's view, bar and listener. The
	 * running fetch is not stopped and downloadImage still caches its result, but deliveries skip
	 * the flagged helpers.
	 */
	public void cancelDownLoadImage(String url) {
		List<ImageViewHelper> list = null;
		synchronized (requestList) {
			if (requestList.containsKey(url)) {
				list = requestList.remove(url);
			}
		}
		if (list != null) {
			for (ImageViewHelper v : list) {
				v.Cancel();
			}
		}
	}

	public void downloadImage(String url, ImageView toImageView, boolean isSingle, ProgressBar progressBar) {
		downloadImage(url, toImageView, isSingle, progressBar, null);
	}

	/**
	 * Skips the cache lookup, never stores the result, and gives its helpers no listener. If a
	 * fetch for the same URL is already running, it joins that fetch and gets whatever bitmap it
	 * produces.
	 */
	public void ForcedownloadImage(final String url, ImageView toImageView, ProgressBar progressBar) {
		ImageViewHelper viewHelper;
		synchronized (requestList) {
			List<ImageViewHelper> list;
			if (requestList.containsKey(url)) {
				list = requestList.get(url);
			} else {
				list = new ArrayList<>();
			}
			viewHelper = new ImageViewHelper(toImageView, progressBar, handler, null, requestList).showProgressBar();
			list.add(viewHelper);
			Logger.Log("Request Image", url);
			requestList.put(url, list);

		}
		synchronized (downloadingUrlList) {
			if (!downloadingUrlList.containsKey(url)) {
				List<WeakReference<ImageViewHelper>> weakList = new ArrayList<>();
				downloadingUrlList.put(url, weakList);
				weakList.add(new WeakReference<>(viewHelper));

				executorService.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Bitmap bitMap = downloadBitMap(url);


							List<WeakReference<ImageViewHelper>> list;
							synchronized (downloadingUrlList) {
								list = downloadingUrlList.remove(url);
							}
							handleSuccess(bitMap, url, list);
						} catch (Exception ex) {
							Logger.Log(LOG_TAG, url);
							Logger.Log(LOG_TAG, ex.toString());

							List<WeakReference<ImageViewHelper>> list;
							synchronized (downloadingUrlList) {
								list = downloadingUrlList.remove(url);
							}

							handleError(url, list);
						}
					}
				});
			} else {
				List<WeakReference<ImageViewHelper>> weakList = downloadingUrlList.get(url);
				weakList.add(new WeakReference<>(viewHelper));
			}
		}
	}

	/**
	 * On a cache hit with an unrecycled bitmap, the image is set right away on the calling thread,
	 * with no helper and no listener callback. Otherwise a helper is registered (showing its bar)
	 * and either joins the URL's running fetch or starts a new one.
	 */
	public void downloadImage(final String url, ImageView toImageView, boolean isSingle, ProgressBar progressBar,
			Download downloadListener) {
		// Not cached, or recycled: download it
		Bitmap bitMap = bitMapCache.get(url);
		if (bitMap == null || bitMap.isRecycled()) {
			ImageViewHelper viewHelper;
			synchronized (requestList) {
				List<ImageViewHelper> list;
				if (requestList.containsKey(url)) {
					list = requestList.get(url);
				} else {
					list = new ArrayList<>();
				}
				viewHelper = new ImageViewHelper(toImageView, progressBar, handler, downloadListener, requestList)
						.showProgressBar();
				list.add(viewHelper);

				Logger.Log("Request Image", url);

				requestList.put(url, list);
			}
			synchronized (downloadingUrlList) {
				if (downloadingUrlList.containsKey(url)) {
					List<WeakReference<ImageViewHelper>> weakList = downloadingUrlList.get(url);
					weakList.add(new WeakReference<>(viewHelper));
				} else {
					List<WeakReference<ImageViewHelper>> weakList = new ArrayList<>();
					downloadingUrlList.put(url, weakList);
					weakList.add(new WeakReference<>(viewHelper));

					executorService.execute(new Runnable() {
						@Override
						public void run() {
							try {
								Bitmap bitMap = downloadBitMap(url);
								if (bitMap != null) {
									// A bitmap over the whole budget is still delivered but not
									// cached. trimToSize then evicts least-recently-used entries
									// until the total fits.
									if ((bitMap.getRowBytes() * bitMap.getHeight()) <= MAX_CACHE_SIZE) {
										bitMapCache.put(url, bitMap);
										bitMapCache.trimToSize(MAX_CACHE_SIZE);
									}
								} else {
									// A null decode still takes the success path: views keep their
									// old image, but AfterSuccess fires.
									Log.i("Down Load Image Error", " Can't download the picture from " + url);
								}
								// The group is removed under the lock before delivery, so a
								// request arriving after this point starts a fresh fetch or hits
								// the cache instead of joining a list that has already been handed
								// off.
								List<WeakReference<ImageViewHelper>> list;
								synchronized (downloadingUrlList) {
									list = downloadingUrlList.remove(url);
								}
								handleSuccess(bitMap, url, list);
							} catch (Exception ex) {
								Logger.Log(LOG_TAG, url);
								Logger.Log(LOG_TAG, ex.toString());

								List<WeakReference<ImageViewHelper>> list;
								synchronized (downloadingUrlList) {
									list = downloadingUrlList.remove(url);
								}
								handleError(url, list);
							}
						}
					});
				}
			}
		} else {
			setNewBitMap(bitMap, toImageView);
		}
	}

	/**
	 * Uses the same delivery scheme as handleSuccess, calling HandlerError on each waiting view.
	 */
	private final static void handleError(final String url, final List<WeakReference<ImageViewHelper>> list) {
		// Runs on the worker thread. A helper with no handler gets nothing and no log, while a
		// failed post is only logged.
		if (list != null) {
			for (final WeakReference<ImageViewHelper> helper : list) {
				if (helper.get() != null && !helper.get().isCanceled) {
					if (helper.get().handler != null
							&& !helper.get().handler.post(new Runnable() {
								@Override
								public void run() {

									// Several helpers from one instance may each post this
									// runnable. The first to run removes the URL's whole list and
									// notifies every helper in it; later ones find the entry gone
									// and do nothing.
									if (helper.get() != null && helper.get().requestList != null
											&& helper.get().requestList.get() != null) {

										List<ImageViewHelper> list = null;
										Map<String, List<ImageViewHelper>> requestList = helper.get().requestList
												.get();
										synchronized (requestList) {
											if (requestList.containsKey(url)) {
												list = requestList.remove(url);
											}
										}
										if (list != null) {
											for (ImageViewHelper v : list) {
												v.HandlerError();
											}
										}
									}
								}
							})) {
						Logger.Log("Post Failed", url);
					}
				} else {
					// A cancelled or collected helper is skipped; the views after it still wait.
					continue;
				}
			}
		}
	}

	private final static void handleSuccess(final Bitmap bitMap, final String url,
			final List<WeakReference<ImageViewHelper>> list) {
		if (list != null) {
			for (final WeakReference<ImageViewHelper> helper : list) {
				if (helper.get() != null && !helper.get().isCanceled) {
					if (helper.get().handler != null
							&& !helper.get().handler.post(new Runnable() {
								@Override
								public void run() {

									if (helper.get() != null && helper.get().requestList != null
											&& helper.get().requestList.get() != null) {

										List<ImageViewHelper> list = null;
										Map<String, List<ImageViewHelper>> requestList = helper.get().requestList
												.get();
										synchronized (requestList) {
											if (requestList.containsKey(url)) {
												list = requestList.remove(url);
											}
										}
										if (list != null) {
											for (ImageViewHelper v : list) {
												// Each view is guarded on its own, so one failing
												// setter does not stop the rest of the list.
												try {
													v.setBitMap(bitMap);
												} catch (Exception e) {
													Logger.Log("Set Image Error", e.toString());
												}
											}
										}
									}
								}
							})) {
						Logger.Log("Post Failed", url);
					}
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * Returns false and leaves the view unchanged for a null or recycled bitmap, or for a null
	 * view.
	 */
	private final boolean setNewBitMap(Bitmap oBitMap, ImageView view) {
		boolean isSuccess = false;
		if (oBitMap != null && !oBitMap.isRecycled() && view != null) {
			view.setImageBitmap(oBitMap);
			isSuccess = true;
		}
		return isSuccess;
	}

	public final static void setMaxImageSize(int maxSize) {
		IMAGE_MAX_SIZE = maxSize;
	}

	/**
	 * Decodes with a power-of-two sample size when a size limit is set, and closes the stream
	 * whether decoding returns or throws. An IOException reaches the worker's catch and becomes
	 * handleError. Undecodable data returns null instead of throwing.
	 */
	private static final Bitmap downloadBitMap(String url) throws IOException {
		URL newurl = new URL(url);
		URLConnection connection = newurl.openConnection();
		connection.setUseCaches(true);
		InputStream is = new BufferedInputStream(connection.getInputStream());
		try {
			// The bounds decode reads ahead, so the mark must hold the whole image for reset.
			if (is.markSupported()) {
				is.mark(Integer.MAX_VALUE);
			}
			BitmapFactory.Options opt = new BitmapFactory.Options();
			if (IMAGE_MAX_SIZE > 0) {
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, option);
				int scale;
				scale = 1;
				// Doubles the scale while one more halving would still leave an edge at or above
				// IMAGE_MAX_SIZE. Example with 500 and a 2000x1500 image: 2000/1/2=1000 and
				// 2000/2/2=500 both keep going, then 2000/4/2=250 and 1500/4/2=187 stop the loop,
				// so scale is 4 and the decode is 500x375.
				while (option.outWidth / scale / 2 >= IMAGE_MAX_SIZE || option.outHeight / scale / 2 >= IMAGE_MAX_SIZE) {
					scale *= 2;
				}
				opt.inSampleSize = scale;
				opt.inJustDecodeBounds = false;
			}

			if (is.markSupported()) {
				// BufferedInputStream always supports mark, so this rewinds to the first byte
				// before the real decode.
				is.reset();
			}
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			is.close();
		}
	}

	/**
	 * When the wrapped stream's skip makes no progress, it reads a single byte instead, so a skip
	 * only falls short at end of stream.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = this.in.skip(n - totalBytesSkipped);
				// Example with n=10: in.skip returns 4 and then 0. read() then returns a byte, so
				// the total becomes 5 and the loop asks for the remaining 5.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						return totalBytesSkipped;
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Non-static so it can call the outer setNewBitMap. There is one helper per request, and its
	 * handler, listener and weak link to its instance's requestList travel with it into the static
	 * waiting lists.
	 */
	class ImageViewHelper {

		boolean isCanceled = false;
		ImageView toImageView;
		ProgressBar progressBar;
		Handler handler;
		Download listener;
		/**
		 * Weak, so a posted delivery does not keep a discarded instance's map alive. It is null
		 * only when built with a null map, and then the posted runnable does nothing.
		 */
		WeakReference<Map<String, List<ImageViewHelper>>> requestList = null;

		ImageViewHelper(ImageView image, ProgressBar progress, Handler handler, Download download,
				Map<String, List<ImageViewHelper>> requestList) {
			toImageView = image;
			progressBar = progress;
			this.handler = handler;
			listener = download;
			if (requestList != null) {
				this.requestList = new WeakReference<>(requestList);
			}
		}

		final ImageViewHelper showProgressBar() {
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			return this;
		}

		final ImageViewHelper hideProgressBar() {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			return this;
		}

		/**
		 * After this, setBitMap and HandlerError find no view, bar or listener and change nothing.
		 */
		final void Cancel() {
			isCanceled = true;
			hideProgressBar();
			toImageView = null;
			progressBar = null;
			if (listener != null) {
				listener.AfterCancel();
			}
			listener = null;
		}

		final void setBitMap(Bitmap bitmap) {
			hideProgressBar();
			if (toImageView != null) {
				setNewBitMap(bitmap, toImageView);
			}
			if (listener != null) {
				listener.AfterSuccess();
			}
		}

		final void HandlerError() {
			hideProgressBar();
			if (listener != null) {
				listener.AfterFailed();
			}
		}
	}

	/**
	 * AfterSuccess and AfterFailed run on the instance's handler thread after the view is set or
	 * the bar is hidden. AfterCancel runs on the thread that calls cancelDownLoadImage. A cache
	 * hit triggers none of them.
	 */
	public interface Download {
		void AfterSuccess();

		void AfterFailed();

		void AfterCancel();
	}
}
