package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.FavTaggedJsonManager;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourites, their page and their tags. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void aReaderAddsAFavouriteTagsItSeesItListedAndRemovesIt() throws Exception {
		run.launch();
		// This is the server path of this device's favourites list, keyed by its unique id.
		String list = "/app/favorites/123/" + GarlalixCruzActivity.uniqueId + ".json";
		// an article of the home page added: the server gets it, the page hears back
		assertEquals("javascript:oTmpl.favorite({\"item_id\":\"502\",\"result\":true});",
				run.call("http://appsurl/addFav?item_id=502&callback=oTmpl.favorite", "oTmpl.favorite"));
		// The app posts the whole item, not just its id, so the body carries the article's title.
		assertTrue(run.server.awaitRequest("POST", list, 20000).body.contains("\"item_title\":\"Tram line extended to the harbour\""));
		assertTrue(run.call("http://appsurl/isFav?item_id=502&callback=oTmpl.isFav", "oTmpl.isFav").contains("\"result\":true"));

		// tagged, the tag renamed, its items (each change is written to the tags file, which the next one reads)
		FavTaggedJsonManager tags = FavTaggedJsonManager.getInstance(run.activity());
		run.call("http://appsurl/fav/addTag?item_id=502&tag=Trips&callback=tagged", "tagged");
		assertTrue(AppRun.waitFor(() -> "{\"Trips\":[\"502\"]}".equals(tags.getFileData())));
		run.call("http://appsurl/fav/renameTag?tag=Trips&name=Harbour&callback=renamed", "renamed");
		assertTrue(AppRun.waitFor(() -> "{\"Harbour\":[\"502\"]}".equals(tags.getFileData())));
		// A callback given without the oTmpl. prefix is called as oTmpl["name"].
		assertTrue(run.call("http://appsurl/fav/getItems?tag=Harbour&callback=items", "items")
				.startsWith("javascript:oTmpl[\"items\"]([{\"item_id\":\"502\""));

		// the page of the tag's items, which the server's search gives
		run.follow(ContentServer.APP_URL + "articles/123/0/Harbour?items=[\"502\"]");
		assertTrue(run.homeHtml().contains("oIP.json = [{\"item_id\":\"502\""));
		// The tag's page is built from a search whose data parameter holds the tag's item ids.
		assertTrue(run.server.requests("/es/123/_search").get(0).param("data").contains("502"));

		// the favourites page, and the favourite removed from it
		run.follow(ContentServer.APP_URL + "templates/123/favorites");
		assertTrue(run.homeHtml().contains("<h1>Favourites</h1>"));
		assertTrue(run.homeHtml().contains("oIP.json = [{\"item_id\":\"502\""));
		assertTrue(run.call("http://appsurl/delFav?item_id=502&callback=oTmpl.removed", "oTmpl.removed").contains("\"result\":true"));
		// The removal sends the item id in the query of a DELETE request.
		assertEquals("item_id=502", run.server.awaitRequest("DELETE", list, 20000).query);

		// offline, nothing is added and the reader is told
		ConnectivityManager connectivity = (ConnectivityManager) run.activity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app treats the device as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Clearing the request log lets the final check show that nothing was sent once offline.
		run.server.clearRequests();
		// After the reset, the latest alert can only be the one this request caused.
		ShadowAlertDialog.reset();
		AppRun.go(run.page(), "http://appsurl/addFav?item_id=502&callback=oTmpl.favorite");
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(run.activity().getString(R.string.article_to_fav_offline_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(run.server.requests(list).isEmpty());
	}
}
