package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garlalix.defaultapp.manager.FeedbackManager.FeedbackManager;
import com.garlalix.server.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reviews and replies; and the polling of reviews, books and custom content. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	/** The page goes to an appsurl command; returns the callback that the app runs in it. */
	private String call(String command, String callback) {
		// The second argument is the script prefix to wait for, so the call returns only after
		// "oTmpl.<callback>(" has run.
		return run.call("http://appsurl/feedback/" + command + "&callback=" + callback, "oTmpl." + callback + "(");
	}

	/** A command whose data the app asks the page's data provider for: the page hands it over through the bridge. */
	private String write(String command, String review, String callback) {
		// The steps follow the app's order: the command, then the app's call to the page's data
		// provider, then the data handed over through the bridge, then the callback.
		AppRun.go(run.page(), "http://appsurl/feedback/" + command + "&dataProvider=review&callback=" + callback);
		AppRun.script(run.page(), "oTmpl.review()");
		AppRun.bridge(run.page()).setReviewData(review);
		return AppRun.script(run.page(), "oTmpl." + callback + "(");
	}

	@Test
	public void aReaderReviewsAnArticleRepliesAndSeesTheReviewsButAnEmptyReviewIsRefused() throws Exception {
		run.launch();
		// no review yet: the page asking for all the reviews hears that there are none
		assertEquals("javascript:oTmpl.all({\"data\":[],\"success\":true})", call("getReviews?refresh=false", "all"));
		String reviewed = write("addReview?itemId=501&itemType=article", "{\"title\":\"Nice\",\"description\":\"A good read\",\"rating\":\"4\"}", "reviewed");
		assertTrue(reviewed, reviewed.contains("\"success\":true"));
		// This takes the new review's id from the callback, e.g. "id":"abc" gives abc. If the
		// callback has no id, the whole text is left unchanged.
		String reviewId = reviewed.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		// Passing the same reviewId updates that review instead of adding a new one.
		assertTrue(write("addReview?itemId=501&itemType=article&reviewId=" + reviewId, "{\"rating\":\"5\"}", "rated")
				.contains("\"rating\":\"5\""));
		assertTrue(write("addReply?reviewId=" + reviewId, "{\"description\":\"Thanks\"}", "replied").contains("\"success\":true"));
		assertEquals(1, run.server.requests("/app/replies/123/" + reviewId).size());

		// what the device keeps
		String reviews = call("getReviews?itemId=501", "reviews");
		assertTrue(reviews, reviews.contains("\"description\":\"A good read\"") && reviews.contains("\"rating\":\"5\""));
		assertTrue(call("getReplies?reviewId=" + reviewId, "replies").contains("\"description\":\"Thanks\""));

		// an empty review: the server refuses it, the page hears so, the device keeps none
		assertTrue(write("addReview?itemId=502&itemType=article", "{}", "refused").contains("\"success\":false"));
		assertEquals("javascript:oTmpl.none({\"data\":[],\"success\":true})", call("getReviews?itemId=502", "none"));
	}

	@Test
	public void theUserSettingsIntervalsPollReviewsBooksAndCustomContent() throws Exception {
		// Every interval is set to 1 so that each poll comes around within the 20000 ms waits
		// below.
		run.server.setSetting("123", "polling", "{\"intervals\": {\"review\": \"1\", \"book\": \"1\", \"customContent\": \"1\"}}");
		run.launch();
		// The launch's own requests are cleared, so the requests awaited below come from the
		// polls.
		run.server.clearRequests();
		// another reader reviews an article; the next poll brings the review to this device
		assertEquals(200, AppRun.post(ContentServer.APP_URL + "reviews/123/article/502",
				"{\"action\":\"post\",\"description\":\"Worth it\",\"modDevid\":\"OTHER\"}"));
		assertNotNull(run.server.awaitRequest("POST", "/app/reviews/123/all", 20000));
		assertNotNull(run.server.awaitRequest("GET", "/app/books/123/" + GarlalixCruzActivity.uniqueId + "/", 20000));
		assertNotNull(run.server.awaitRequest("POST", "/app/customcontent/123/all", 20000));
		FeedbackManager feedback = FeedbackManager.getInstance(run.activity());
		// Polled reviews are stored under the id of their item.
		assertTrue(AppRun.waitFor(() -> feedback.getData().has("502")));
		assertTrue(call("getReviews?itemId=502", "polled").contains("\"description\":\"Worth it\""));
	}
}
