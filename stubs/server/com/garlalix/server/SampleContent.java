// Stand-in for the Garlalix content server: its content. Reads the plain data files of stubs/content
// (on the test classpath under "/content/"): the apps with their settings, timestamp, ads,
// categories, articles and notifications, the templates and the workspace accounts; and holds what
// the server's answers change (the timestamp's dates, added articles, settings set by a test).
package com.garlalix.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SampleContent {

	/** Articles of a category sent when the request names no count. */
	static final int PAGE_SIZE = 5;

	static final String ARTICLES_TEMPLATE = "articles.html";
	static final String ARTICLE_TEMPLATE = "article.html";

	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final LocalDateTime FIRST_DATE = LocalDateTime.of(2024, 1, 1, 0, 0, 0);

	private final Map<String, App> mApps = new HashMap<String, App>();
	private final JsonObject mTemplateIndex;
	private final JsonArray mAccounts;
	private int mChanges;

	SampleContent() {
		mTemplateIndex = JsonParser.parseString(read("templates/templates.json")).getAsJsonObject();
		mAccounts = JsonParser.parseString(read("workspace/accounts.json")).getAsJsonArray();
	}

	// ---------------------------------------------------------------- files

	static boolean exists(String path) {
		return SampleContent.class.getResource("/content/" + path) != null;
	}

	static byte[] bytes(String path) {
		InputStream in = SampleContent.class.getResourceAsStream("/content/" + path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read content/" + path, e);
		}
	}

	static String read(String path) {
		byte[] data = bytes(path);
		if (data == null) {
			throw new IllegalStateException("No content/" + path + " on the classpath");
		}
		return new String(data, StandardCharsets.UTF_8);
	}

	/** A text of the content with the addresses of that app filled in. */
	static String text(String path, String netId) {
		return fill(read(path), netId);
	}

	static String fill(String text, String netId) {
		return text.replace("${appUrl}", ContentServer.APP_URL)
				.replace("${resUrl}", ContentServer.RES_URL + netId + "/")
				.replace("${netId}", netId);
	}

	private String nextDate() {
		mChanges++;
		return FIRST_DATE.plusMinutes(mChanges).format(DATE_FORMAT);
	}

	// ---------------------------------------------------------------- apps

	/** The app of that net id, or null when the content has none. */
	App app(String netId) {
		if (netId == null || !netId.matches("[0-9]+")) {
			return null;
		}
		App app = mApps.get(netId);
		if (app == null && exists("apps/" + netId + "/app.json")) {
			app = new App(netId);
			mApps.put(netId, app);
		}
		return app;
	}

	final class App {
		final String netId;
		final JsonObject info;
		final JsonObject settings;
		final JsonObject ads;
		final JsonObject status;
		final JsonArray categories;
		final JsonArray notifications;
		final Map<String, List<JsonObject>> articles = new LinkedHashMap<String, List<JsonObject>>();
		final Map<String, String> updated = new HashMap<String, String>();
		String home;

		App(String netId) {
			this.netId = netId;
			String dir = "apps/" + netId + "/";
			info = object(dir + "app.json");
			settings = object(dir + "settings.json");
			ads = object(dir + "ads.json");
			status = object(dir + "status.json");
			categories = JsonParser.parseString(text(dir + "categories.json", netId)).getAsJsonArray();
			notifications = JsonParser.parseString(text(dir + "notifications.json", netId)).getAsJsonArray();
			home = info.get("home").getAsString();
			loadArticles(categories, dir);
		}

		private JsonObject object(String path) {
			return JsonParser.parseString(text(path, netId)).getAsJsonObject();
		}

		private void loadArticles(JsonArray cats, String dir) {
			for (JsonElement element : cats) {
				JsonObject cat = element.getAsJsonObject();
				String cid = cat.get("cid").getAsString();
				List<JsonObject> list = new ArrayList<JsonObject>();
				String path = dir + "articles/" + cid + ".json";
				if (exists(path)) {
					for (JsonElement article : JsonParser.parseString(text(path, netId)).getAsJsonArray()) {
						list.add(complete(article.getAsJsonObject(), cat));
					}
				}
				articles.put(cid, list);
				loadArticles(cat.getAsJsonArray("subcats"), dir);
			}
		}

		/** Adds what every article carries: its category, its address and its templates. */
		private JsonObject complete(JsonObject article, JsonObject cat) {
			String cid = cat.get("cid").getAsString();
			article.addProperty("category_id", cid);
			article.addProperty("category_title", cat.get("title").getAsString());
			article.addProperty("article_url", "article/" + netId + "/" + cid + "/" + article.get("item_id").getAsString());
			if (!article.has("articles_tmpl")) {
				article.addProperty("articles_tmpl", ARTICLES_TEMPLATE);
			}
			if (!article.has("article_tmpl")) {
				article.addProperty("article_tmpl", ARTICLE_TEMPLATE);
			}
			if (!article.has("img_det")) {
				article.add("img_det", new JsonArray());
			}
			return article;
		}

		String title() {
			return info.get("network_title").getAsString();
		}

		// ------------------------------------------------------------ categories and articles

		/** The category tree without the articles. */
		JsonArray skeleton() {
			return skeleton(categories);
		}

		private JsonArray skeleton(JsonArray cats) {
			JsonArray result = new JsonArray();
			for (JsonElement element : cats) {
				JsonObject cat = element.getAsJsonObject();
				JsonObject node = new JsonObject();
				node.add("cid", cat.get("cid"));
				node.add("title", cat.get("title"));
				if (cat.has("category_image_url")) {
					node.add("category_image_url", cat.get("category_image_url"));
				}
				node.add("subcats", skeleton(cat.getAsJsonArray("subcats")));
				result.add(node);
			}
			return result;
		}

		JsonObject findCategory(String cid) {
			return findCategory(categories, cid);
		}

		private JsonObject findCategory(JsonArray cats, String cid) {
			for (JsonElement element : cats) {
				JsonObject cat = element.getAsJsonObject();
				if (cat.get("cid").getAsString().equals(cid)) {
					return cat;
				}
				JsonObject found = findCategory(cat.getAsJsonArray("subcats"), cid);
				if (found != null) {
					return found;
				}
			}
			return null;
		}

		/**
		 * A category with the articles from start (count of them) under its id, and its
		 * subcategories; category 0 is the root, whose subcategories are the top categories.
		 */
		JsonObject categoryObject(String cid, int start, int count) {
			JsonObject result = new JsonObject();
			if ("0".equals(cid)) {
				result.addProperty("cid", 0);
				result.addProperty("title", title());
				result.add("0", new JsonArray());
				JsonArray subcats = new JsonArray();
				for (JsonElement cat : categories) {
					subcats.add(categoryObject(cat.getAsJsonObject().get("cid").getAsString(), start, count));
				}
				result.add("subcats", subcats);
				return result;
			}
			JsonObject cat = findCategory(cid);
			result.add("cid", cat.get("cid"));
			result.add("title", cat.get("title"));
			if (cat.has("category_image_url")) {
				result.add("category_image_url", cat.get("category_image_url"));
			}
			result.add(cid, page(cid, start, count));
			JsonArray subcats = new JsonArray();
			for (JsonElement sub : cat.getAsJsonArray("subcats")) {
				subcats.add(categoryObject(sub.getAsJsonObject().get("cid").getAsString(), start, count));
			}
			result.add("subcats", subcats);
			return result;
		}

		/** The top categories with their articles (the "full JSON"). */
		JsonArray allCategories(int start, int count) {
			JsonArray result = new JsonArray();
			for (JsonElement cat : categories) {
				result.add(categoryObject(cat.getAsJsonObject().get("cid").getAsString(), start, count));
			}
			return result;
		}

		/** Copies of the articles from start, count of them, each with the category's total. */
		JsonArray page(String cid, int start, int count) {
			List<JsonObject> list = articles.get(cid);
			JsonArray result = new JsonArray();
			if (list == null) {
				return result;
			}
			for (int i = Math.max(start, 0); i < list.size() && i < start + count; i++) {
				JsonObject article = list.get(i).deepCopy();
				article.addProperty("total_records", list.size());
				result.add(article);
			}
			return result;
		}

		JsonArray allArticles(String cid) {
			return page(cid, 0, Integer.MAX_VALUE);
		}

		JsonObject findArticle(String itemId) {
			for (Map.Entry<String, List<JsonObject>> entry : articles.entrySet()) {
				for (JsonObject article : entry.getValue()) {
					if (article.get("item_id").getAsString().equals(itemId)) {
						JsonObject copy = article.deepCopy();
						copy.addProperty("total_records", entry.getValue().size());
						return copy;
					}
				}
			}
			return null;
		}

		/** The articles whose title holds the term, in any case. */
		JsonArray search(String term) {
			JsonArray result = new JsonArray();
			String lower = term.toLowerCase(Locale.ROOT);
			for (String cid : articles.keySet()) {
				for (JsonElement element : allArticles(cid)) {
					if (element.getAsJsonObject().get("item_title").getAsString().toLowerCase(Locale.ROOT).contains(lower)) {
						result.add(element);
					}
				}
			}
			return result;
		}

		/** Adds an article at the head of a category and marks the category changed; returns its id. */
		String addArticle(String cid, String title) {
			JsonObject cat = findCategory(cid);
			int max = 0;
			for (List<JsonObject> list : articles.values()) {
				for (JsonObject article : list) {
					max = Math.max(max, Integer.parseInt(article.get("item_id").getAsString()));
				}
			}
			String itemId = String.valueOf(max + 1);
			JsonObject article = new JsonObject();
			article.addProperty("item_id", itemId);
			article.addProperty("item_title", title);
			article.addProperty("item_pubDate", nextDate());
			article.addProperty("item_description", "<p>" + title + "</p>");
			articles.get(cid).add(0, complete(article, cat));
			touch(5, rootOf(cid));
			return itemId;
		}

		/** The top category that holds that category. */
		String rootOf(String cid) {
			for (JsonElement element : categories) {
				String top = element.getAsJsonObject().get("cid").getAsString();
				if (top.equals(cid) || findCategory(element.getAsJsonObject().getAsJsonArray("subcats"), cid) != null) {
					return top;
				}
			}
			return cid;
		}

		// ------------------------------------------------------------ timestamp

		void touch(int tab, String categoryId) {
			updated.put(tab + "/" + categoryId, nextDate());
		}

		private String updatedDate(int tab, String categoryId) {
			String date = updated.get(tab + "/" + categoryId);
			return date != null ? date : FIRST_DATE.format(DATE_FORMAT);
		}

		/**
		 * The cache status: the entries of status.json and one tab 5 entry per top category,
		 * each with its update date, the home page and the app's version info.
		 */
		JsonObject timestamp() {
			JsonObject result = status.deepCopy();
			JsonArray cache = result.getAsJsonArray("cache");
			for (JsonElement element : cache) {
				JsonObject entry = element.getAsJsonObject();
				entry.addProperty("updated_datetime", updatedDate(entry.get("tab").getAsInt(), entry.get("category_id").getAsString()));
			}
			for (JsonElement element : categories) {
				JsonObject cat = element.getAsJsonObject();
				String cid = cat.get("cid").getAsString();
				JsonObject entry = new JsonObject();
				entry.addProperty("tab", 5);
				entry.addProperty("category_id", cid);
				entry.addProperty("updated_datetime", updatedDate(5, cid));
				if (cat.has("added_datetime")) {
					entry.add("added_datetime", cat.get("added_datetime"));
				}
				cache.add(entry);
			}
			result.addProperty("home", ContentServer.APP_URL + home);
			return result;
		}

		void setAppVersion(String version, boolean optional) {
			JsonObject appInfo = status.getAsJsonObject("appInfo");
			appInfo.getAsJsonObject("android").addProperty("version", version);
			appInfo.getAsJsonObject("upgradeInfo").addProperty("optional", optional);
		}

		// ------------------------------------------------------------ workspace

		/** This app as the workspace lists it. */
		JsonObject workspaceEntry() {
			JsonObject entry = new JsonObject();
			entry.addProperty("network_id", netId);
			entry.addProperty("network_title", title());
			entry.addProperty("base_url", ContentServer.APP_URL);
			String resources = ContentServer.RES_URL;
			entry.addProperty("base_resources_url", resources.substring(0, resources.length() - 1));
			entry.addProperty("base_pns_url", ContentServer.PNS_URL);
			String resUrl = ContentServer.RES_URL + netId + "/";
			JsonObject icon = new JsonObject();
			JsonObject medium = new JsonObject();
			medium.addProperty("url", resUrl + info.get("icon").getAsString());
			icon.add("medium", medium);
			JsonObject device = new JsonObject();
			device.add("appicon", icon);
			for (String dpi : new String[] { "mdpi", "hdpi", "xhdpi" }) {
				JsonObject splash = new JsonObject();
				for (String orientation : new String[] { "portrait", "landscape" }) {
					JsonObject url = new JsonObject();
					url.addProperty("url", resUrl + info.get("splash").getAsString());
					splash.add(orientation, url);
				}
				device.add(dpi, splash);
			}
			JsonObject android = new JsonObject();
			android.add("smartphone", device);
			android.add("tablet", device.deepCopy());
			JsonObject assets = new JsonObject();
			assets.add("android", android);
			entry.add("assets", assets);
			return entry;
		}
	}

	// ---------------------------------------------------------------- templates

	/** Names of the templates of a type, in the order of templates.json. */
	List<String> templateNames(String type) {
		List<String> names = new ArrayList<String>();
		JsonArray array = mTemplateIndex.getAsJsonObject("templates").getAsJsonArray(type);
		if (array != null) {
			for (JsonElement name : array) {
				names.add(name.getAsString());
			}
		}
		return names;
	}

	String header(String netId) {
		return text("templates/" + mTemplateIndex.get("header").getAsString(), netId);
	}

	String footer(String netId) {
		return text("templates/" + mTemplateIndex.get("footer").getAsString(), netId);
	}

	/** The body of a template, or null when there is none of that type and name. */
	String templateBody(String type, String name, String netId) {
		if (!templateNames(type).contains(name)) {
			return null;
		}
		return text("templates/" + type + "/" + name, netId);
	}

	/** The active templates of an app: {header, footer, templates: {type: {name: body}}}. */
	JsonObject activeTemplates(String netId) {
		JsonObject result = new JsonObject();
		result.addProperty("header", header(netId));
		result.addProperty("footer", footer(netId));
		JsonObject templates = new JsonObject();
		for (String type : mTemplateIndex.getAsJsonObject("templates").keySet()) {
			JsonObject ofType = new JsonObject();
			for (String name : templateNames(type)) {
				ofType.addProperty(name, templateBody(type, name, netId));
			}
			templates.add(type, ofType);
		}
		result.add("templates", templates);
		return result;
	}

	/** A whole page of a template (header, body, footer); the first of its type without a name. */
	String templatePage(String type, String name, String netId) {
		List<String> names = templateNames(type);
		if (names.isEmpty()) {
			return null;
		}
		String body = templateBody(type, name != null && names.contains(name) ? name : names.get(0), netId);
		return header(netId) + body + footer(netId);
	}

	// ---------------------------------------------------------------- workspace accounts

	/** The account of that user name, or null. */
	JsonObject account(String username) {
		for (JsonElement element : mAccounts) {
			JsonObject account = element.getAsJsonObject();
			if (account.get("username").getAsString().equalsIgnoreCase(username)) {
				return account;
			}
		}
		return null;
	}

	/** The user's account as the workspace answers a login: [{account..., applications: [...]}]. */
	JsonArray accountList(JsonObject account) {
		JsonObject entry = new JsonObject();
		for (String key : new String[] { "account_title", "account_id", "user_id", "useraccount_id" }) {
			entry.add(key, account.get(key));
		}
		JsonArray applications = new JsonArray();
		for (JsonElement netId : account.getAsJsonArray("applications")) {
			App app = app(netId.getAsString());
			if (app != null) {
				applications.add(app.workspaceEntry());
			}
		}
		entry.add("applications", applications);
		JsonArray result = new JsonArray();
		result.add(entry);
		return result;
	}
}
