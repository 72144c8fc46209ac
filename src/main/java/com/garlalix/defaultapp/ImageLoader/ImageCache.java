package com.garlalix.defaultapp.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.androidquery.util.AQUtility;

import java.io.File;

/**
 * Memory cache of the loaded bitmaps over a disk cache: the image of a url is
 * the file named by the url's md5 in the disk cache directory, as the app
 * names the images it caches in its splash data.
 */
public class ImageCache {

	private static final float DEFAULT_MEM_CACHE_PERCENT = 0.1f;

	private final ImageCacheParams mCacheParams;

	private final LruCache<String, Bitmap> mMemoryCache;

	public ImageCache(ImageCacheParams cacheParams) {
		mCacheParams = cacheParams;
		// Sizes are counted in kilobytes, the same unit as memCacheSize, so the limit is in KB.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String url) {
		return mMemoryCache.get(url);
	}

	public void addBitmapToMemCache(String url, Bitmap bitmap) {
		mMemoryCache.put(url, bitmap);
	}

	public File getDiskCacheFile(String url) {
		return new File(mCacheParams.diskCacheDir, AQUtility.getMD5Hex(url));
	}

	/**
	 * @return the bitmap of the url from the disk cache, or null
	 */
	public Bitmap getBitmapFromDiskCache(String url) {
		File file = getDiskCacheFile(url);
		// A url that was never downloaded gives null without touching the decoder.
		if (!file.exists()) {
			return null;
		}
		return decodeSampledBitmapFromFile(file.getPath(), mCacheParams.longestImageHeightWidth);
	}

	public void clearMemCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Decodes the file, halved as often as its longest side stays at least
	 * the longest wanted (0: full size).
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int longest) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image's dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// For example, a 1000 px longest side with longest 300 stops at sample size 2, since
		// 1000/4 = 250 < 300. The result is 500 px and is never smaller than wanted.
		while (longest > 0 && size / (options.inSampleSize * 2) >= longest) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Where and how much the cache keeps.
	 */
	public static class ImageCacheParams {
		public File diskCacheDir;
		/**
		 * In kilobytes: 10% of a 64 MB heap is 6554 KB.
		 */
		public int memCacheSize = Math.round(DEFAULT_MEM_CACHE_PERCENT * Runtime.getRuntime().maxMemory() / 1024);
		public int longestImageHeightWidth;

		public ImageCacheParams(Context context, String diskCacheDirectory) {
			diskCacheDir = new File(diskCacheDirectory);
		}

		/**
		 * @param percent part of the app's memory given to the memory cache
		 */
		public void setMemCacheSizePercent(float percent) {
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}

		/**
		 * @param longest longest side the images are decoded to
		 */
		public void setLongestImageHeightWidth(int longest) {
			longestImageHeightWidth = longest;
		}
	}
}
