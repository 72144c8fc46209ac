package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.server.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image viewer of an album, its gallery and captions, and an image saved from a page. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

	private static final String RES = ContentServer.RES_URL + "123/";

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The picture of the album's pager whose caption page holds the text, or null. */
	private static View picture(AlbumsActivity albums, String caption) {
		// Only the pages the pager has created are children; the result is null until a caption
		// has loaded.
		for (int i = 0; i < albums.getViewPager().getChildCount(); i++) {
			View child = albums.getViewPager().getChildAt(i);
			WebView captionView = child.findViewById(R.id.desc_slider_text);
			// A caption view with nothing loaded yet returns null, so that is checked before
			// contains.
			if (shadowOf(captionView).getLastLoadDataWithBaseURL() != null && shadowOf(captionView).getLastLoadDataWithBaseURL().data.contains(caption)) {
				return child;
			}
		}
		return null;
	}

	@Test
	public void imageViewerShowsTheAlbumWithItsCaptionsAndAPageSavesAnImage() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();

		// the album of article 901 (Media), its images joined by "##" as a page lists them
		AppRun.go(page, "http://appsurl/imageviewer?title=Harbour&captionHtmlUrl=" + RES + "album/caption.html"
				+ "&captions=Fishing boats,The lighthouse,Gulls&list=" + RES + "images/album1.png##" + RES + "images/album2.png##"
				+ RES + "images/album3.png");
		// The gallery is built from the Intent the launcher started, as the system would start it.
		AlbumsActivity albums = Robolectric.buildActivity(AlbumsActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		// The image loads in the background and reports on the main looper, so its drawable is
		// awaited too.
		AppRun.waitFor(() -> picture(albums, "Fishing boats") != null
				&& ((ImageView) picture(albums, "Fishing boats").findViewById(R.id.imageView_photo)).getDrawable() != null);

		// Three "##"-joined images give three pages.
		assertEquals(3, albums.getViewPager().getAdapter().getCount());
		View first = picture(albums, "Fishing boats");
		assertNotNull(((ImageView) first.findViewById(R.id.imageView_photo)).getDrawable());
		assertEquals(View.GONE, first.findViewById(R.id.progress_bar).getVisibility());
		// the caption is the server's caption page (asked with a POST), the caption in place of {{@1}}
		assertEquals("POST", run.server.requests("/res/123/album/caption.html").get(0).method);
		assertTrue(shadowOf((WebView) first.findViewById(R.id.desc_slider_text)).getLastLoadDataWithBaseURL().data
				.contains("<div class=\"caption\">Fishing boats</div>"));
		// The count is 1-based.
		assertEquals("1 of 3", ((TextView) albums.getGalleryCustomView().getTopToolbar()
				.findViewById(R.id.www_gallery_image_count)).getText().toString());
		// Exactly one request: album1 was not fetched twice.
		assertEquals(1, run.server.requests("/res/123/images/album1.png").size());

		// the gallery's Done: the viewer closes and the page is told it shows again
		albums.getGalleryCustomView().getTopToolbar().findViewById(R.id.www_gallery_back_btn).performClick();
		assertTrue(albums.isFinishing());
		// Closing the viewer loads this callback into the page.
		assertEquals(launcher.getString(R.string.js_cache_clean_callback), shadowOf(page).getLastLoadedUrl());

		// a page saves an image of the album into the device's pictures
		AppRun.go(page, "http://appsurl/saveImage?url=" + RES + "images/album2.png&albumName=Harbour&callback=oTmpl.saved");
		// String.valueOf turns a null url into "null", so the check cannot throw before anything
		// is loaded.
		AppRun.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:oTmpl.saved("));
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("\"status\":true"));
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Harbour").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), saved[0].getName().startsWith("IMG_") && saved[0].getName().endsWith(".png"));
		assertTrue(saved[0].length() > 0);

		// an image the server does not have: the page hears that it could not be saved
		AppRun.go(page, "http://appsurl/saveImage?url=" + RES + "images/missing.png&albumName=Harbour&callback=oTmpl.saved");
		// Waits on "missing.png" so that the earlier success callback cannot end the wait.
		AppRun.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).contains("missing.png"));
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("\"status\":false"));
		// Still one file: the failed save wrote nothing.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Harbour").listFiles().length);
	}
}
