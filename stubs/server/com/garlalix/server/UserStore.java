// Stand-in for the Garlalix content server: what users and devices store on it. Favourites, books,
// custom content, reviews with their replies, notifications sent, push registrations and short
// links, kept in memory from the requests the server receives.
package com.garlalix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserStore {

	private int mLastId = 1000;
	private final Map<String, JsonArray> mFavorites = new HashMap<String, JsonArray>();
	private final Map<String, Map<String, JsonObject>> mBooks = new HashMap<String, Map<String, JsonObject>>();
	private final Map<String, Map<String, JsonObject>> mCustomContent = new HashMap<String, Map<String, JsonObject>>();
	private final Map<String, Map<String, JsonObject>> mReviews = new HashMap<String, Map<String, JsonObject>>();
	private final Map<String, JsonArray> mNotifications = new HashMap<String, JsonArray>();
	final Map<String, Map<String, String>> registrations = new LinkedHashMap<String, Map<String, String>>();
	final Map<String, String> shortLinks = new LinkedHashMap<String, String>();

	private String nextId() {
		return String.valueOf(++mLastId);
	}

	private static <T> Map<String, T> of(Map<String, Map<String, T>> maps, String key) {
		Map<String, T> map = maps.get(key);
		if (map == null) {
			map = new LinkedHashMap<String, T>();
			maps.put(key, map);
		}
		return map;
	}

	private static String string(JsonObject object, String key) {
		JsonElement value = object.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	// ---------------------------------------------------------------- short links

	/** The short link of a long url, the same one each time it is asked. */
	String shorten(String longUrl) {
		for (Map.Entry<String, String> entry : shortLinks.entrySet()) {
			if (entry.getValue().equals(longUrl)) {
				return entry.getKey();
			}
		}
		String code = "g" + Integer.toString(++mLastId, 36);
		shortLinks.put(code, longUrl);
		return code;
	}

	static String shortUrl(String code) {
		return ContentServer.ROOT + "s/" + code;
	}

	// ---------------------------------------------------------------- favourites

	JsonArray favorites(String netId, String deviceId) {
		String key = netId + "/" + deviceId;
		JsonArray list = mFavorites.get(key);
		if (list == null) {
			list = new JsonArray();
			mFavorites.put(key, list);
		}
		return list;
	}

	/** Adds articles, given whole or by their item_id alone, that the list does not hold yet. */
	JsonArray addFavorites(SampleContent.App app, String deviceId, List<JsonObject> items) {
		JsonArray list = favorites(app.netId, deviceId);
		for (JsonObject item : items) {
			String itemId = string(item, "item_id");
			if (itemId == null || indexOf(list, itemId) >= 0) {
				continue;
			}
			JsonObject article = item.has("item_title") ? item : app.findArticle(itemId);
			if (article != null) {
				list.add(article);
			}
		}
		return list;
	}

	JsonArray removeFavorite(String netId, String deviceId, String itemId) {
		JsonArray list = favorites(netId, deviceId);
		int index = indexOf(list, itemId);
		if (index >= 0) {
			list.remove(index);
		}
		return list;
	}

	private static int indexOf(JsonArray list, String itemId) {
		for (int i = 0; i < list.size(); i++) {
			if (itemId.equals(string(list.get(i).getAsJsonObject(), "item_id"))) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- books

	JsonArray books(String netId, String userId) {
		JsonArray result = new JsonArray();
		for (JsonObject book : of(mBooks, netId + "/" + userId).values()) {
			result.add(book);
		}
		return result;
	}

	JsonObject book(String netId, String userId, String name) {
		JsonObject book = of(mBooks, netId + "/" + userId).get(name);
		return book != null ? book : failure("No book " + name);
	}

	/** Creates the book or replaces its content: the body is the articles, or {extended_attributes, content}. */
	JsonObject saveBook(String netId, String userId, String name, JsonElement body, String deviceId, String ownBy) {
		Map<String, JsonObject> books = of(mBooks, netId + "/" + userId);
		JsonObject book = books.get(name);
		if (book == null) {
			book = new JsonObject();
			book.addProperty("book_name", name);
			book.addProperty("bookid", nextId());
			// the articles template that shows a book
			book.addProperty("articles_tmpl", "book.html");
			book.addProperty("bitlyId", shorten(ContentServer.APP_URL + "books/" + netId + "/" + userId + "/" + name));
			books.put(name, book);
		}
		if (body != null && body.isJsonObject()) {
			JsonObject object = body.getAsJsonObject();
			if (object.has("extended_attributes")) {
				book.add("extended_attributes", object.get("extended_attributes"));
			}
			book.add("book_content", object.has("content") ? object.get("content") : new JsonArray());
		} else {
			book.add("book_content", body != null && body.isJsonArray() ? body : new JsonArray());
		}
		book.addProperty("owner_id", userId);
		book.addProperty("ownBy", ownBy);
		book.addProperty("last_modified_device_id", deviceId);
		return succeeded(book);
	}

	/** Renames the book: the body is {name, content}. */
	JsonObject renameBook(String netId, String userId, String name, JsonObject body, String deviceId) {
		Map<String, JsonObject> books = of(mBooks, netId + "/" + userId);
		JsonObject book = books.remove(name);
		if (book == null) {
			return failure("No book " + name);
		}
		String newName = body.get("name").getAsString();
		book.addProperty("book_name", newName);
		if (body.has("content")) {
			book.add("book_content", body.get("content"));
		}
		book.addProperty("bitlyId", shorten(ContentServer.APP_URL + "books/" + netId + "/" + userId + "/" + newName));
		book.addProperty("last_modified_device_id", deviceId);
		books.put(newName, book);
		return succeeded(book);
	}

	JsonObject deleteBook(String netId, String userId, String name) {
		JsonObject book = of(mBooks, netId + "/" + userId).remove(name);
		if (book == null) {
			return failure("No book " + name);
		}
		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		result.add("bookid", book.get("bookid"));
		return result;
	}

	// ---------------------------------------------------------------- custom content

	/**
	 * Creates custom content for the entity of that id, or updates the content whose bitlyId it
	 * is. The body is the template's JSON (or {extended_attributes, customize_content}) with
	 * action, ownBy and modDevid.
	 */
	JsonObject saveCustomContent(SampleContent.App app, String id, JsonObject body) {
		Map<String, JsonObject> contents = of(mCustomContent, app.netId);
		JsonObject fields = body.has("customize_content") ? body.getAsJsonObject("customize_content").deepCopy() : body.deepCopy();
		if (body.has("extended_attributes")) {
			fields.add("extended_attributes", body.get("extended_attributes"));
		}
		String deviceId = string(fields, "modDevid");
		String ownBy = string(fields, "ownBy");
		for (String key : new String[] { "action", "modDevid", "ownBy" }) {
			fields.remove(key);
		}
		JsonObject content = contents.get(id);
		if (content == null) {
			content = new JsonObject();
			String bitlyId = "c" + Integer.toString(++mLastId, 36);
			content.addProperty("bitlyId", bitlyId);
			content.addProperty("id", nextId());
			content.addProperty("entity_id", id);
			content.addProperty("entity_type", "article");
			JsonObject article = app.findArticle(id);
			if (article != null) {
				content.add("parent_id", article.get("category_id"));
				// the article page with the content, on its own (no swipe to the other articles)
				shortLinks.put(bitlyId, ContentServer.APP_URL + article.get("article_url").getAsString() + "?customContentId=" + bitlyId
						+ "&disableSwipe=true");
			}
			String owner = string(fields, "owner_id");
			content.addProperty("owner_id", empty(owner) ? deviceId : owner);
			content.addProperty("ownBy", ownBy);
			contents.put(bitlyId, content);
		}
		for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
			if (!field.getKey().equals("bitlyId") && !field.getKey().equals("id")) {
				content.add(field.getKey(), field.getValue());
			}
		}
		content.addProperty("last_modified_device_id", deviceId);
		return data(content);
	}

	/** Deletes the content of that bitlyId if the owner asks. */
	JsonObject deleteCustomContent(String netId, String bitlyId, String ownerId) {
		Map<String, JsonObject> contents = of(mCustomContent, netId);
		JsonObject content = contents.get(bitlyId);
		if (content == null) {
			return failure("No custom content " + bitlyId);
		}
		if (ownerId == null || !ownerId.equals(string(content, "owner_id"))) {
			return failure("Only its owner deletes custom content");
		}
		contents.remove(bitlyId);
		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		return result;
	}

	/** The custom content of the owner (user id, else device id) that the body names. */
	JsonObject customContentOf(String netId, JsonObject body) {
		String owner = string(body, "owner_id");
		if (empty(owner)) {
			owner = string(body, "modDevid");
		}
		JsonArray result = new JsonArray();
		for (JsonObject content : of(mCustomContent, netId).values()) {
			if (owner != null && owner.equals(string(content, "owner_id"))) {
				result.add(content);
			}
		}
		return data(result);
	}

	/** The custom content of an entity (or the one of that bitlyId). */
	JsonObject customContentFor(String netId, String id) {
		JsonArray result = new JsonArray();
		for (JsonObject content : of(mCustomContent, netId).values()) {
			if (id.equals(string(content, "entity_id")) || id.equals(string(content, "bitlyId"))) {
				result.add(content);
			}
		}
		return data(result);
	}

	// ---------------------------------------------------------------- reviews and replies

	private static void copyFields(JsonObject body, JsonObject target) {
		for (Map.Entry<String, JsonElement> field : body.entrySet()) {
			String key = field.getKey();
			if (!key.equals("action") && !key.equals("modDevid") && !key.equals("ownBy") && !key.equals("get_replies")
					&& !key.equals("id") && !key.equals("replies")) {
				target.add(key, field.getValue());
			}
		}
		target.addProperty("last_modified_device_id", string(body, "modDevid"));
		if (!target.has("owner_id") || target.get("owner_id").isJsonNull()) {
			target.addProperty("owner_id", string(body, "modDevid"));
		}
	}

	/** Adds a review of an item, or updates it when reviewId is given; a review with no title, text or rating is refused. */
	JsonObject saveReview(String netId, String itemType, String itemId, String reviewId, JsonObject body) {
		Map<String, JsonObject> reviews = of(mReviews, netId);
		JsonObject review;
		if (empty(string(body, "title")) && empty(string(body, "description")) && empty(string(body, "rating"))) {
			return failure("Empty review");
		}
		if (reviewId == null) {
			review = new JsonObject();
			review.addProperty("id", nextId());
			review.addProperty("entity_type", itemType);
			review.addProperty("entity_id", itemId);
			review.add("replies", new JsonArray());
			reviews.put(review.get("id").getAsString(), review);
		} else {
			review = reviews.get(reviewId);
			if (review == null) {
				return failure("No review " + reviewId);
			}
		}
		copyFields(body, review);
		return data(review);
	}

	JsonObject reviewsOf(String netId, String itemType, String itemId) {
		JsonArray result = new JsonArray();
		for (JsonObject review : of(mReviews, netId).values()) {
			if ((itemId == null || itemId.equals(string(review, "entity_id")))
					&& (itemType == null || itemType.equals(string(review, "entity_type")))) {
				result.add(review);
			}
		}
		return data(result);
	}

	/** Adds a reply to a review, or updates it when replyId is given. */
	JsonObject saveReply(String netId, String reviewId, String replyId, JsonObject body) {
		JsonObject review = of(mReviews, netId).get(reviewId);
		if (review == null) {
			return failure("No review " + reviewId);
		}
		JsonArray replies = review.getAsJsonArray("replies");
		JsonObject reply = null;
		if (replyId == null) {
			reply = new JsonObject();
			reply.addProperty("id", nextId());
			reply.addProperty("parent_id", reviewId);
			reply.add("entity_id", review.get("entity_id"));
			reply.addProperty("entity_type", "reply");
			replies.add(reply);
		} else {
			for (JsonElement element : replies) {
				if (replyId.equals(string(element.getAsJsonObject(), "id"))) {
					reply = element.getAsJsonObject();
				}
			}
			if (reply == null) {
				return failure("No reply " + replyId);
			}
		}
		copyFields(body, reply);
		return data(reply);
	}

	JsonObject repliesOf(String netId, String reviewId) {
		JsonObject review = of(mReviews, netId).get(reviewId);
		if (review == null) {
			return failure("No review " + reviewId);
		}
		return data(review.getAsJsonArray("replies"));
	}

	// ---------------------------------------------------------------- notifications

	/** A notification sent to the devices of an app; returns its id. */
	String addNotification(String netId, String message, String deeplink) {
		JsonArray sent = mNotifications.get(netId);
		if (sent == null) {
			sent = new JsonArray();
			mNotifications.put(netId, sent);
		}
		JsonObject notification = new JsonObject();
		String id = "n" + nextId();
		notification.addProperty("id", id);
		notification.addProperty("msgId", mLastId);
		JsonObject aps = new JsonObject();
		aps.addProperty("alert", message);
		notification.add("aps", aps);
		if (deeplink != null) {
			JsonObject params = new JsonObject();
			params.addProperty("deeplink", deeplink);
			notification.addProperty("params", params.toString());
		}
		sent.add(notification);
		return id;
	}

	/** The notifications of an app, the newest first. */
	JsonArray notifications(SampleContent.App app) {
		List<JsonElement> all = new ArrayList<JsonElement>();
		for (JsonElement element : app.notifications) {
			all.add(element);
		}
		JsonArray sent = mNotifications.get(app.netId);
		if (sent != null) {
			for (JsonElement element : sent) {
				all.add(element);
			}
		}
		JsonArray result = new JsonArray();
		for (int i = all.size() - 1; i >= 0; i--) {
			result.add(all.get(i));
		}
		return result;
	}

	// ---------------------------------------------------------------- answers

	private static JsonObject succeeded(JsonObject object) {
		JsonObject result = object.deepCopy();
		result.addProperty("success", true);
		return result;
	}

	static JsonObject data(JsonElement data) {
		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		if (data.isJsonArray()) {
			result.add("data", data);
		} else {
			JsonArray array = new JsonArray();
			array.add(data);
			result.add("data", array);
		}
		return result;
	}

	static JsonObject failure(String reason) {
		JsonObject result = new JsonObject();
		result.addProperty("success", false);
		result.addProperty("reason", reason);
		return result;
	}
}
