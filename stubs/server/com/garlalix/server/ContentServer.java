// Stand-in for the Garlalix content server (base_url, base_resources_url and base_pns_url of
// res/values/urls.xml): a small HTTP server on 127.0.0.1:8088, on the JDK's com.sun.net.httpserver,
// that answers each request of the app from the sample content of stubs/content and from what it
// has been sent. Tests and the start run it in their own JVM: start() before the app, stop() after.
package com.garlalix.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {

	public static final String HOST = "127.0.0.1";
	public static final int PORT = 8088;
	public static final String ROOT = "http://" + HOST + ":" + PORT + "/";
	public static final String APP_URL = ROOT + "app/";
	public static final String RES_URL = ROOT + "res/";
	public static final String PNS_URL = ROOT + "pns/";
	/** The sign-in provider's page and the page it lands on when signed in (the provider is not rebuilt). */
	public static final String SIGN_IN_URL = ROOT + "oauth/authorize";
	public static final String SIGN_IN_LANDING_URL = ROOT + "oauth/landing";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static ContentServer sServer;

	private HttpServer mHttpServer;
	private ExecutorService mExecutor;
	private SampleContent mContent;
	private UserStore mStore;
	private final List<Request> mRequests = new ArrayList<Request>();
	/** Paths that need a sign-in: path part to the access token that opens them. */
	private final Map<String, String> mSignIn = new LinkedHashMap<String, String>();

	private ContentServer() {
		mContent = new SampleContent();
		mStore = new UserStore();
	}

	// ---------------------------------------------------------------- API for the tests and the start

	/** Starts the server with its content as the files give it; when it runs already, returns it as it is. */
	public static synchronized ContentServer start() {
		if (sServer == null) {
			ContentServer server = new ContentServer();
			server.listen();
			sServer = server;
		}
		return sServer;
	}

	/** The running server, or null. */
	public static synchronized ContentServer get() {
		return sServer;
	}

	/** Stops the server; its state is gone. */
	public void stop() {
		synchronized (ContentServer.class) {
			synchronized (this) {
				close();
			}
			if (sServer == this) {
				sServer = null;
			}
		}
	}

	/** Down: the server stops listening (connections are refused) and keeps its state; up: it listens again. */
	public synchronized void setDown(boolean down) {
		if (down) {
			close();
		} else if (mHttpServer == null) {
			listen();
		}
	}

	public synchronized boolean isDown() {
		return mHttpServer == null;
	}

	/** Back to the content as the files give it: no requests, no user data, no changes. */
	public synchronized void reset() {
		mContent = new SampleContent();
		mStore = new UserStore();
		mSignIn.clear();
		clearRequests();
	}

	/**
	 * The requests whose path holds pathPart answer 401 with the sign-in configuration (its oAuth page
	 * is SIGN_IN_URL), until they carry "Authorization: Bearer " + token.
	 */
	public synchronized void requireSignIn(String pathPart, String token) {
		mSignIn.put(pathPart, token);
	}

	/** Marks a tab of the timestamp changed (0 design, 2 ads, 3 all JSON, 4 templates and settings). */
	public synchronized void markChanged(String netId, int tab) {
		SampleContent.App app = app(netId);
		for (JsonElement entry : app.status.getAsJsonArray("cache")) {
			if (entry.getAsJsonObject().get("tab").getAsInt() == tab) {
				app.touch(tab, entry.getAsJsonObject().get("category_id").getAsString());
			}
		}
	}

	/** Marks one category changed in the timestamp (its tab 5 entry). */
	public synchronized void markCategoryChanged(String netId, String catId) {
		app(netId).touch(5, catId);
	}

	/** Adds an article at the head of a category, which the timestamp then marks changed; returns its item_id. */
	public synchronized String addArticle(String netId, String catId, String title) {
		return app(netId).addArticle(catId, title);
	}

	/** Sets a key of the user settings to a JSON value, e.g. setSetting("123", "contentOnLaunch", "\"all\""). */
	public synchronized void setSetting(String netId, String key, String jsonValue) {
		app(netId).settings.add(key, JsonParser.parseString(jsonValue));
	}

	/** Sets the home page, relative to base_url, e.g. "categories/123/0". */
	public synchronized void setHome(String netId, String path) {
		app(netId).home = path;
	}

	/** Sets the released app version that the timestamp announces, and whether the upgrade is optional. */
	public synchronized void setAppVersion(String netId, String version, boolean optional) {
		app(netId).setAppVersion(version, optional);
	}

	/** Sends a notification to the devices of an app (deeplink like "5/501", or null); returns its id. */
	public synchronized String addNotification(String netId, String message, String deeplink) {
		app(netId);
		return mStore.addNotification(netId, message, deeplink);
	}

	/** Push registrations received: registration id to the parameters sent with it. */
	public synchronized Map<String, Map<String, String>> registrations() {
		return new LinkedHashMap<String, Map<String, String>>(mStore.registrations);
	}

	/** The long url of a short link's code, or null. */
	public synchronized String longUrl(String code) {
		return mStore.shortLinks.get(code);
	}

	/** The requests received since the start (or the last clear), oldest first. */
	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<Request>(mRequests);
		}
	}

	/** The requests whose path holds that text. */
	public List<Request> requests(String pathPart) {
		List<Request> result = new ArrayList<Request>();
		for (Request request : requests()) {
			if (request.path.contains(pathPart)) {
				result.add(request);
			}
		}
		return result;
	}

	public void clearRequests() {
		synchronized (mRequests) {
			mRequests.clear();
		}
	}

	/** Waits until a request of that method (any if null) whose path holds pathPart has been answered; null after the timeout. */
	public Request awaitRequest(String method, String pathPart, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		synchronized (mRequests) {
			while (true) {
				for (Request request : mRequests) {
					if ((method == null || method.equalsIgnoreCase(request.method)) && request.path.contains(pathPart)
							&& request.status != 0) {
						return request;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				mRequests.wait(left);
			}
		}
	}

	/** A request as the server received it, with the status of its answer once answered. */
	public static final class Request {
		public final String method;
		/** The path, decoded, e.g. "/app/json/123/5". */
		public final String path;
		/** The raw query, or null. */
		public final String query;
		public final Map<String, List<String>> headers;
		public final String body;
		volatile int status;

		Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = headers;
			this.body = body;
		}

		public String header(String name) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
					return entry.getValue().get(0);
				}
			}
			return null;
		}

		public int status() {
			return status;
		}

		/** A query parameter, else a form field of the body. */
		public String param(String name) {
			String value = parseForm(query).get(name);
			return value != null ? value : parseForm(body).get(name);
		}

		/** The body as JSON, or null when it is none. */
		public JsonElement json() {
			if (body == null || body.length() == 0) {
				return null;
			}
			try {
				return JsonParser.parseString(body);
			} catch (JsonParseException e) {
				return null;
			}
		}

		private JsonObject jsonObject() {
			JsonElement json = json();
			return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		}

		@Override
		public String toString() {
			return method + " " + path + (query != null ? "?" + query : "");
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void listen() {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
			mExecutor = Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "content-server");
				thread.setDaemon(true);
				return thread;
			});
			server.setExecutor(mExecutor);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					exchange(exchange);
				}
			});
			server.start();
			mHttpServer = server;
		} catch (IOException e) {
			throw new IllegalStateException("The content server cannot listen on " + HOST + ":" + PORT, e);
		}
	}

	private void close() {
		if (mHttpServer != null) {
			mHttpServer.stop(0);
			mHttpServer = null;
			mExecutor.shutdownNow();
			mExecutor = null;
		}
	}

	private void exchange(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
				exchange.getRequestURI().getRawQuery(), Collections.unmodifiableMap(exchange.getRequestHeaders()),
				new String(body, StandardCharsets.UTF_8));
		synchronized (mRequests) {
			mRequests.add(request);
		}
		Response response;
		try {
			synchronized (this) {
				response = route(request);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			response = Response.json(500, failure(500, e.toString()));
		}
		if (response == null) {
			response = Response.json(404, failure(404, "Nothing at " + request.path));
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", response.type);
			if (response.location != null) {
				exchange.getResponseHeaders().set("Location", response.location);
			}
			exchange.sendResponseHeaders(response.status, response.data.length == 0 ? -1 : response.data.length);
			OutputStream out = exchange.getResponseBody();
			out.write(response.data);
			out.close();
		} finally {
			exchange.close();
			synchronized (mRequests) {
				request.status = response.status;
				mRequests.notifyAll();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (text == null || text.length() == 0) {
			return result;
		}
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			try {
				result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// not a form
			}
		}
		return result;
	}

	private static final class Response {
		final int status;
		final String type;
		final byte[] data;
		String location;

		Response(int status, String type, byte[] data) {
			this.status = status;
			this.type = type;
			this.data = data;
		}

		static Response json(int status, JsonElement json) {
			return new Response(status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		static Response json(JsonElement json) {
			return json(200, json);
		}

		static Response html(String html) {
			return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JsonObject failure(int status, String reason) {
		JsonObject result = UserStore.failure(reason);
		result.addProperty("status", status);
		return result;
	}

	private SampleContent.App app(String netId) {
		SampleContent.App app = mContent.app(netId);
		if (app == null) {
			throw new IllegalArgumentException("No app " + netId + " in the content");
		}
		return app;
	}

	// ---------------------------------------------------------------- routes

	private Response route(Request r) {
		for (Map.Entry<String, String> signIn : mSignIn.entrySet()) {
			if (r.path.contains(signIn.getKey()) && !("Bearer " + signIn.getValue()).equals(r.header("Authorization"))) {
				return signInRequired();
			}
		}
		String[] s = r.path.substring(1).split("/");
		switch (s[0]) {
		case "app":
			return s.length > 1 ? app(r, s) : null;
		case "res":
			return resource(r, s);
		case "pns":
			return pns(r, s);
		case "es":
			return elasticSearch(r, s);
		case "shorten":
			return shorten(r);
		case "s":
			return shortLink(s);
		default:
			return null;
		}
	}

	/** Requests to base_url: /app/<kind>/<netId>/... */
	private Response app(Request r, String[] s) {
		String kind = s[1];
		switch (kind) {
		case "workspace":
			return workspace(r, s);
		case "device":
		case "stats":
		case "records":
			return recorded();
		case "ajax":
			if (s.length > 2 && (s[2].equals("recordArticleView") || s[2].equals("recordShare"))) {
				return recorded();
			}
			if (s.length > 2 && s[2].equals("echo")) {
				return echo(r);
			}
			break;
		default:
			break;
		}
		String netId = s.length > 2 ? (kind.equals("ajax") && s.length > 3 ? s[3] : s[2]) : null;
		SampleContent.App app = mContent.app(netId);
		if (app == null) {
			return null;
		}
		switch (kind) {
		case "settings":
			return Response.json(app.settings);
		case "templates":
			return templates(app, r, s);
		case "ads":
			return Response.json(app.ads);
		case "status":
			return Response.json(app.timestamp());
		case "json":
			return json(app, s);
		case "favorites":
			return favorites(app, r, s);
		case "ajax":
			// no search term: nothing found
			return s[2].equals("search") ? Response.json(s.length > 4 ? app.search(s[4]) : new JsonArray()) : null;
		case "search":
			return s.length > 3 ? page(app, "search", null, app.search(s[3]).toString()) : null;
		case "books":
			return books(app, r, s);
		case "customcontent":
			return customContent(app, r, s);
		case "reviews":
			return reviews(app, r, s);
		case "replies":
			return replies(app, r, s);
		case "categories":
		case "articles":
		case "article":
		case "sections":
			return contentPage(app, kind, s);
		default:
			return null;
		}
	}

	/** 401: {"success": false, "reason", "conf": {"enableGuestAccess", "platforms", "oAuth": {"url", "landingUrl"}}}. */
	private static Response signInRequired() {
		JsonObject oAuth = new JsonObject();
		oAuth.addProperty("url", SIGN_IN_URL);
		oAuth.addProperty("landingUrl", SIGN_IN_LANDING_URL);
		JsonObject conf = new JsonObject();
		conf.addProperty("enableGuestAccess", false);
		JsonArray platforms = new JsonArray();
		platforms.add("android");
		conf.add("platforms", platforms);
		conf.add("oAuth", oAuth);
		JsonObject result = UserStore.failure("Sign-in required");
		result.add("conf", conf);
		return Response.json(401, result);
	}

	private static Response recorded() {
		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		return Response.json(result);
	}

	/** What the request sent, as a JSON object (for remote ad hoc urls). */
	private static Response echo(Request r) {
		JsonObject result = new JsonObject();
		result.addProperty("method", r.method);
		JsonObject params = new JsonObject();
		for (Map.Entry<String, String> param : parseForm(r.query).entrySet()) {
			params.addProperty(param.getKey(), param.getValue());
		}
		result.add("params", params);
		JsonElement json = r.json();
		if (json != null) {
			result.add("body", json);
		} else {
			result.addProperty("body", r.body);
		}
		return Response.json(result);
	}

	/**
	 * templates/<net>/active[/smartphone]: all active templates; templates/<net>/<type>[/<name>]: one
	 * template's page (categories by ?tmpl=, section by its category, favorites).
	 */
	private Response templates(SampleContent.App app, Request r, String[] s) {
		if (s.length < 4) {
			return null;
		}
		switch (s[3]) {
		case "active":
			return Response.json(mContent.activeTemplates(app.netId));
		case "categories":
			return templatePage(app, "categories", r.param("tmpl"));
		case "article":
		case "articles":
			return templatePage(app, s[3], s.length > 4 ? s[4] : null);
		case "toolbar":
			return templatePage(app, "toolbars", s.length > 4 ? s[4] : null);
		case "section":
			return templatePage(app, "sections", null);
		case "favorites":
			return templatePage(app, "favorites", null);
		default:
			return null;
		}
	}

	private Response templatePage(SampleContent.App app, String type, String name) {
		String page = mContent.templatePage(type, name, app.netId);
		return page != null ? Response.html(page) : null;
	}

	/** A template's page with its data merged in, as a browser loading the page's url gets it. */
	private Response page(SampleContent.App app, String type, String name, String data) {
		String page = mContent.templatePage(type, name, app.netId);
		if (page == null) {
			return null;
		}
		return Response.html(page.replace("{jsonStr}", data).replace("{adStr}", app.ads.toString()));
	}

	/** categories/<net>/<cat>, articles/<net>/<cat>, article/<net>/<cat>/<item>, sections/<net>/<cat>: the pages themselves. */
	private Response contentPage(SampleContent.App app, String kind, String[] s) {
		if (s.length < 4 || (!s[3].equals("0") && app.findCategory(s[3]) == null)) {
			return null;
		}
		if (kind.equals("categories")) {
			return page(app, "categories", null, app.categoryObject(s[3], 0, SampleContent.PAGE_SIZE).toString());
		}
		if (kind.equals("articles")) {
			return page(app, "articles", null, app.page(s[3], 0, SampleContent.PAGE_SIZE).toString());
		}
		if (kind.equals("sections")) {
			return page(app, "sections", null, app.skeleton().toString());
		}
		JsonObject article = s.length > 4 ? app.findArticle(s[4]) : null;
		if (article == null) {
			return null;
		}
		JsonArray data = new JsonArray();
		data.add(article);
		return page(app, "article", article.get("article_tmpl").getAsString(), data.toString());
	}

	/**
	 * json/<net>/<cat>[/<start>/<count>]: {skeleton, json} (cat -1: all categories);
	 * json/<net>/skeleton; json/<net>/more/<cat>/<start>/<count>; json/<net>/article/<cat>/<item>;
	 * json/<net>/refresh/<cat> ([the category], as a category's json, with its first articles);
	 * json/<net>/refreshall/<cat> (the same with all of them).
	 */
	private Response json(SampleContent.App app, String[] s) {
		if (s.length < 4) {
			return null;
		}
		switch (s[3]) {
		case "skeleton":
			return Response.json(app.skeleton());
		case "more":
			return s.length > 6 ? Response.json(app.page(s[4], Integer.parseInt(s[5]), Integer.parseInt(s[6]))) : null;
		case "article": {
			JsonArray result = new JsonArray();
			JsonObject article = s.length > 5 ? app.findArticle(s[5]) : null;
			if (article != null) {
				result.add(article);
			}
			return Response.json(result);
		}
		case "refresh":
		case "refreshall": {
			if (s.length < 5 || app.findCategory(s[4]) == null) {
				return null;
			}
			JsonArray category = new JsonArray();
			category.add(app.categoryObject(s[4], 0, s[3].equals("refresh") ? SampleContent.PAGE_SIZE : Integer.MAX_VALUE));
			return Response.json(category);
		}
		default:
			break;
		}
		String cid = s[3];
		int start = s.length > 5 ? Integer.parseInt(s[4]) : 0;
		int count = s.length > 5 ? Integer.parseInt(s[5]) : SampleContent.PAGE_SIZE;
		JsonObject result = new JsonObject();
		result.add("skeleton", app.skeleton());
		if (cid.equals("-1")) {
			result.add("json", app.allCategories(start, count));
		} else {
			JsonArray json = new JsonArray();
			if (cid.equals("0") || app.findCategory(cid) != null) {
				json.add(app.categoryObject(cid, start, count));
			}
			result.add("json", json);
		}
		return Response.json(result);
	}

	/**
	 * favorites/<net>/<device>.json: GET the device's favourites; POST adds the articles sent (an
	 * article, an array of them, {"item_id"} or a form item_id), or removes with "action":
	 * "delete"; DELETE removes the item_id of the query or body. Answers the list.
	 */
	private Response favorites(SampleContent.App app, Request r, String[] s) {
		if (s.length < 4 || !s[3].endsWith(".json")) {
			return null;
		}
		String deviceId = s[3].substring(0, s[3].length() - ".json".length());
		if (r.method.equals("GET")) {
			return Response.json(mStore.favorites(app.netId, deviceId));
		}
		JsonElement json = r.json();
		String action = json != null && json.isJsonObject() && json.getAsJsonObject().has("action")
				? json.getAsJsonObject().get("action").getAsString() : r.param("action");
		String itemId = json != null && json.isJsonObject() && json.getAsJsonObject().has("item_id")
				? json.getAsJsonObject().get("item_id").getAsString() : r.param("item_id");
		if (r.method.equals("DELETE") || "delete".equals(action) || "remove".equals(action)) {
			return itemId != null ? Response.json(mStore.removeFavorite(app.netId, deviceId, itemId)) : null;
		}
		List<JsonObject> items = new ArrayList<JsonObject>();
		if (json != null && json.isJsonArray()) {
			for (JsonElement item : json.getAsJsonArray()) {
				items.add(item.getAsJsonObject());
			}
		} else if (json != null && json.isJsonObject()) {
			items.add(json.getAsJsonObject());
		} else if (itemId != null) {
			JsonObject item = new JsonObject();
			item.addProperty("item_id", itemId);
			items.add(item);
		}
		return Response.json(mStore.addFavorites(app, deviceId, items));
	}

	/**
	 * books/<net>/<user>/: GET the user's books; books/<net>/<user>/<name>: GET one book, POST its
	 * content (creates it), DELETE it; books/<net>/<user>/<name>/rename: POST {name, content}.
	 */
	private Response books(SampleContent.App app, Request r, String[] s) {
		if (s.length < 4) {
			return null;
		}
		String userId = s[3];
		String deviceId = r.param("modDevid");
		if (s.length == 4) {
			return Response.json(mStore.books(app.netId, userId));
		}
		String name = s[4];
		if (s.length > 5 && s[5].equals("rename")) {
			return Response.json(mStore.renameBook(app.netId, userId, name, r.jsonObject(), deviceId));
		}
		switch (r.method) {
		case "GET":
			return Response.json(mStore.book(app.netId, userId, name));
		case "DELETE":
			return Response.json(mStore.deleteBook(app.netId, userId, name));
		default:
			return Response.json(mStore.saveBook(app.netId, userId, name, r.json(), deviceId, r.param("ownBy")));
		}
	}

	/**
	 * customcontent/<net>/item/<entity or bitlyId>: POST creates or updates, DELETE (?owner_id=)
	 * deletes; customcontent/<net>/all: POST the owner's content; customcontent/<net>/article/<id>.
	 */
	private Response customContent(SampleContent.App app, Request r, String[] s) {
		if (s.length == 4 && s[3].equals("all")) {
			return Response.json(mStore.customContentOf(app.netId, r.jsonObject()));
		}
		if (s.length < 5) {
			return null;
		}
		if (s[3].equals("article")) {
			return Response.json(mStore.customContentFor(app.netId, s[4]));
		}
		if (!s[3].equals("item")) {
			return null;
		}
		if (r.method.equals("DELETE")) {
			String owner = parseForm(r.query).get("owner_id");
			if (owner == null) {
				owner = r.jsonObject().has("owner_id") ? r.jsonObject().get("owner_id").getAsString() : null;
			}
			return Response.json(mStore.deleteCustomContent(app.netId, s[4], owner));
		}
		return Response.json(mStore.saveCustomContent(app, s[4], r.jsonObject()));
	}

	private static boolean isGet(JsonObject body) {
		return body.has("action") && body.get("action").getAsString().equals("get");
	}

	/**
	 * reviews/<net>/all: all reviews; reviews/<net>/<type>/<item>: the item's reviews (action get)
	 * or a new one (action post); reviews/<net>/<type>/<item>/<review>: updates it.
	 */
	private Response reviews(SampleContent.App app, Request r, String[] s) {
		JsonObject body = r.jsonObject();
		if (s.length == 4 && s[3].equals("all")) {
			return Response.json(mStore.reviewsOf(app.netId, null, null));
		}
		if (s.length < 5) {
			return null;
		}
		if (s.length == 5 && isGet(body)) {
			return Response.json(mStore.reviewsOf(app.netId, s[3], s[4]));
		}
		return Response.json(mStore.saveReview(app.netId, s[3], s[4], s.length > 5 ? s[5] : null, body));
	}

	/** replies/<net>/<review>: its replies (action get) or a new one; replies/<net>/<review>/<reply>: updates it. */
	private Response replies(SampleContent.App app, Request r, String[] s) {
		if (s.length < 4) {
			return null;
		}
		JsonObject body = r.jsonObject();
		if (s.length == 4 && isGet(body)) {
			return Response.json(mStore.repliesOf(app.netId, s[3]));
		}
		return Response.json(mStore.saveReply(app.netId, s[3], s.length > 4 ? s[4] : null, body));
	}

	/**
	 * workspace/login (form username, password): the user's accounts with their apps, or
	 * {"success": false}; a password left out logs in the accounts that allow e-mail login.
	 * workspace/forgotpassword (form email); workspace/terms and workspace/feedback: pages.
	 */
	private Response workspace(Request r, String[] s) {
		if (s.length < 3) {
			return null;
		}
		switch (s[2]) {
		case "login": {
			JsonObject account = mContent.account(String.valueOf(r.param("username")));
			String password = r.param("password");
			boolean emailLogin = password == null || password.length() == 0;
			if (account == null || (emailLogin ? !account.get("emailLogin").getAsBoolean()
					: !account.get("password").getAsString().equals(password))) {
				return Response.json(UserStore.failure("Invalid user name or password"));
			}
			return Response.json(mContent.accountList(account));
		}
		case "forgotpassword": {
			JsonObject result = mContent.account(String.valueOf(r.param("email"))) != null
					? recordedResult("An e-mail has been sent") : UserStore.failure("No account with this e-mail address");
			return Response.json(result);
		}
		case "terms":
			return Response.html(SampleContent.text("workspace/terms.html", "0"));
		case "feedback":
			return r.method.equals("POST") ? Response.html("<html><body><p>Thank you for your feedback.</p></body></html>")
					: Response.html(SampleContent.text("workspace/feedback.html", "0"));
		default:
			return null;
		}
	}

	private static JsonObject recordedResult(String message) {
		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		result.addProperty("message", message);
		return result;
	}

	/** base_resources_url files: /res/<net>/<path> from content/res/<path>, texts with that app's addresses. */
	private Response resource(Request r, String[] s) {
		if (s.length < 3) {
			return null;
		}
		boolean ofApp = mContent.app(s[1]) != null;
		StringBuilder path = new StringBuilder("res");
		for (int i = ofApp ? 2 : 1; i < s.length; i++) {
			path.append('/').append(s[i]);
		}
		byte[] data = SampleContent.bytes(path.toString());
		if (data == null) {
			return null;
		}
		String name = path.toString();
		String type = contentType(name);
		if (type.startsWith("text/")) {
			data = SampleContent.fill(new String(data, StandardCharsets.UTF_8), ofApp ? s[1] : "0").getBytes(StandardCharsets.UTF_8);
		}
		return new Response(200, type, data);
	}

	private static String contentType(String name) {
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (extension) {
		case "html":
			return "text/html; charset=utf-8";
		case "css":
			return "text/css; charset=utf-8";
		case "js":
			return "text/javascript; charset=utf-8";
		case "json":
		case "txt":
			return "text/plain; charset=utf-8";
		case "png":
			return "image/png";
		case "jpg":
		case "jpeg":
			return "image/jpeg";
		case "gif":
			return "image/gif";
		case "pdf":
			return "application/pdf";
		case "mp4":
			return "video/mp4";
		default:
			return "application/octet-stream";
		}
	}

	/**
	 * base_pns_url: notifications/<net> (form deviceIds or userIds): the app's notifications;
	 * register and unregister (form or JSON, with regId): push registrations.
	 */
	private Response pns(Request r, String[] s) {
		if (s.length < 2) {
			return null;
		}
		if (s[1].equals("notifications") && s.length > 2) {
			SampleContent.App app = mContent.app(s[2]);
			if (app == null) {
				return null;
			}
			if (r.param("deviceIds") == null && r.param("userIds") == null) {
				return Response.json(failure(400, "No deviceIds or userIds"));
			}
			return Response.json(mStore.notifications(app));
		}
		if (s[1].equals("register") || s[1].equals("unregister")) {
			Map<String, String> params = new LinkedHashMap<String, String>(parseForm(r.query));
			JsonElement json = r.json();
			if (json != null && json.isJsonObject()) {
				for (Map.Entry<String, JsonElement> field : json.getAsJsonObject().entrySet()) {
					params.put(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : field.getValue().toString());
				}
			} else {
				params.putAll(parseForm(r.body));
			}
			String regId = params.get("regId");
			if (regId == null) {
				return Response.json(failure(400, "No regId"));
			}
			if (s[1].equals("register")) {
				mStore.registrations.put(regId, params);
			} else {
				mStore.registrations.remove(regId);
			}
			return recorded();
		}
		return null;
	}

	/** elastic_search_url: es/<net>/_search, POST data={"query":{"terms":{"item_id":[...]}}}: those articles. */
	private Response elasticSearch(Request r, String[] s) {
		SampleContent.App app = s.length > 2 ? mContent.app(s[1]) : null;
		if (app == null) {
			return null;
		}
		String data = r.param("data");
		JsonElement query;
		try {
			query = JsonParser.parseString(data != null ? URLDecoder.decode(data, "UTF-8") : r.body);
		} catch (UnsupportedEncodingException | JsonParseException | IllegalArgumentException e) {
			return Response.json(failure(400, "No query"));
		}
		JsonArray result = new JsonArray();
		JsonArray ids = query.getAsJsonObject().getAsJsonObject("query").getAsJsonObject("terms").getAsJsonArray("item_id");
		for (JsonElement id : ids) {
			JsonObject article = app.findArticle(id.getAsString());
			if (article != null) {
				result.add(article);
			}
		}
		return Response.json(result);
	}

	/** shorten?longUrl=: {"url": short link, "hash", "long_url"}. */
	private Response shorten(Request r) {
		String longUrl = parseForm(r.query).get("longUrl");
		if (longUrl == null || longUrl.length() == 0) {
			return Response.json(failure(400, "No longUrl"));
		}
		String code = mStore.shorten(longUrl);
		JsonObject result = new JsonObject();
		result.addProperty("url", UserStore.shortUrl(code));
		result.addProperty("hash", code);
		result.addProperty("long_url", longUrl);
		return Response.json(result);
	}

	/** s/<code>: the short link goes (301) to its long url. */
	private Response shortLink(String[] s) {
		String longUrl = s.length > 1 ? mStore.shortLinks.get(s[1]) : null;
		if (longUrl == null) {
			return null;
		}
		Response response = new Response(301, "text/html; charset=utf-8",
				("<html><body><a href=\"" + longUrl + "\">" + longUrl + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
		response.location = longUrl;
		return response;
	}
}
