/*
 * Downloads an image on a cache miss. The worker task calls processBitmap after the disk cache has
 * no file for the url. The download goes to a temporary file, which is then renamed onto the url's
 * cache file. The result is decoded from that file at the fetcher's size. Without an image cache
 * nothing is fetched.
 */
package com.garlalix.defaultapp.ImageLoader;

import android.content.Context;
import android.graphics.Bitmap;

import com.garlalix.defaultapp.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image worker that downloads the images into the disk cache.
 */
public class ImageFetcher extends ImageWorker {
	private static final String TAG = ImageFetcher.class.getSimpleName();

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 10000;

	private final int mImageSize;

	/**
	 * @param imageSize longest side the downloaded images are decoded to
	 */
	public ImageFetcher(Context context, int imageSize) {
		super(context);
		mImageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(String url) {
		if (mImageCache == null) {
			return null;
		}
		File file = mImageCache.getDiskCacheFile(url);
		// downloaded beside the cache file, which it replaces whole, so other tasks never see it half written
		File download = new File(file.getPath() + "." + Thread.currentThread().getId());
		// The rename is tried only after a full download, and either failure deletes the partial
		// temporary file.
		if (!downloadUrlToFile(url, download) || !download.renameTo(file)) {
			download.delete();
			return null;
		}
		// Example: a 2000px image with mImageSize 600 halves once (1000 ≥ 600) but not twice (500
		// < 600), so it decodes at 1000px.
		return ImageCache.decodeSampledBitmapFromFile(file.getPath(), mImageSize);
	}

	private boolean downloadUrlToFile(String url, File file) {
		HttpURLConnection connection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIME_OUT);
			connection.setReadTimeout(TIME_OUT);
			// Any status other than 200 counts as failure, and no file is created.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			input = connection.getInputStream();
			// Creates the cache directory on first use; if that fails, the FileOutputStream throws
			// and the IOException handler returns false.
			file.getParentFile().mkdirs();
			output = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			Log.d(TAG, "Image download failed for " + url + ": " + e.getMessage());
			return false;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Disconnects only after both streams are closed.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
