/*
 * Checks search from the page: following a search link makes a single ajax search request, and the
 * page that replaces it embeds the term and only the matching articles. An empty term still
 * renders a page, with an empty result array.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The page follows a search link; returns the merged HTML of the page that replaces it. */
	private String search(String term) {
		return run.follow(ContentServer.APP_URL + "search/123/" + term);
	}

	@Test
	public void aSearchShowsTheArticlesFoundAndAnEmptyTermFindsNothing() {
		run.launch();
		String html = search("harbour");
		// The search must reach the server as exactly one request on the ajax path for that term.
		assertEquals(1, run.server.requests("/app/ajax/search/123/harbour").size());
		assertTrue(html, html.contains("oIP.params = {\"searchterm\":\"harbour\"}"));
		assertTrue(html, html.contains("\"item_title\":\"Tram line extended to the harbour\""));
		assertFalse(html, html.contains("City opens new riverside park"));

		// A second search in the same run; with no term the page is still built, with an empty
		// list.
		html = search("");
		assertTrue(html, html.contains("oIP.json = [];"));
	}
}
