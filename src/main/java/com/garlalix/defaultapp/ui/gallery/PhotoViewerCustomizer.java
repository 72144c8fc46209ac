package com.garlalix.defaultapp.ui.gallery;

import android.view.View;

import com.garlalix.defaultapp.dto.AlbumItem;

import java.util.List;
import java.util.Map;

/**
 * Customizes the photo viewer: its toolbars, extra pages and the view of each picture.
 */
public interface PhotoViewerCustomizer {

	/**
	 * @return extra pages to insert among the pictures, by position; or null
	 */
	Map<Integer, View> getCustomViews(List<AlbumItem> albumItems);

	View getTopToolbar();

	View getBottomToolbar();

	void setCurrentIndex(int newIndex, View currentGalleryView, AlbumItem item);

	void onTap(View currentGalleryView);

	View getCustomView(int pos, View view, AlbumItem item);
}
