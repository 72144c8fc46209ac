/*
 * Keeps a per-user set of named books, each a JSON object with a book_content list of items, and
 * keeps it in step between a web template, the book server and a local cache file. Template
 * requests arrive as a Bundle holding a string map under BOOKS_MAP and a WebView. Each handler
 * builds a JSON body and sends it through HttpTask. When the reply's success field is true, it
 * stores the reply in mJsonData, writes it to the file keyed by mUrl, reports an analytics event
 * and calls the named template function with the outcome. Some adds first run a template function
 * and wait for its answer through mTemplateCallBack.setResult. One shared instance comes from
 * getInstance and holds its activity weakly.
 */
package com.garlalix.defaultapp.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class BookJsonManager extends BaseManager {

	/**
	 * Shared instance; it is built on the first getInstance call and cleared by destroy.
	 */
	private static BookJsonManager mInstance;

	private final UrlManager mUrlManager;

	/**
	 * Cached books keyed by book name, each value being the book object last returned by the
	 * server. It starts empty and is filled from the cache file, a download or successful server
	 * replies.
	 */
	private JSONObject mJsonData = new JSONObject();
	/**
	 * Held weakly, so get() returns null once the activity has been collected; every network,
	 * alert and resource call here goes through it.
	 */
	private WeakReference<Activity> mActivity;

	// Keeps the common service URL
	private final String mUrl;
	private final String TAG = "BookJsonManager ";

	public TemplateCallBack mTemplateCallBack;
	public static final String BOOKS_MAP = "BOOKS_MAP";
	public static final String ITEMS = "items";
	public static final String SUCCESS = "success";
	public static final String BOOK_NAME = "book_name";
	public static final String BOOK_ID = "bookid";
	public static final String BITLY_ID = "bitlyId";
	public static final String BOOK_CONTENT = "book_content";
	public static final String PARAM_DATA_PROVIDER = "dataProvider";
	public static final String PARAM_EXTENDED_PARAMS = "getExtendedParams";
	public static final String RENAME = "rename";
	public static final String BOOK_ADD_OPERATION = "Add";
	public static final String BOOK_ITEM_REMOVE_OPERATION = "Remove";
	public static final String BOOK_ITEM_REORDER_OPERATION = "ReOrder";
	public static final String OWN_BY = "ownBy";
	public static final String PARAM_REFRESH = "refresh";
	public static final String PARAM_NEWNAME = "newName";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_ITEMS = "items";
	public static final String PARAM_ITEM_ID = "itemId";

	/**
	 * Array whose element 0 is the book shown on the current page, with its book_content list;
	 * removals are computed from it, and getBookArticles reads it.
	 */
	JSONArray mBookArticlesData = new JSONArray();

	/**
	 * Receives the string result of a template JavaScript function that this class asked the
	 * template to run; the result's caller is whoever invokes mTemplateCallBack.setResult.
	 */
	public static interface TemplateCallBack {
		public void setResult(String dataProviderResult);
	}

	/**
	 * Builds mUrl, which also serves as the cache key: its MD5 hex names the books file, so
	 * loadLocalData here already reads the file for this net id and device id.
	 */
	private BookJsonManager(Activity mContext) {

		this.mActivity = new WeakReference<Activity>(mContext);
		mUrlManager = UrlManager.getInstance(this.mActivity.get());
		mUrl = ConfigurationManager.getBaseAppUrl(this.mActivity.get())
				+ this.mActivity.get()
						.getString(R.string.books,
								mUrlManager.getNetId(),
								GarlalixCruzActivity.uniqueId);
		loadLocalData();
	}

	/**
	 * returns the one and only instance of this class
	 * 
	 * @return BookJsonManager
	 */
	public static BookJsonManager getInstance(Activity activity) {
		// The activity passed on later calls is ignored until destroy clears the instance.
		if (mInstance == null) {
			mInstance = new BookJsonManager(activity);
		}
		return mInstance;
	}

	public static void destroy() {
		mInstance = null;
	}

	/**
	 * This method loads/parses the JSON data and populates the JSON data
	 * variable
	 * 
	 */
	public void loadLocalData() {
		// If the file is absent or fails to parse, mJsonData keeps its current value, which is the
		// empty object on first construction.
		try {
			if (FileManager.isBooksAvailable(mActivity.get())) {
				mJsonData = new JSONObject(getFileData());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method get offline data of the Book json which is used to show book
	 * names on BookShelf page
	 * 
	 * @return
	 */
	public String getFileData() {
		// The same MD5-of-mUrl name is used when downloadBookData saves the file and when
		// cacheBooksFile is given mUrl, so all three agree on one file.
		String fileName = AQUtility.getMD5Hex(mUrl);
		File sdCacheDir = FileManager.getBooksDirectory(mActivity.get());
		File fileMetaData = new File(sdCacheDir, fileName);
		String data = FileManager.getFileFromCache(fileMetaData);
		return data;

	}

	/**
	 * This method create a call to the book server and using callBack if you
	 * want to get the response data
	 * 
	 * @param url
	 *            : Book Service URL
	 * @param arguments
	 *            : HTTP POST data
	 * @param callback
	 *            : Call back to handle the HTTP response
	 * @param httpHandler
	 *            : UI handler
	 */
	public void callBookServerApi(String url, String arguments,
			final HttpTask.HttpCallback callback, Handler httpHandler) {
		HttpTask.HttpRequest request = new HttpTask.HttpRequest();
		request.url = url;
		// Method code passed to HttpTask; deletion and downloads use other codes.
		request.method = 1;
		// With null arguments no body is attached; if UTF-8 encoding failed, entity stays null and
		// is passed on as such.
		if (arguments != null) {
			StringEntity entity = null;
			try {
				entity = new StringEntity(arguments, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			request.setEntity(entity);
		}
		request.postHeader = new BasicHeader("Content-type", "application/json");
		Log.d(TAG, ">>> Request Book url : " + url);
		HttpTask task = new HttpTask(0,
				callback, null, httpHandler, this.mActivity.get());
		// Runs on the application's shared executor, unlike deletion, which uses AsyncTask's
		// thread pool.
		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
	}

	/**
	 * This Method adds items to a new or existing book and simultaneously
	 * calls the Server to store the book
	 * 
	 * @param b
	 *            : Total input Parameter bundle
	 * @param httpHandler
	 *            : UI handler
	 */
	public void addItem(Bundle b, Handler httpHandler) {
		// First step of an add: when dataProvider names a template function, the item data comes
		// from that function instead of from the activity's article lookup.
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String dataProvider = inputMap.get(PARAM_DATA_PROVIDER);
		WebView webView = (WebView) b.getSerializable("webview_type");

		if (dataProvider != null) {
			// Only the most recent pending request is kept: a new request replaces the callback,
			// so an earlier unanswered one gets no result.
			mTemplateCallBack = null;
			mTemplateCallBack = new TemplateCallBack() {

				@Override
				public void setResult(String dataProviderResult) {
					// Wraps the single object from the template into a one-element array and
					// re-enters the three-argument addItem. A result that is not a JSON object is
					// only logged, and the template hears nothing back.
					try {
						JSONArray dataProviderJsonArrays = new JSONArray();
						dataProviderJsonArrays.put(new JSONObject(
								dataProviderResult));
						addItem(b, httpHandler, dataProviderJsonArrays);

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
			// Call the template's data provider function
			String callMethod = templateFunction(dataProvider)
					+ "()";

			// Calls the function with no arguments, e.g. dataProvider "book.data" runs
			// oTmpl["book"]["data"](); its answer arrives later through setResult.
			Utility.executejavaScript(callMethod, webView, this.mActivity.get());
		} else {
			addItem(b, httpHandler, null);
		}

	}

	/**
	 * Chooses between adding to a cached book and creating a new one, depending on whether the
	 * name is already a key in mJsonData.
	 */
	public void addItem(Bundle b, Handler httpHandler,
			JSONArray dataProviderOutputArray) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		String bookName = inputMap.get(PARAM_NAME);
		final String getExtendedParams = inputMap.get(PARAM_EXTENDED_PARAMS);

		WebView webView = (WebView) b.getSerializable("webview_type");

		if (mJsonData.has(bookName)) {
			addItemsToExistingBook(b, httpHandler, dataProviderOutputArray);
		} else {
			String itemsIdCollection = inputMap.get(ITEMS);
			String callback = inputMap.get("callback");

			if (Utility.isNetworkAvailable(this.mActivity.get())) {

				JSONArray jsonObject;
				// Without a data-provider result, the items are looked up by the comma-separated
				// ids in the items entry.
				if (dataProviderOutputArray == null) {
					jsonObject = createJsonObject(bookName, itemsIdCollection);
				} else {
					jsonObject = dataProviderOutputArray;
				}
				String bookServerUrl = getServerUrlWithAppType(bookName);

				handleWithExtendedParam(bookServerUrl, jsonObject,
						getAddItemToServerHttpCallBack(bookName,
								itemsIdCollection, callback, webView),
						httpHandler, callback, getExtendedParams, webView);
			} else {
				// Offline: the template hears result false at once and the user sees a connection
				// alert; no request is made.
				callCallback(false, bookName, callback, webView);
				Utility.displayAlert(this.mActivity.get(),
						R.string.connection_error, R.string.connection_error_msg,
						R.string.ok, null);

			}
		}
	}

	/**
	 * Reply handler for creating a book. Only a reply with success true changes the cache; a
	 * missing or false success field, or a null response, leaves the template without a callback.
	 * A reply that is not JSON reports false.
	 */
	private HttpTask.HttpCallback getAddItemToServerHttpCallBack(
			final String bookName, final String itemsIdCollection,
			final String callback, final WebView webView) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						final JSONObject jsonData2 = new JSONObject(
								response.response);
						if (jsonData2.has(SUCCESS)
								&& jsonData2.getBoolean(SUCCESS)) {
							// The server reply itself becomes the cached book object under
							// bookName.
							addBookToCache(bookName, jsonData2);
							callCallback(true, bookName, callback, webView);
							reportBookEvent(null,
									"GarlalixBookAdd",
									bookName, null, itemsIdCollection,
									jsonData2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	/**
	 * Sends the full merged content, new items followed by the book's cached items, so the server
	 * receives the whole book rather than only the additions.
	 */
	public void addItemsToExistingBook(Bundle b, Handler httpHandler,
			JSONArray dataProviderOutputArray) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		final String itemsIdCollection = inputMap.get(ITEMS);
		String callback = inputMap.get("callback");
		final String getExtendedParams = inputMap.get(PARAM_EXTENDED_PARAMS);
		final WebView webView = (WebView) b.getSerializable("webview_type");

		if (Utility.isNetworkAvailable(this.mActivity.get())) {
			JSONArray jsonObject;
			if (dataProviderOutputArray == null) {
				jsonObject = createJsonObject(bookName, itemsIdCollection);
			} else {
				jsonObject = dataProviderOutputArray;
			}
			// E.g. incoming [C] and cached content [A, B] give [C, A, B].
			jsonObject = getBookDataAfterAddingItems(bookName, jsonObject);
			String bookServerUrl = getServerUrlWithAppType(bookName);
			handleWithExtendedParam(bookServerUrl, jsonObject,
					getAddItemInExistingBookServerCallback(bookName,
							itemsIdCollection, callback, webView), httpHandler,
					callback, getExtendedParams, webView);
		} else {
			callCallback(false, bookName, callback, webView);
			Utility.displayAlert(this.mActivity.get(),
					R.string.connection_error, R.string.connection_error_msg,
					R.string.ok, null);

		}
	}

	/**
	 * Routes the request: with a getExtendedParams function name, the template is asked for extra
	 * attributes before sending; otherwise the array is sent as the body right away.
	 */
	private void handleWithExtendedParam(final String bookServerUrl,
			final JSONArray jsonObject, final HttpTask.HttpCallback httpCallback,
			final Handler httpHandler, final String callback,
			final String getExtendedParams, final WebView webView) {
		if (getExtendedParams != null) {
			handleExtendedParam(bookServerUrl, jsonObject, httpCallback,
					httpHandler, callback, getExtendedParams, webView);
		} else {
			callBookServerApi(bookServerUrl, jsonObject.toString(),
					httpCallback, httpHandler);
		}

	}

	private void handleExtendedParam(final String bookServerUrl,
			final JSONArray jsonObject, final HttpTask.HttpCallback httpCallback,
			final Handler httpHandler, String callback,
			String getExtendedParams, WebView webView) {
		// Replaces any pending template callback, as in addItem; the server call happens only once
		// the template answers.
		mTemplateCallBack = null;
		mTemplateCallBack = new TemplateCallBack() {

			@Override
			public void setResult(String dataProviderResult) {

				String dataWithExtendedParam = getDataWithExtendedParam(
						dataProviderResult, jsonObject);
				callBookServerApi(bookServerUrl, dataWithExtendedParam,
						httpCallback, httpHandler);

			}
		};
		String callMethod = templateFunction(getExtendedParams)
				+ "()";

		Utility.executejavaScript(callMethod, webView, this.mActivity.get());

	}

	/**
	 * Builds the body {"extended_attributes": <template result>, "content": <items>} or, when the
	 * template result is null, just the items array. If the result is not a JSON object, the put
	 * fails and the body becomes "{}".
	 */
	public String getDataWithExtendedParam(String dataProviderResult,
			JSONArray jsonObject) {
		String dataWithExtendedParam = null;
		if (dataProviderResult != null) {
			JSONObject finalJson = null;
			try {
				finalJson = new JSONObject();
				finalJson.put("extended_attributes", new JSONObject(
						dataProviderResult));
				finalJson.put("content", jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			dataWithExtendedParam = finalJson.toString();
		} else {
			dataWithExtendedParam = jsonObject.toString();
		}

		return dataWithExtendedParam;

	}

	/**
	 * Reply handler shared in shape with the other update handlers; on success it replaces the
	 * cached book and reports the "Add" operation.
	 */
	private HttpTask.HttpCallback getAddItemInExistingBookServerCallback(
			final String bookName, final String itemsIdCollection,
			final String callback, final WebView webView) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						final JSONObject jsonData = new JSONObject(
								response.response);
						if (jsonData.has(SUCCESS)
								&& jsonData.getBoolean(SUCCESS)) {
							// Replaces the cached entry and refreshes the open page's data if that
							// page shows this book.
							updateBookToCache(bookName, jsonData, webView,
									callback);
							callCallback(true, bookName, callback, webView);
							reportBookEvent(BOOK_ADD_OPERATION,
									"GarlalixBookUpdate",
									bookName, null, itemsIdCollection, jsonData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	/**
	 * Get the book list from Internal Cache without any server call
	 * 
	 * @param b
	 */
	public void getListOfBooks(Bundle b, Handler mHandler) {
		// Answers from the cache only: the callback receives an array of the cached book objects,
		// or [] when there are none.
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		String callback = inputMap.get("callback");
		WebView webView = (WebView) b.getSerializable("webview_type");
		JSONArray jsonBaseArray = new JSONArray();
		JSONArray bookNames = mJsonData.names();
		if (bookNames != null) {
			for (int i = 0; i < bookNames.length(); i++) {
				JSONObject bookObject = null;
				try {
					bookObject = mJsonData.getJSONObject(bookNames.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
					// A value that cannot be read as an object is sent as {} so the array keeps
					// one entry per name.
					bookObject = new JSONObject();
				}
				jsonBaseArray.put(bookObject);
			}
			callCallback(jsonBaseArray, callback, webView);
		} else {
			callCallBackWithEmptyData(callback, webView);
		}
	}

	public void deleteBook(Bundle b, Handler mHandler) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		String callback = inputMap.get("callback");
		WebView webView = (WebView) b.getSerializable("webview_type");

		if (Utility.isNetworkAvailable(this.mActivity.get())) {

			// The book is addressed only through the URL; no body is sent.
			deleteBookServerCall(mHandler, bookName,
					getDeleteBookServerHttpCallback(bookName, callback, webView));
		} else {
			callCallback(false, bookName, callback, webView);
			Utility.displayAlert(this.mActivity.get(),
					R.string.connection_error, R.string.connection_error_msg,
					R.string.ok, null);

		}
	}

	private void deleteBookServerCall(Handler mHandler, final String bookName,
			HttpTask.HttpCallback callback) {
		// Uses the URL form without the owner suffix.
		String url = getServerUrlWithAppType(bookName);
		HttpTask.HttpRequest request = new HttpTask.HttpRequest();
		request.url = url;
		request.method = 3;

		Log.d(TAG, "request Book deletion " + url);
		HttpTask task = new HttpTask(0,
				callback, null, mHandler, this.mActivity.get());
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}

	private HttpTask.HttpCallback getDeleteBookServerHttpCallback(
			final String bookName, final String callback, final WebView webView) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						// Read before parsing the reply so the removed book can still be reported.
						// If the book is not cached, this throws, and the template is told false.
						JSONObject deleteBookContent = mJsonData
								.getJSONObject(bookName);
						final JSONObject jsonData = new JSONObject(
								response.response);
						if (jsonData.has(SUCCESS)
								&& jsonData.getBoolean(SUCCESS)) {
							deleteBookToCache(bookName);
							callCallback(true, bookName, callback, webView);
							reportBookEvent(null,
									"GarlalixBookDelete",
									bookName, null, null, deleteBookContent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	/**
	 * Removes the key if present and rewrites the whole cache file, so the file always mirrors
	 * mJsonData after a change.
	 */
	private void deleteBookToCache(String bookName) {
		if (mJsonData.has(bookName)) {
			mJsonData.remove(bookName);
		}
		FileManager.cacheBooksFile(mUrl, mJsonData.toString(),
				this.mActivity.get());
	}

	public void renameBook(Bundle b, Handler mHandler) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		final String newBookName = inputMap.get(PARAM_NEWNAME);
		String callback = inputMap.get("callback");

		WebView webView = (WebView) b.getSerializable("webview_type");
		if (Utility.isNetworkAvailable(this.mActivity.get())) {
			// Null means the book is not cached; the template is told false and nothing is sent.
			final JSONObject jsonObject = getBookDataWithNewName(bookName,
					newBookName);
			if (jsonObject == null) {
				callCallback(false, bookName, callback, webView);
				return;
			}
			// Rename posts to <book url>/rename with the old name in the path and the new name in
			// the body.
			String bookServerUrl = getServerUrl(bookName, RENAME);
			callBookServerApi(bookServerUrl, jsonObject.toString(),
					getRenameServerHttpCallback(bookName, newBookName, callback,
							webView, jsonObject), mHandler);
		} else {
			callCallback(false, bookName, callback, webView);
			Utility.displayAlert(this.mActivity.get(),
					R.string.connection_error, R.string.connection_error_msg,
					R.string.ok, null);

		}
	}

	private HttpTask.HttpCallback getRenameServerHttpCallback(
			final String bookName, final String newBookName,
			final String callback, final WebView webView,
			final JSONObject jsonObject) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						final JSONObject jsonData2 = new JSONObject(
								response.response);
						if (jsonData2.has(SUCCESS)
								&& jsonData2.getBoolean(SUCCESS)) {
							// Moves the cached entry to the new name, storing the server reply as
							// its value.
							renameBookToCache(bookName, newBookName, jsonData2);
							// The tag reported back is the old name, not the new one.
							callCallback(true, bookName, callback, webView);
							reportBookEvent(null,
									"GarlalixBookRename",
									bookName, newBookName, null, jsonData2);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	public void removeItemsFromBook(Bundle b, Handler mHandler) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		final String itemsIdCollection = inputMap.get(ITEMS);
		String callback = inputMap.get("callback");

		WebView webView = (WebView) b.getSerializable("webview_type");

		// The kept items are computed from mBookArticlesData, the open book page, not from
		// mJsonData, so that page must already show bookName.
		if (Utility.isNetworkAvailable(this.mActivity.get())) {
			final JSONArray jsonBodyForServer = getBookDataAfterRemovingArticles(
					bookName, itemsIdCollection);
			// Null when the open page lacks element 0 or a book_content list.
			if (jsonBodyForServer == null) {
				callCallback(false, bookName, callback, webView);
				return;
			}

			String bookServerUrl = getServerUrlWithAppType(bookName);
			callBookServerApi(bookServerUrl, jsonBodyForServer.toString(),
					getRemoveItemFromServerCallback(bookName,
							itemsIdCollection, callback, webView), mHandler);

		} else {
			callCallback(false, bookName, callback, webView);
			Utility.displayAlert(this.mActivity.get(),
					R.string.connection_error, R.string.connection_error_msg,
					R.string.ok, null);

		}
	}

	/**
	 * On success the reply replaces the cached book, and the "Remove" operation is reported with
	 * the removed ids.
	 */
	private HttpTask.HttpCallback getRemoveItemFromServerCallback(
			final String bookName, final String itemsIdCollection,
			final String callback, final WebView webView) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						JSONObject jsonData = new JSONObject(response.response);
						if (jsonData.has(SUCCESS)
								&& jsonData.getBoolean(SUCCESS)) {
							updateBookToCache(bookName, jsonData, webView,
									callback);
							callCallback(true, bookName, callback, webView);
							reportBookEvent(BOOK_ITEM_REMOVE_OPERATION,
									"GarlalixBookUpdate",
									bookName, null, itemsIdCollection, jsonData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	public void changeItemsOrderInBook(Bundle b, Handler mHandler) {
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		final String itemsIdCollection = inputMap.get(ITEMS);
		String callback = inputMap.get("callback");
		WebView webView = (WebView) b.getSerializable("webview_type");

		if (Utility.isNetworkAvailable(this.mActivity.get())) {
			// Order comes from the activity's current page data, not from mJsonData.
			JSONArray jsonObject = getBookDataAfterChangingOrder(itemsIdCollection);

			String bookServerUrl = getServerUrlWithAppType(bookName);
			callBookServerApi(bookServerUrl, jsonObject.toString(),
					getChangeItemOrderServerCallback(bookName,
							itemsIdCollection, callback, webView), mHandler);

		} else {
			callCallback(false, bookName, callback, webView);
			Utility.displayAlert(this.mActivity.get(),
					R.string.connection_error, R.string.connection_error_msg,
					R.string.ok, null);

		}
	}

	/**
	 * On success the reply replaces the cached book, and the "ReOrder" operation is reported with
	 * the new id order.
	 */
	private HttpTask.HttpCallback getChangeItemOrderServerCallback(
			final String bookName, final String itemsIdCollection,
			final String callback, final WebView webView) {
		return new HttpTask.HttpCallback() {

			@Override
			public void callback(int identifier, HttpTask.HttpResponse response) {
				if (response != null && response.response != null) {
					try {
						final JSONObject jsonData = new JSONObject(
								response.response);
						if (jsonData.has(SUCCESS)
								&& jsonData.getBoolean(SUCCESS)) {
							updateBookToCache(bookName, jsonData, webView,
									callback);
							callCallback(true, bookName, callback, webView);
							reportBookEvent(BOOK_ITEM_REORDER_OPERATION,
									"GarlalixBookUpdate",
									bookName, null, itemsIdCollection, jsonData);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						callCallback(false, bookName, callback, webView);
					}
				}
			}
		};
	}

	/**
	 * Get item for a particular book Details:
	 * 
	 * @param b
	 * @param mHandler
	 */
	public void getBookItems(Bundle b, Handler mHandler) {
		// Sends [book] for a cached name, or [] when the name is missing or not an object.
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		final String bookName = inputMap.get(PARAM_NAME);
		String callback = inputMap.get("callback");
		WebView webView = (WebView) b.getSerializable("webview_type");
		try {
			JSONArray jsonBodyForServer = new JSONArray();
			jsonBodyForServer.put(mJsonData.getJSONObject(bookName));
			callCallback(jsonBodyForServer, callback, webView);
		} catch (JSONException e) {
			e.printStackTrace();
			callCallback(new JSONArray(), callback, webView);
		}

	}

	/**
	 * Sends the book names to the template, only those holding the given item
	 * if an item id is passed, or refreshes them from the server
	 * 
	 * @param b
	 * @param mHandler
	 */
	public void getBookNames(Bundle b, Handler mHandler) {
		// Three answers: a refresh download that replies with all names; the names of books
		// containing itemId; or all cached names, with [] when there are none.
		boolean refresh = false;
		@SuppressWarnings("unchecked")
		Map<String, String> inputMap = (Map<String, String>) b
				.getSerializable(BOOKS_MAP);
		String callback = inputMap.get("callback");
		String itemId = inputMap.get(PARAM_ITEM_ID);
		WebView webView = (WebView) b.getSerializable("webview_type");

		if (inputMap.containsKey(PARAM_REFRESH)) {
			// Boolean.parseBoolean is true only for "true", ignoring case; any other value keeps
			// the cached answer.
			refresh = Boolean.parseBoolean(inputMap.get(PARAM_REFRESH)
					.toString());

		}
		if (refresh) {
			downloadBookData(true, callback, webView);
		} else {
			try {
				JSONArray jsonBaseArray = new JSONArray();
				JSONArray bookNames = mJsonData.names();
				if (itemId != null && bookNames != null) {
					for (int i = 0; i < bookNames.length(); i++) {
						// A book without a book_content array throws here, and the whole reply
						// falls back to [].
						JSONArray bookItems = mJsonData.getJSONObject(
								bookNames.getString(i)).getJSONArray(BOOK_CONTENT);
						for (int j = 0; j < bookItems.length(); j++) {
							// Exact, case-sensitive match on item_id; a book holding the item
							// twice adds its name twice.
							if (bookItems.getJSONObject(j).getString("item_id")
									.equals(itemId))
								jsonBaseArray.put(bookNames.getString(i));
						}
					}
					callCallback(jsonBaseArray, callback, webView);
				} else if (bookNames == null || bookNames.length() == 0) {
					callCallBackWithEmptyData(callback, webView);
				} else {
					callCallback(bookNames, callback, webView);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				callCallBackWithEmptyData(callback, webView);
			}
		}
	}

	/**
	 * Refreshes the cache without calling the template back.
	 */
	public void downloadBookData() {
		downloadBookData(false, null, null);
	}

	/**
	 * This method builds the book data to send for a rename
	 * 
	 * @param existingName
	 * @param newName
	 */
	public JSONObject getBookDataWithNewName(String existingName, String newName) {
		// Body shape {"name": newName, "content": [...]}, with content [] when the cached book has
		// no book_content.
		if (mJsonData != null && mJsonData.has(existingName)) {
			try {
				final JSONObject jsonBodyForServer = new JSONObject();
				jsonBodyForServer.put(PARAM_NAME, newName);

				if (!mJsonData.getJSONObject(existingName).isNull(BOOK_CONTENT))
					jsonBodyForServer.put("content", mJsonData
							.getJSONObject(existingName).getJSONArray(BOOK_CONTENT));
				else {
					jsonBodyForServer.put("content", new JSONArray());
				}
				return jsonBodyForServer;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * This method create the JSON Array which is used to send the data to
	 * server
	 * 
	 * @param bookName
	 *            : book name
	 * @param itemIdCollection
	 *            : comma separated ids of the items to be added in book
	 * @return : Returns the book JSON Array
	 */
	private JSONArray createJsonObject(String bookName, String itemIdCollection) {
		JSONArray bookItems = new JSONArray();
		GarlalixCruzActivity garlalixCruzActivity = (GarlalixCruzActivity) this.mActivity
				.get();
		String[] itemIds = itemIdCollection.split(",");
		for (String itemId : itemIds) {
			JSONObject bookItem = garlalixCruzActivity.getArticleData(itemId);
			if (garlalixCruzActivity.getArticleData(itemId) != null) {
				bookItems.put(bookItem);
			}
		}
		return bookItems;
	}

	/**
	 * Rebuilds the book content in the order of the given ids, matching item_id
	 * case-insensitively. With content [a1, b2, c3] and ids "c3,a1", the result is [c3, a1]:
	 * unknown ids and unlisted items are dropped, and on a JSON error the part built so far is
	 * returned.
	 */
	private JSONArray getBookDataAfterChangingOrder(String itemIdsCollection) {
		JSONArray bookContentSorted = new JSONArray();
		GarlalixCruzActivity garlalixCruzActivity = (GarlalixCruzActivity) this.mActivity
				.get();
		String[] itemIds = itemIdsCollection.split(",");
		JSONArray currentJsonData = garlalixCruzActivity.getCurrentDtoData();

		try {
			JSONArray bookContent = currentJsonData.getJSONObject(0)
					.getJSONArray(BOOK_CONTENT);
			for (int i = 0; i < itemIds.length; i++) {
				for (int j = 0; j < bookContent.length(); j++) {
					if (bookContent.getJSONObject(j).getString("item_id")
							.equalsIgnoreCase(itemIds[i])) {
						bookContentSorted.put(bookContent.getJSONObject(j));
						break;
					}
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bookContentSorted;
	}

	/**
	 * This method merges the newly added items with existing book
	 * 
	 * @param bookName
	 *            :Book name
	 * @param incomingBookJsonArray
	 *            : New book JSON Array
	 * @return : Returns book JSON Array after articles get added
	 */
	public JSONArray getBookDataAfterAddingItems(String bookName,
			JSONArray incomingBookJsonArray) {
		try {
			// Both names point to the same array, so the returned array already holds the appended
			// cached items.
			JSONArray finalJsonArray = incomingBookJsonArray;
			if (mJsonData.has(bookName)) {
				JSONArray oldData = mJsonData.getJSONObject(bookName)
						.getJSONArray(BOOK_CONTENT);
				int length = oldData.length();
				for (int i = 0; i < length; i++) {
					// The cast assumes every cached content entry is an object; anything else ends
					// up in the catch, which returns the array as built so far.
					JSONObject jsonObject = (JSONObject) oldData.get(i);
					finalJsonArray.put(jsonObject);
				}
			}
			return incomingBookJsonArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return incomingBookJsonArray;
	}

	/**
	 * This method removes the Article from the Book before sending to server
	 * and Cache
	 * 
	 * @param bookName
	 *            : Book name
	 * @param itemIdCollection
	 *            : comma separated ids of the items to remove
	 * @return : JSON Array to be sent to Server
	 */
	public JSONArray getBookDataAfterRemovingArticles(String bookName,
			String itemIdCollection) {
		JSONArray jsonObject = null;
		try {
			// Keeps each open-page item whose item_id matches none of the given ids, ignoring
			// case. With content [a1, b2, c3] and ids "B2", the result is [a1, c3].
			JSONArray docContentArray = mBookArticlesData.getJSONObject(0)
					.getJSONArray(BOOK_CONTENT);
			jsonObject = new JSONArray();
			String[] arrayStr = itemIdCollection.split(",");
			for (int i = 0; i < docContentArray.length(); i++) {
				boolean isNeedToAdd = true;
				for (int j = 0; j < arrayStr.length; j++) {
					if (docContentArray.getJSONObject(i).getString("item_id")
							.equalsIgnoreCase(arrayStr[j])) {
						isNeedToAdd = false;
						break;
					}
				}
				if (isNeedToAdd)
					jsonObject.put(docContentArray.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return jsonObject;
	}

	/**
	 * This method adds the new book to Cache
	 * 
	 * @param bodyObject
	 *            : Book JSON Object
	 * 
	 */
	private void addBookToCache(String bookName, JSONObject bodyObject) {
		// Overwrites any existing value for bookName, then persists the whole map.
		try {
			mJsonData.put(bookName, bodyObject);
			FileManager.cacheBooksFile(mUrl, mJsonData.toString(),
					this.mActivity.get());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mCruzWebView and callback are not used here; the template is called back by the reply
	 * handler after this returns.
	 */
	private void updateBookToCache(String bookName, JSONObject bodyObject,
			final WebView mCruzWebView, final String callback) {
		if (mJsonData.has(bookName)) {
			mJsonData.remove(bookName);
		}
		addBookToCache(bookName, bodyObject);
		// the open book's page: its next change starts from this one
		JSONObject bookPage = mBookArticlesData != null ? mBookArticlesData.optJSONObject(0) : null;
		if (bookPage != null && bookName.equals(bookPage.optString(BOOK_NAME))) {
			// getBook returns the same one-element-array shape that mBookArticlesData expects, or
			// [] if the name is somehow missing.
			mBookArticlesData = getBook(bookName);
		}
	}

	// rename book to cache
	private void renameBookToCache(String oldName, String newName,
			JSONObject bodyObject) {
		// The old key must go first so the book exists only under newName afterwards.
		if (mJsonData.has(oldName)) {
			mJsonData.remove(oldName);
		}
		try {
			addBookToCache(newName, bodyObject);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * This method reports the book events to analytics
	 * 
	 * @param operation
	 *            : Operation which is performed on Book
	 * @param name
	 *            : Event name for analytics
	 * @param eventLabel
	 *            : Book name, or old book name on rename
	 * @param eventValue
	 *            : New book name or null
	 * @param itemIds
	 *            : Affected item ids or null
	 * @param jsonObject
	 *            : Book JSON
	 */
	private void reportBookEvent(String operation, String name,
			String eventLabel, String eventValue, String itemIds,
			JSONObject jsonObject) {
		// On a rename, eventLabel is the old name and eventValue the new one: "A" renamed to "B"
		// sends GarlalixEventOldBookName=A and GarlalixEventBookName=B. Otherwise only
		// GarlalixEventBookName is set. bookid and bitlyId are copied from the book JSON when
		// present.
		try {
			Map<String, String> params = new HashMap<String, String>();
			if (itemIds != null) {
				params.put("GarlalixEventItemIds", itemIds);
			}

			if (operation != null) {
				params.put("GarlalixEventOperation", operation);
			}
			if (eventValue != null) {
				params.put("GarlalixEventOldBookName", eventLabel);
				params.put("GarlalixEventBookName", eventValue);
			} else
				params.put("GarlalixEventBookName", eventLabel);

			if (jsonObject.has(BOOK_ID)) {
				params.put("GarlalixEventBookID",
						jsonObject.getString(BOOK_ID));
			}
			if (jsonObject.has(BITLY_ID)) {
				params.put("GarlalixEventBitlyID",
						jsonObject.getString(BITLY_ID));
			}

			AnalyticsFactory.getAnalyticsInstance().reportBookEvent(name, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method returns the Book Json which is Stored in Cache
	 * 
	 */

	public JSONObject getData() {
		// Returns the live map, not a copy; changes made by callers affect this cache but are not
		// written to the file.
		return mJsonData;
	}

	public void setData(JSONObject mJsonData2) {
		// Replaces the map in memory only; the file is rewritten on the next cache change.
		this.mJsonData = mJsonData2;
	}

	/**
	 * This method gives the book item for the current selected book
	 * 
	 * @return : Returns the Book item Array
	 */
	public JSONArray getBookArticles() {

		JSONArray bookItems = null;
		try {
			// Reads book_content of the open page's first element; a missing element or list
			// yields [].
			bookItems = mBookArticlesData.getJSONObject(0).getJSONArray(
					BOOK_CONTENT);
		} catch (JSONException e) {
			e.printStackTrace();
			bookItems = new JSONArray();
		}

		return bookItems;
	}

	/**
	 * This method gives the book item for the particular book name
	 * 
	 * @param bookName
	 *            : Name of bookName to search
	 * @return : Returns the Book item Array
	 */
	public JSONArray getBook(String bookName) {
		// Returns [book] when the name is a key, [] when it is not or the cache is empty, and null
		// only on a JSON error.
		JSONArray bookItems = null;
		try {
			bookItems = new JSONArray();
			if (mJsonData != null && mJsonData.length() != 0) {
				for (int i = 0; i < mJsonData.names().length(); i++) {

					if (mJsonData.names().get(i).equals(bookName)) {
						bookItems.put(mJsonData.getJSONObject(bookName));
						return bookItems;
					}
				}
				return bookItems;
			} else {
				return bookItems;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			bookItems = null;
		}

		return bookItems;
	}

	/**
	 * Download book data. native Background task.
	 */
	public void downloadBookData(final boolean update,
			final String callback, final WebView webView) {

		// An empty book name gives the URL of the user's whole book list.
		String bookListUrl = getServerUrl("");
		HttpTask.HttpRequest DownloadAppConfigRequest = new HttpTask.HttpRequest();
		DownloadAppConfigRequest.url = bookListUrl;
		DownloadAppConfigRequest.method = 0;

		HttpTask tasKBookJsonData = new HttpTask(
				0,
				new HttpTask.HttpCallback() {
					@Override
					public void callback(int identifier, HttpTask.HttpResponse response) {
						try {
							if (response == null || response.response == null) {
								return;
							}
							// Re-keys the server's array by book_name, e.g.
							// [{"book_name":"Travel",...}] becomes {"Travel": {...}}. A repeated
							// name keeps the later object.
							JSONObject finalJson = new JSONObject();
							JSONArray bookArray = new JSONArray(
									response.response.toString());

							for (int i = 0; i < bookArray.length(); i++) {
								JSONObject bookObject = bookArray
										.getJSONObject(i);
								String key = bookObject.getString(BOOK_NAME);
								finalJson.put(key, bookObject);
							}

							UserSettingManager manager = UserSettingManager
									.getInstance(BookJsonManager.this.mActivity
											.get());
							UserSettings settings = manager.getUserSettings();
							// The file is saved, and mJsonData reloaded from it, only under this
							// storage condition and when user settings exist; otherwise the
							// download leaves the cache unchanged.
							if (FileManager.getSDcardInfo() == 2
									&& settings != null) {
								String fileName = AQUtility.getMD5Hex(mUrl);
								File sdCacheDir = FileManager
										.getBooksDirectory(BookJsonManager.this.mActivity
												.get());
								FileManager.saveJsonFile(sdCacheDir, fileName,
										finalJson);

								mJsonData = new JSONObject(getFileData());
							}

							// Update webView for the newly downloaded book
							// data
							if (update) {
								callCallback(mJsonData.names(), callback,
										webView);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, null, null, this.mActivity.get());
		tasKBookJsonData.executeOnExecutor(
				BaseApplication.MAIN_THREAD_EXECUTOR, DownloadAppConfigRequest);

	}

	public void setBookArticlesData(JSONArray selItemsArr) {
		// Set by the page showing a book; it must hold the book object at index 0 for removals and
		// getBookArticles to work.
		this.mBookArticlesData = selItemsArr;
	}

	public JSONArray getBookArticlesData() {
		return mBookArticlesData;
	}

	/**
	 * Calls the template with {"tag": tag, "result": true} on success or just {"result": false}.
	 * For example, success for "Travel" with callback "cb" runs
	 * oTmpl["cb"]({"tag":"Travel","result":true}).
	 */
	private void callCallback(boolean status, String tag, String callback,
			WebView mCruzWebView2) {
		try {
			JSONObject jsonObject = new JSONObject();
			if (status) {
				jsonObject.put("tag", tag);
			}
			jsonObject.put("result", status);

			String callMethod = templateFunction(callback)
					+ "("
					+ jsonObject.toString()
					+ ")";
			Utility.executejavaScript(callMethod, mCruzWebView2, this.mActivity.get());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void callCallBackWithEmptyData(String callback, WebView webView) {
		// Passes an empty array literal, e.g. oTmpl["cb"]([]).
		String callMethod = templateFunction(callback) + "([]" + ")";

		Utility.executejavaScript(callMethod, webView, this.mActivity.get());
	}

	private void callCallback(JSONArray jsonArray, String callback,
			WebView mCruzWebView2) {

		// Passes the array as a JavaScript literal argument, so the template receives parsed data,
		// not a string.
		String callMethod = templateFunction(callback)
				+ "("
				+ jsonArray.toString()
				+ ")";
		Utility.executejavaScript(callMethod, mCruzWebView2, this.mActivity.get());

	}

	/**
	 * Turns a dotted name into a bracket lookup on oTmpl: "book.done" becomes
	 * oTmpl["book"]["done"]. Each part is JSON-quoted, so quotes or backslashes in it stay inside
	 * a string literal, and a null name becomes oTmpl["null"].
	 */
	private static String templateFunction(String name) {
		StringBuilder reference = new StringBuilder("oTmpl");
		for (String part : String.valueOf(name).split("\\.")) {
			reference.append('[').append(JSONObject.quote(part)).append(']');
		}
		return reference.toString();
	}

	/**
	 * This method returns the base URL for the server
	 * 
	 * @param bookName
	 *            : name of the book for URL
	 * @return : URL with book name
	 */

	private String getServerUrl(String bookName) {
		// The book name is inserted into the URL as given; only the user id is URL-encoded, by
		// getUserId.
		return this.mActivity.get().getString(R.string.base_url)
				+ this.mActivity.get().getString(R.string.book_url,
						GarlalixCruzActivity.mNetID, getUserId(),
						bookName)
				+ "?modDevid=" + GarlalixCruzActivity.uniqueId;
	}

	/*
	 * This method returns the base URL for the server with the operation
	 */

	private String getServerUrl(String bookName, String operation) {
		// Adds "/<operation>" after the book path, before the query string.
		return this.mActivity.get().getString(R.string.base_url)
				+ this.mActivity.get().getString(R.string.book_url,
						GarlalixCruzActivity.mNetID, getUserId(),
						bookName) + File.separator
				+ operation + "?modDevid="
				+ GarlalixCruzActivity.uniqueId;
	}

	/**
	 * with owner type
	 * 
	 * @param bookName
	 * @return
	 */
	private String getServerUrlWithAppType(String bookName) {
		// Same as getServerUrl, plus the ownBy flag from getOwnerType; add, remove, reorder and
		// delete use this form.
		return this.mActivity.get().getString(R.string.base_url)
				+ this.mActivity.get().getString(R.string.book_url,
						GarlalixCruzActivity.mNetID, getUserId(),
						bookName)
				+ "?modDevid=" + GarlalixCruzActivity.uniqueId
				+ "&ownBy=" + getOwnerType();
	}

	/**
	 * "1" when a signed-in user id exists, otherwise "0".
	 */
	private String getOwnerType() {
		if (!TextUtils.isEmpty(Utility.getUserId(this.mActivity.get()))) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Falls back to the device's unique id when no user id is set; otherwise returns the user id
	 * URL-encoded, e.g. "a b@c" becomes "a+b%40c". If encoding failed, the unique id is kept.
	 */
	public String getUserId() {
		String userId = GarlalixCruzActivity.uniqueId;
		if (!TextUtils.isEmpty(Utility.getUserId(this.mActivity.get()))) {
			try {
				userId = URLEncoder.encode(
						Utility.getUserId(this.mActivity.get()), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return userId;
	}

	/**
	 * This method downloads the book data based on the URL
	 * 
	 * @param url
	 *            : Server Book URL
	 */
	public void downloadBook(String url, final HttpTask.HttpCallback httpCallback) {

		// Fetches any book URL for the caller's callback; nothing here parses or caches the reply.
		HttpTask.HttpRequest request = new HttpTask.HttpRequest();
		request.url = url;
		request.method = 0;
		Map<String, String> header = new HashMap<String, String>();
		header.put("Accept",
				"text/json");
		request.httpHeaders = header;
		HttpTask task = new HttpTask(0,
				httpCallback, null, null, this.mActivity.get());
		task.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, request);
	}

}
