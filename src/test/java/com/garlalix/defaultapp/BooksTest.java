package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlalix.server.ContentServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Books. */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The page goes to an appsurl command; returns the callback that the app runs in it. */
	private String call(String command, String callback) {
		// The callback joins with "&" when the command already has a query, otherwise with "?".
		return run.call("http://appsurl/books/" + command + (command.contains("?") ? "&" : "?") + "callback=" + callback,
				"[\"" + callback + "\"]");
	}

	/** The body of the last request to that path: what the app sent. */
	private String lastBody(String path) {
		List<ContentServer.Request> requests = run.server.requests(path);
		// The last request; with none, the index is -1 and get fails.
		return requests.get(requests.size() - 1).body;
	}

	@Test
	public void aReaderMakesABookOpensItReordersRenamesAndDeletesIt() throws Exception {
		run.launch();
		// Books are kept per device under this path.
		String book = "/app/books/123/" + GarlalixCruzActivity.uniqueId + "/";
		// two articles of the home page make a book; the name given again adds to that book, no second one
		assertEquals("javascript:oTmpl[\"made\"]({\"tag\":\"Trips\",\"result\":true})", call("addItem?name=Trips&items=501,502", "made"));
		assertEquals("javascript:oTmpl[\"added\"]({\"tag\":\"Trips\",\"result\":true})", call("addItem?name=Trips&items=503", "added"));
		assertEquals("javascript:oTmpl[\"names\"]([\"Trips\"])", call("getBookNames", "names"));
		// One request per addItem, both to the same book.
		assertEquals(2, run.server.requests(book + "Trips").size());

		// the book's page
		run.follow(ContentServer.APP_URL + "books/123/" + GarlalixCruzActivity.uniqueId + "/Trips");
		String html = run.homeHtml();
		assertTrue(html, html.contains("<h1 id=\"name\"></h1>"));
		// (?s) lets "." cross newlines; the later-added 503 comes first, then 501 and 502.
		assertTrue(html, html.matches("(?s).*\"book_name\":\"Trips\".*\"item_id\":\"503\".*\"item_id\":\"501\".*\"item_id\":\"502\".*"));

		// reordered, then two items removed in a row, renamed: each change starts from the one before it
		call("changeOrder?name=Trips&items=502,503,501", "ordered");
		call("removeItems?name=Trips&items=503", "removed");
		String sent = lastBody(book + "Trips");
		// The removal starts from the reordered list: 502 before 501, and 503 gone.
		assertTrue(sent, sent.matches("(?s).*\"item_id\":\"502\".*\"item_id\":\"501\".*") && !sent.contains("\"503\""));
		call("removeItems?name=Trips&items=502", "removedAgain");
		sent = lastBody(book + "Trips");
		// The second removal starts from the first removal's result.
		assertTrue(sent, sent.contains("\"item_id\":\"501\"") && !sent.contains("\"502\"") && !sent.contains("\"503\""));
		assertTrue(call("rename?name=Trips&newName=Harbour", "renamed").contains("\"result\":true"));
		// The rename is posted to the old name's path, with the new name in the body.
		assertTrue(run.server.awaitRequest("POST", book + "Trips/rename", 20000).body.contains("\"name\":\"Harbour\""));
		String items = call("getItems?name=Harbour", "items");
		assertTrue(items, items.matches("(?s).*\"book_name\":\"Harbour\".*\"item_id\":\"501\".*"));
		assertTrue(items, !items.contains("\"item_id\":\"502\"") && !items.contains("\"item_id\":\"503\""));

		// deleted
		call("delete?name=Harbour", "deleted");
		assertEquals("DELETE", run.server.awaitRequest("DELETE", book + "Harbour", 20000).method);
		// After the delete there are no books.
		assertEquals("javascript:oTmpl[\"list\"]([])", call("getBooks", "list"));

		// the link of a book that another reader shares: its page comes from the server
		AppRun.post(ContentServer.APP_URL + "books/123/OTHER/Walks?modDevid=OTHER&ownBy=0", "[{\"item_id\":\"601\"}]");
		run.follow(ContentServer.APP_URL + "books/123/OTHER/Walks");
		// get(1): the request at index 0 is the POST above.
		assertEquals("text/json", run.server.requests("/app/books/123/OTHER/Walks").get(1).header("Accept"));
		assertTrue(run.homeHtml().contains("\"book_name\":\"Walks\""));
	}
}
