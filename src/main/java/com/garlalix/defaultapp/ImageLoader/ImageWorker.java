package com.garlalix.defaultapp.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into image views in the background, through the image cache;
 * subclasses get the bitmaps the cache does not have.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200;

	/** The load running for each image view */
	private static final Map<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	protected Context mContext;
	protected ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Shows the image of the url in the image view, from memory at once or
	 * else once loaded, and tells the listener how it went.
	 */
	public void loadImage(String url, ImageView imageView, ImageLoadListener listener) {
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		cancelWork(imageView);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			listener.onSuccess();
			return;
		}
		BitmapWorkerTask task = new BitmapWorkerTask(url, imageView, listener);
		synchronized (sTasks) {
			sTasks.put(imageView, task);
		}
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Cancels the load running for the image view, if any.
	 */
	public static void cancelWork(ImageView imageView) {
		BitmapWorkerTask task;
		synchronized (sTasks) {
			task = sTasks.remove(imageView);
		}
		if (task != null) {
			task.cancel(true);
		}
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While set (the screen is paused), running loads stop without showing their image.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * The disk cache is written as each image arrives: nothing is left to write.
	 */
	public void flushCache() {
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.clearMemCache();
		}
	}

	/**
	 * @return the bitmap of the url, got outside the cache, or null
	 */
	protected abstract Bitmap processBitmap(String url);

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
			imageView.setImageDrawable(drawable);
			drawable.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mUrl;
		private final ImageView mImageView;
		private final ImageLoadListener mListener;

		BitmapWorkerTask(String url, ImageView imageView, ImageLoadListener listener) {
			mUrl = url;
			mImageView = imageView;
			mListener = listener;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			if (mImageCache != null && !isCancelled() && !mExitTasksEarly) {
				bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
			}
			if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
				bitmap = processBitmap(mUrl);
			}
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToMemCache(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			synchronized (sTasks) {
				if (sTasks.get(mImageView) != this) {
					return;
				}
				sTasks.remove(mImageView);
			}
			if (mExitTasksEarly) {
				return;
			}
			if (bitmap != null) {
				setImageBitmap(mImageView, bitmap);
				mListener.onSuccess();
			} else {
				mListener.onFailure();
			}
		}
	}
}
