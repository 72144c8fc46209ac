/*
 * Returns the default customizer implementations: a DefaultGalleryView for the photo viewer and a
 * DefaultInAppBrowserView for the in-app browser, each built fresh on every call. The public
 * static strings are plain name constants and play no part in either method.
 */
package com.garlalix.defaultapp.ui.customdefault;

import android.app.Activity;

import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.factory.CustomizationFactory;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserActionUtils;
import com.garlalix.defaultapp.ui.external.browser.InAppBrowserCustomizer;
import com.garlalix.defaultapp.ui.gallery.PhotoViewerCustomizer;

import java.util.List;
import java.util.Map;

public class DefaultCustomizationFactory implements CustomizationFactory {
    public static String PHOTOVIEWER = "PhotoViewer";
    public static String INAPPBROWSER = "InAppBrowser";
    public static String TOPTOOLBAR = "TopToolbar";
    public static String BGCOLOR = "BackgroundColor";
    public static String BOTTOMTOOLBAR = "BottomToolBar";
    public static String CAPTIONCOLOR = "CaptionView";
    public static String STYLE = "Style";
    @Override
    public PhotoViewerCustomizer getPhotoViewerInstance(Activity activity,
        Map<?, ?> context, List<AlbumItem> albums, PhotoViewerActionUtils photoViewerActionUtils) {
        // The albums list is accepted but not passed on. The gallery view gets only the activity,
        // the context map and the action utilities.
        PhotoViewerCustomizer customView = new DefaultGalleryView(activity, context, photoViewerActionUtils);
        return customView;
    }

    @Override
    public InAppBrowserCustomizer getInAppBrowserCustomizer(
            Activity activity, String url, InAppBrowserActionUtils inAppBrowserActionUtils) {
        return new DefaultInAppBrowserView(activity, url, inAppBrowserActionUtils);
    }
}
