/*
 * Defines one factory contract through which callers obtain the photo viewer and in-app browser
 * customizers, so implementations can vary without the callers changing.
 */
package com.garlalix.defaultapp.factory;

import android.app.Activity;

import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;

import java.util.List;
import java.util.Map;

public interface CustomizationFactory {
	/**
	 * Receives the album items to show plus untyped params; the map has no key or value types, so
	 * implementations must cast what they read from it.
	 */
	PhotoViewerCustomizer getPhotoViewerInstance(Activity activity, Map<?, ?> params, List<AlbumItem> albumItemList,
			PhotoViewerActionUtils actionUtils);
	
	InAppBrowserCustomizer getInAppBrowserCustomizer(Activity activity, String hexColor, InAppBrowserActionUtils actionUtils);
}
