package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.FavTaggedJsonManager;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: favourites, their page and their tags. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	private WebView page() {
		return run.activity().mPagerFragment.getMainWebView();
	}

	/** The page goes to an appsurl command; returns the callback that the app runs in it. */
	private String call(String command, String callback) {
		WebView webView = page();
		AppRun.go(webView, command);
		return AppRun.script(webView, callback);
	}

	/** The page follows a link to a page of the app, which is then shown. */
	private void open(String url) {
		WebView before = page();
		AppRun.go(before, url);
		AppRun.waitFor(() -> page() != before);
		AppRun.pageFinished(page());
	}

	@Test
	public void aReaderAddsAFavouriteTagsItSeesItListedAndRemovesIt() throws Exception {
		run.launch();
		String list = "/app/favorites/123/" + GarlalixCruzActivity.uniqueId + ".json";
		// an article of the home page added: the server gets it, the page hears back
		assertEquals("javascript:oTmpl.favorite({\"item_id\":\"502\",\"result\":true});",
				call("http://appsurl/addFav?item_id=502&callback=oTmpl.favorite", "oTmpl.favorite"));
		assertTrue(run.server.awaitRequest("POST", list, 20000).body.contains("\"item_title\":\"Tram line extended to the harbour\""));
		assertTrue(call("http://appsurl/isFav?item_id=502&callback=oTmpl.isFav", "oTmpl.isFav").contains("\"result\":true"));

		// tagged, the tag renamed, its items (each change is written to the tags file, which the next one reads)
		FavTaggedJsonManager tags = FavTaggedJsonManager.getInstance(run.activity());
		call("http://appsurl/fav/addTag?item_id=502&tag=Trips&callback=tagged", "tagged");
		assertTrue(AppRun.waitFor(() -> "{\"Trips\":[\"502\"]}".equals(tags.getFileData())));
		call("http://appsurl/fav/renameTag?tag=Trips&name=Harbour&callback=renamed", "renamed");
		assertTrue(AppRun.waitFor(() -> "{\"Harbour\":[\"502\"]}".equals(tags.getFileData())));
		assertTrue(call("http://appsurl/fav/getItems?tag=Harbour&callback=items", "items")
				.startsWith("javascript:oTmpl[\"items\"]([{\"item_id\":\"502\""));

		// the page of the tag's items, which the server's search gives
		open(ContentServer.APP_URL + "articles/123/0/Harbour?items=[\"502\"]");
		assertTrue(run.homeHtml().contains("oIP.json = [{\"item_id\":\"502\""));
		assertTrue(run.server.requests("/es/123/_search").get(0).param("data").contains("502"));

		// the favourites page, and the favourite removed from it
		open(ContentServer.APP_URL + "templates/123/favorites");
		assertTrue(run.homeHtml().contains("<h1>Favourites</h1>"));
		assertTrue(run.homeHtml().contains("oIP.json = [{\"item_id\":\"502\""));
		assertTrue(call("http://appsurl/delFav?item_id=502&callback=oTmpl.removed", "oTmpl.removed").contains("\"result\":true"));
		assertEquals("item_id=502", run.server.awaitRequest("DELETE", list, 20000).query);

		// offline, nothing is added and the reader is told
		ConnectivityManager connectivity = (ConnectivityManager) run.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		run.server.clearRequests();
		ShadowAlertDialog.reset();
		AppRun.go(page(), "http://appsurl/addFav?item_id=502&callback=oTmpl.favorite");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(run.activity().getString(R.string.article_to_fav_offline_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(run.server.requests(list).isEmpty());
	}
}
