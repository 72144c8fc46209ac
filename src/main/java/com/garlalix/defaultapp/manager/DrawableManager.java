/*
 * Loads images from urls on a pool of three threads and decodes them into drawables. The drawables
 * are cached in memory by url and set on image views through the main-thread handler. Each image
 * view's tag records the url it asked for last, so a late result for an older url is dropped.
 * After destroy, new requests that miss the cache are ignored.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.garlalix.defaultapp.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads drawables from urls into image views off the UI thread, keeping the
 * loaded ones in memory.
 */
public class DrawableManager {
	private static final String TAG = DrawableManager.class.getSimpleName();

	/**
	 * Guarded by locking on itself, because it is read on the calling thread and written from pool
	 * threads. It has no size limit and is emptied only by destroy.
	 */
	private final Map<String, Drawable> mDrawableMap = new HashMap<String, Drawable>();

	private final Context mContext;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);

	public DrawableManager(Context context) {
		mContext = context;
	}

	private Drawable fetchDrawable(String urlString) {
		synchronized (mDrawableMap) {
			// Two requests for the same url that start before either finishes both download it;
			// the later put replaces the earlier drawable.
			if (mDrawableMap.containsKey(urlString)) {
				return mDrawableMap.get(urlString);
			}
		}
		try {
			InputStream is = new URL(urlString).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// decodeStream gives null for data it cannot decode. Nothing is cached then, so a
			// later request tries the url again.
			if (bitmap == null) {
				return null;
			}
			Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
			synchronized (mDrawableMap) {
				mDrawableMap.put(urlString, drawable);
			}
			return drawable;
		} catch (Exception e) {
			Log.e(TAG, "fetchDrawable failed for " + urlString + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Shows the drawable of the url in the image view once it is loaded; a
	 * view reused for another url meanwhile is left alone.
	 */
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		// Set first, so a later request on this view for another url makes the result for this one
		// stale.
		imageView.setTag(urlString);
		synchronized (mDrawableMap) {
			if (mDrawableMap.containsKey(urlString)) {
				imageView.setImageDrawable(mDrawableMap.get(urlString));
				return;
			}
		}
		// Once destroy has shut the pool down, execute would throw RejectedExecutionException, so
		// the request is dropped here instead.
		if (mExecutor.isShutdown()) {
			return;
		}
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = fetchDrawable(urlString);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (drawable != null && urlString.equals(imageView.getTag())) {
							imageView.setImageDrawable(drawable);
						}
					}
				});
			}
		});
	}

	/**
	 * Stops the pending loads and drops the loaded drawables.
	 */
	public void destroy() {
		mExecutor.shutdownNow();
		mHandler.removeCallbacksAndMessages(null);
		synchronized (mDrawableMap) {
			mDrawableMap.clear();
		}
	}
}
