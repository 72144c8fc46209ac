package com.garlalix.defaultapp.ImageLoader;

/**
 * Told whether an image could be loaded.
 */
public interface ImageLoadListener {

	public void onSuccess();

	public void onFailure();
}
