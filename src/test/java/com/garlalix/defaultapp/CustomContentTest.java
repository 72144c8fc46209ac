package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Custom content. */
@RunWith(RobolectricTestRunner.class)
public class CustomContentTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The page goes to an appsurl command; returns the callback that the app runs in it. */
	private String call(String command, String callback) {
		// Always "&": every command given here already has a query.
		return run.call("http://appsurl/customContent/" + command + "&callback=" + callback, "[\"" + callback + "\"]");
	}

	/** The app asks the page's data provider for the content, which the page hands over through the bridge. */
	private String give(String provider, String data, String callback) {
		// The app first calls the page's provider function by name.
		AppRun.script(run.page(), "oTmpl[\"" + provider + "\"]()");
		// The page answers through the bridge, as its script would.
		AppRun.bridge(run.page()).setCustomContentData(data);
		return AppRun.script(run.page(), "[\"" + callback + "\"]");
	}

	@Test
	public void aReaderWritesCustomContentOfAnArticleOpensUpdatesAndDeletesIt() throws Exception {
		run.launch();
		String uid = GarlalixCruzActivity.uniqueId;
		WebView home = run.page();
		// go rather than call: the callback comes only after the data is given.
		AppRun.go(home, "http://appsurl/customContent/create?entityId=501&dataProvider=slides&callback=created");
		String created = give("slides", "{\"name\":\"My slides\"}", "created");
		assertTrue(created, created.contains("\"success\":true") && created.contains("\"name\":\"My slides\""));
		// Takes the bitlyId out of the callback; without one the string is unchanged and the next
		// assert fails.
		String bitlyId = created.replaceAll(".*\"bitlyId\":\"([^\"]+)\".*", "$1");
		assertTrue(call("list?entityId=501", "list").contains("\"bitlyId\":\"" + bitlyId + "\""));

		// its link (the short link's long url): the article page with the custom content
		String html = run.follow(run.server.longUrl(bitlyId));
		assertTrue(html, html.contains("oIP.customContent = {") && html.contains("\"name\":\"My slides\""));

		// updated, then deleted by its owner
		AppRun.go(run.page(), "http://appsurl/customContent/update?bitlyId=" + bitlyId + "&dataProvider=edit&callback=updated");
		assertTrue(give("edit", "{\"name\":\"Our slides\"}", "updated").contains("\"name\":\"Our slides\""));
		assertEquals("javascript:oTmpl[\"deleted\"]({\"tag\":\"" + bitlyId + "\",\"success\":true})",
				call("delete?bitlyId=" + bitlyId, "deleted"));
		// The owner is sent as owner_id in the query.
		assertEquals("owner_id=" + uid, run.server.awaitRequest("DELETE", "/app/customcontent/123/item/" + bitlyId, 20000).query);
		// deleted again: the page hears that it could not be
		assertEquals("javascript:oTmpl[\"deletedAgain\"]({\"success\":false})",
				call("delete?bitlyId=" + bitlyId, "deletedAgain"));

		// its link followed again: the content is no more, and the reader is told
		ShadowAlertDialog.reset();
		// go rather than follow: no new page is expected, only the alert.
		AppRun.go(run.page(), ContentServer.APP_URL + "article/123/5/502?customContentId=" + bitlyId + "&disableSwipe=true");
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(run.activity().getString(R.string.content_not_found_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// an article without custom content opens as before
		String article = run.follow(ContentServer.APP_URL + "article/123/5/502");
		// The article's JSON starts with the item itself.
		assertTrue(article, article.contains("oIP.json = [{\"item_id\":\"502\""));
	}
}
