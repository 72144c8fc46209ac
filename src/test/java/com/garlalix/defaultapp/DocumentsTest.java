package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.util.Utility;
import com.garlalix.server.ContentServer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A PDF opened from a page; the documents of a category downloaded, listed and removed. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	private static final String RES = ContentServer.RES_URL + "123/";

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The script that the app last handed the page (a callback), or "". */
	private static String script(WebView page) {
		return String.valueOf(shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void aPdfLinkIsDownloadedOnceAndOpened() {
		GarlalixCruzActivity launcher = run.launch();
		WebView page = launcher.mPagerFragment.getMainWebView();

		AppRun.go(page, RES + "docs/guide.pdf");
		AppRun.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		File pdf = new File(viewer.getData().getPath());
		assertEquals("guide.pdf", pdf.getName());
		assertTrue(pdf.length() > 0);

		// asked again through appsurl/pdf: the file on the device opens, nothing is downloaded
		int downloads = run.server.requests("/res/123/docs/guide.pdf").size();
		AppRun.go(page, "http://appsurl/pdf?pdfLink=" + RES + "docs/guide.pdf&name=guide");
		AppRun.waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
		assertEquals(viewer.getData(), shadowOf(launcher).getNextStartedActivity().getData());
		assertEquals(downloads, run.server.requests("/res/123/docs/guide.pdf").size());
	}

	@Test
	public void aMissingPdfOpensNothing() throws InterruptedException {
		GarlalixCruzActivity launcher = run.launch();

		AppRun.go(launcher.mPagerFragment.getMainWebView(), RES + "docs/missing.pdf");
		assertEquals(404, run.server.awaitRequest("GET", "/res/123/docs/missing.pdf", 10000).status());
		// the download's progress dialog goes once the download gave up
		AppRun.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		assertFalse(new File(launcher.getExternalFilesDir(null), "Downloads/pdf/missing.pdf").exists());
	}

	@Test
	public void theDocumentsOfACategoryAreDownloadedListedAndRemoved() {
		// the second start of the app caches its templates, which a category's download waits for
		run.launch();
		run.quit();
		GarlalixCruzActivity launcher = run.launch();
		AppRun.waitFor(() -> PreferencesManager.instance(launcher).isTemplateCached());
		// the Sports page, whose article 603 has the season guide attached
		AppRun.go(launcher.mPagerFragment.getMainWebView(), ContentServer.APP_URL + "articles/123/6");
		AppRun.waitFor(() -> run.homeHtml().contains("\"category_id\":\"6\""));
		WebView page = launcher.mPagerFragment.getMainWebView();
		AppRun.pageFinished(page);

		AppRun.go(page, "http://appsurl/document/download?catId=6&callback=oTmpl.downloaded&failureCallback=oTmpl.failed");
		AppRun.waitFor(() -> script(page).contains("\"6\":{\"downloadStatus\":\"succeeded\""));
		assertTrue(script(page), script(page).startsWith("javascript:oTmpl.downloaded({\"status\":true,\"progress\":100"));
		assertEquals(launcher.getString(R.string.download_complete_html), ShadowToast.getTextOfLatestToast());
		assertEquals(1, run.server.requests("/res/123/docs/season.pdf").size());
		assertTrue(Utility.isCategoryDownloaded(launcher, "6"));

		AppRun.go(page, "http://appsurl/listFileInfo?catId=6&callback=oTmpl.files");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.files("));
		String list = script(page);
		assertTrue(list, list.contains("\"articleId\":\"603\""));
		assertTrue(list, list.contains("\"fileUrl\":\"" + RES + "docs/season.pdf\""));
		String path = list.substring(list.indexOf("\"fileLocalPath\":\"", list.indexOf("\"articleId\":\"603\"")) + 17);
		File season = new File(path.substring(0, path.indexOf('"')));
		assertTrue(season.length() > 0);

		// a document downloaded by its url, and the category's download asked meanwhile: it waits in the queue, then runs
		AppRun.go(page, "http://appsurl/document/download?url=" + RES + "images/album1.png");
		AppRun.go(page, "http://appsurl/document/download?catId=6&callback=oTmpl.downloadedAgain");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.downloadedAgain("));
		assertTrue(script(page), script(page).contains("\"6\":{\"downloadStatus\":\"succeeded\""));
		AppRun.go(page, "http://appsurl/listFileInfo?callback=oTmpl.files");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.files("));
		assertTrue(script(page), script(page).contains("\"downloadStatus\":\"succeeded\",\"fileUrl\":\"" + RES + "images/album1.png\""));

		// a document type that the settings do not allow (pdf and png only) is not downloaded
		AppRun.go(page, "http://appsurl/document/download?url=" + RES + "docs/notes.txt&failureCallback=oTmpl.failed");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.failed("));
		assertTrue(script(page), script(page).contains("\"failureReason\":\"requestedFileIsRestrictedToDownload\""));
		assertTrue(run.server.requests("/res/123/docs/notes.txt").isEmpty());

		// the article's documents removed, then the category kept for offline use
		AppRun.go(page, "http://appsurl/document/archive?catId=6&artId=603&callback=oTmpl.archived");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.archived("));
		assertTrue(script(page), script(page).contains("\"status\":true"));
		assertFalse(season.exists());
		AppRun.go(page, "http://appsurl/listFileInfo?catId=6&callback=oTmpl.files");
		AppRun.waitFor(() -> script(page).startsWith("javascript:oTmpl.files("));
		assertFalse(script(page), script(page).contains("season.pdf"));

		AppRun.go(page, "http://appsurl/delete/6?callback=oTmpl.deleted");
		AppRun.waitFor(() -> script(page).equals("javascript:oTmpl.deleted(true);"));
		assertFalse(Utility.isCategoryDownloaded(launcher, "6"));
		assertFalse(JsonManager.getInstance(launcher).isCategoryExist("6"));

		// the Culture page, whose subcategory Books has no update time of its own: its documents are downloaded
		AppRun.go(page, ContentServer.APP_URL + "articles/123/7");
		AppRun.waitFor(() -> run.homeHtml().contains("\"category_id\":\"7\""));
		WebView culture = launcher.mPagerFragment.getMainWebView();
		AppRun.pageFinished(culture);
		AppRun.go(culture, "http://appsurl/document/download?catId=7&callback=oTmpl.culture");
		AppRun.waitFor(() -> script(culture).startsWith("javascript:oTmpl.culture("));
		assertTrue(script(culture), script(culture).contains("\"7\":{\"downloadStatus\":\"succeeded\""));

		// asked again offline: the download fails, and the category is not left downloading
		ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.go(culture, "http://appsurl/document/download?catId=7&forceRefresh=true&failureCallback=oTmpl.offline");
		AppRun.waitFor(() -> script(culture).startsWith("javascript:oTmpl.offline("));
		assertTrue(script(culture), script(culture).contains("\"failureReason\":\"offline\""));
		AppRun.go(culture, "http://appsurl/document/info?catId=7&callback=oTmpl.info");
		AppRun.waitFor(() -> script(culture).startsWith("javascript:oTmpl.info("));
		assertTrue(script(culture), script(culture).contains("\"7\":{\"downloadStatus\":\"failed\""));
	}
}
