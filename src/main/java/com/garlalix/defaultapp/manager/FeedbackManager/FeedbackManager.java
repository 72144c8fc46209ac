/*
 * Keeps an in-memory and on-disk cache of reviews and their replies for one feedback URL, and
 * connects a WebView template (scripts of the form "oTmpl.<name>(...)") with a feedback server
 * reached through HttpTask. Writes take two steps: addReview and addReply store a
 * TemplateCallBack, then ask the template's data-provider function for its data, and only when
 * that callback's setResult runs is the data posted. Server replies are passed to the named
 * template function, and on success they update the cache, save it to disk and report an analytics
 * event. getReviews and getReplies answer from the cache unless the map asks for a refresh, in
 * which case they download instead. Every method shares the single instance's mJsonData and
 * reaches the Android context through the weakly held activity, so the activity must still be
 * alive whenever a method or callback runs.
 */
package com.garlalix.defaultapp.manager.FeedbackManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.androidquery.util.AQUtility;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.manager.BaseManager;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.UrlManager;
import com.garlalix.defaultapp.net.HttpTask;
import com.garlalix.defaultapp.net.HttpTask.HttpCallback;
import com.garlalix.defaultapp.net.HttpTask.HttpRequest;
import com.garlalix.defaultapp.net.HttpTask.HttpResponse;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class FeedbackManager extends BaseManager {

  /**
   * Tag for the debug log of each request URL sent by callFeedbackServerApi.
   */
  private final String TAG = FeedbackManager.class.getSimpleName();

  /**
   * The one shared instance, built on the first getInstance call and dropped by destroy.
   */
  private static FeedbackManager mInstance;

  private final UrlManager mUrlManager;
  /**
   * Built once in the constructor from the base app URL, the net id and the device's unique id.
   * Its MD5 hex names the cache file that getFileData reads, and it is the first argument of every
   * cacheFeedbackFile call, so reads and writes stay keyed to the same value.
   */
  private final String mUrl;

  /**
   * Cache shaped as entity id -> (review id -> review JSON), where a review may hold a "replies"
   * array. It starts empty and is replaced by loadLocalData, by a successful full download, or by
   * setData.
   */
  private JSONObject mJsonData = new JSONObject();
  /**
   * Every method calls get() on this without a null check, so all calls need the activity that
   * created the instance to still be alive.
   */
  private WeakReference<Activity> mActivity;

  /**
   * Replaced on each addReview or addReply call, so only the most recent pending write receives
   * the template's result.
   */
  public TemplateCallBack mTemplateCallBack;


  /**
   * Keys used in the JSON sent to the server and in the cached review and reply objects.
   */
  public static final String BITLY_ID = "bitlyId";
  public static final String PARENT_ID = "parent_id";
  public static final String ENTITY_ID = "entity_id";
  public static final String OWNER_ID = "owner_id";
  public static final String TITLE = "title";
  public static final String DESCRIPTION = "description";
  public static final String RATING = "rating";
  private final static String ENTITY_TYPE = "entity_type";
  public static final String SUCCESS = "success";
  public static final String REVIEW_MAP = "review_map";
  public static final String DATA = "data";
  public static final String REPLIES = "replies";
  public static final String ACTION = "action";
  public static final String GET_REPLIES = "get_replies";
  public static final String OWN_BY = "ownBy";
  public static final String MOD_DEV_ID = "modDevid";
  public static final String POST = "post";
  public static final String GET = "get";
  public static final String ID = "id";
  public static final String LAST_MODIFIED_DEVICE_ID = "last_modified_device_id";

  /**
   * Keys read from the string map stored in the Bundle under REVIEW_MAP.
   */
  public static final String PARAM_ITEM_ID = "itemId";
  public static final String PARAM_REVIEW_ID = "reviewId";
  public static final String PARAM_ITEM_TYPE = "itemType";
  public static final String PARAM_DATA_PROVIDER = "dataProvider";
  public static final String PARAM_REPLY_ID = "replyId";

  /**
   * Its value goes through Boolean.parseBoolean, so only "true" (in any letter case) forces a
   * download; any other value reads from the cache.
   */
  public static final String PARAM_REFRESH = "refresh";


  /**
   * The order of steps matters: mUrlManager must exist before mUrl is formatted with its net id,
   * and loadLocalData runs last because getFileData derives the file name from mUrl.
   */
  private FeedbackManager(final Activity activity) {
    mActivity = new WeakReference<Activity>(activity);
    mUrlManager = UrlManager.getInstance(mActivity.get());
    mUrl = ConfigurationManager.getBaseAppUrl(mActivity.get())
        + mActivity.get().getString(R.string.feedback, mUrlManager.getNetId(), GarlalixCruzActivity.uniqueId);
    loadLocalData();
  }

  /**
   * The activity is used only on the first call; later calls return the existing instance, which
   * keeps the first activity until destroy runs.
   */
  public static FeedbackManager getInstance(final Activity activity){
    if(mInstance == null){
      mInstance =  new FeedbackManager(activity);
    }
    return mInstance;
  }

  /**
   * After this, the next getInstance builds a fresh instance with the new activity and reloads the
   * cache from disk.
   */
  public static void destroy() {
    mInstance = null;
  }

  /**
   * Parses the cached file when FileManager reports it exists. On any exception the previous
   * mJsonData (initially an empty object) stays in place.
   */
  public  void loadLocalData() {
    try {
      if (FileManager.isFeedbackAvailable(mActivity.get())){
        mJsonData = new JSONObject(getFileData());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Looks up the file named by the MD5 hex of mUrl inside the feedback directory and returns
   * whatever FileManager reads from it.
   */
  public String getFileData() {
    final String fileName = AQUtility.getMD5Hex(mUrl);
    final File file = new File(FileManager.getFeedbackDirectory(mActivity.get()), fileName);
    final String data = FileManager.getFileFromCache(file);
    return data;

  }

  /**
   * Sends the given JSON body to serverUrl with method code 1, the same code downloadData uses,
   * and delivers the result to callBack through the supplied main-thread handler.
   */
  public void callFeedbackServerApi(final String serverUrl, final String json,
                                    final HttpCallback callBack, final Handler mainThreadHandler){
    HttpRequest httpRequest = new HttpRequest();
    httpRequest.url = serverUrl;
    httpRequest.method = 1;

    // With a null json no body is attached. If the encoding fails, a null entity is set.
    if(json != null){
      StringEntity se = null;
      try {
        // Assume UTF-8 encoding
        se = new StringEntity(json, HTTP.UTF_8);
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      httpRequest.setEntity(se);
    }
    // The JSON content-type header is set even when there is no body.
    httpRequest.postHeader  = new BasicHeader("Content-type", "application/json");

    Log.d(TAG, ">>> Request url : " + serverUrl );
    // Request id 0. The task runs on BaseApplication.MAIN_THREAD_EXECUTOR.
    HttpTask httpTask = new HttpTask(0, callBack, null, mainThreadHandler, mActivity.get());
    httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
  }


  /**
   * First stores a callback, then runs "oTmpl.<dataProvider>()" in the WebView. For example, a
   * data provider named "getData" runs "oTmpl.getData()". Nothing is posted until setResult is
   * called on mTemplateCallBack with the template's JSON.
   */
  @SuppressWarnings("unchecked")
  public void addReview(final Bundle bundle, final Handler mainThreadHandler) {

    final Map<String, String> map = (Map<String, String>) bundle
        .getSerializable(REVIEW_MAP);
    final String reviewId = map.get(PARAM_REVIEW_ID);
    final String itemId = map.get(PARAM_ITEM_ID);
    final String itemType = map.get(PARAM_ITEM_TYPE);
    final String callback = map.get("callback");
    final WebView webView = ((WebView) bundle
        .getSerializable("webview_type"));


    mTemplateCallBack = null;
    // The callback captures this call's review id, item id, item type, callback name and WebView,
    // so a later call that replaces mTemplateCallBack cannot change them.
    mTemplateCallBack = new TemplateCallBack() {

      @Override
      public void setResult(String result) {
        String url = null;
        try {
          String eventType = "Add";
          if (Utility.isNetworkAvailable(mActivity.get())) {
            // With no review id, the call goes to review_url as an "Add". With one, it goes to
            // update_review_url with the review id appended and is reported as an "Update".
            if (reviewId == null) {
              url = mActivity.get().getString(R.string.base_url)
                  + mActivity.get().getString(R.string.review_url,
                  GarlalixCruzActivity.mNetID, itemType, itemId);
            } else {
              url = mActivity.get().getString(R.string.base_url)
                  + mActivity.get().getString(R.string.update_review_url,
                  GarlalixCruzActivity.mNetID, itemType, itemId, reviewId);
              eventType="Update";
            }

            // The template result is extended with action "post", the owner type and the device id
            // before it is posted.
            final JSONObject jsonObject = getJsonDataWithAdditionalParam(result);
            // Add data to SERVER.
            callFeedbackServerApi(url, jsonObject.toString(),
                getAddReviewHttpCallBack(eventType, callback, webView),
                mainThreadHandler);
          } else {
            // Offline: the template gets {"success":false} and an alert is shown. Nothing is
            // posted or cached.
            callCallback(false, null, callback, webView);
            Utility.displayAlert(mActivity.get(),
                R.string.connection_error, R.string.connection_error_msg,
                R.string.ok, null);
          }

        } catch (JSONException e) {
          // A result that is not valid JSON is only printed, so the template gets no reply for
          // this write.
          e.printStackTrace();
        }
      }
    };
    final String dataProviderMethodName = map.get(PARAM_DATA_PROVIDER);
    final String js = "oTmpl." + dataProviderMethodName + "()";
    Utility.executejavaScript(js, webView, mActivity.get());
  }

  /**
   * The raw server response is always passed to the template first. On success only the first
   * element of "data" is cached, under its own entity_id, and reported.
   */
  private HttpCallback getAddReviewHttpCallBack(final String eventType, final String callback,
                                                final WebView webView) {

    return new HttpCallback() {

      @Override
      public void callback(final int id, final HttpResponse reponse) {
        // A missing response or body reaches neither the template nor the cache.
        if(reponse != null && reponse.response != null){
          try {
            final JSONObject responseJsonObject = new JSONObject(reponse.response);

            final String js = "oTmpl." + callback + "(" + responseJsonObject.toString() + ")";
            Utility.executejavaScript(js, webView, mActivity.get());

            if(responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)){
              final JSONArray reviewArray = responseJsonObject.getJSONArray(DATA);
              if(reviewArray.length() > 0){
                final JSONObject reviewData = reviewArray.getJSONObject(0);

                final String entityId = reviewData.getString(ENTITY_ID);
                addFeedbackToCache(entityId, reviewData);
                reportFeedbackEvent(eventType, reviewData);
              }
            }
          } catch (JSONException e) {
            e.printStackTrace();
            callCallback(false, null, callback, webView);
          }
        }
      }
    };
  }

  /**
   * Same two-step flow as addReview, but for a reply to reviewId. With no reply id it posts to
   * reply_url as an "Add", otherwise to update_reply_url as an "Update".
   */
  public void addReply(final Bundle bundle, final Handler mainThreadHandler) {

    @SuppressWarnings("unchecked")
    final Map<String, String> map = (Map<String, String>) bundle.getSerializable(REVIEW_MAP);
    final String reviewId = map.get(PARAM_REVIEW_ID);
    final String replyId = map.get(PARAM_REPLY_ID);
    final String callback = map.get("callback");
    final WebView webView = ((WebView)bundle.getSerializable("webview_type"));

    mTemplateCallBack = null;
    mTemplateCallBack = new TemplateCallBack() {

      @Override
      public void setResult(String result) {
        String url = null;
        try {
          String eventType = "Add";
          if (Utility.isNetworkAvailable(mActivity.get())) {
            if (replyId == null) {
              url = mActivity.get().getString(R.string.base_url)
                  + mActivity.get().getString(R.string.reply_url,
                  GarlalixCruzActivity.mNetID, reviewId);
            } else {
              url = mActivity.get().getString(R.string.base_url)
                  + mActivity.get().getString(R.string.update_reply_url,
                  GarlalixCruzActivity.mNetID, reviewId, replyId);
              eventType = "Update";
            }
            final JSONObject jsonObject = getJsonDataWithAdditionalParam(result);
            // Add data to SERVER.
            callFeedbackServerApi(url, jsonObject.toString(),
                getAddReplyHttpCallBack(reviewId, replyId, eventType, callback, webView), mainThreadHandler);
          } else {
            callCallback(false, null, callback, webView);
            Utility.displayAlert(mActivity.get(),
                R.string.connection_error, R.string.connection_error_msg,
                R.string.ok, null);
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    };
    final String dataProviderMethodName = map.get(PARAM_DATA_PROVIDER);
    final String js = "oTmpl." + dataProviderMethodName + "()";
    Utility.executejavaScript(js, webView, mActivity.get());
  }

  /**
   * After a successful response, the first reply in "data" is merged into the cached review's
   * replies through saveReplyInDevice and then reported.
   */
  private HttpCallback getAddReplyHttpCallBack(final String reviewId, final String replyId,
                                                  final String eventType, final String callback,
                                                  final WebView webView) {

    return new HttpCallback() {

      @Override
      public void callback(final int id, final HttpResponse reponse) {
        if(reponse != null && reponse.response != null){
          try {
            final JSONObject responseJsonObject = new JSONObject(reponse.response);
            final String js = "oTmpl." + callback + "("
                + responseJsonObject.toString() + ")";
            Utility.executejavaScript(js, webView, mActivity.get());
            if(responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)){
              final JSONArray data = responseJsonObject.getJSONArray(DATA);
              if(data.length() > 0){
                final JSONObject replyData = data.getJSONObject(0);
                saveReplyInDevice(replyData, reviewId, replyId);
                reportFeedbackEvent(eventType, replyData);
              }
            }
          } catch (final JSONException e) {
            e.printStackTrace();
            // Also reached when saveReplyInDevice throws, for example when a cached reply lacks an
            // "id".
            callCallback(false, null, callback, webView);
          }
        }
      }
    };
  }

  /**
   * Finds the first entity, in names() order, whose object holds reviewId, updates that review's
   * replies, saves the whole cache and stops. When no entity holds the review, nothing changes and
   * nothing is written.
   */
  private void saveReplyInDevice(final JSONObject replyData, final String reviewId,
                                    final String replyId)
      throws JSONException {
    if (mJsonData != null) {
      for (int i = 0; mJsonData.names() != null && i < mJsonData.names().length(); i++) {
        String entityId = mJsonData.names().get(i).toString();
        final JSONObject reviewObject = mJsonData
            .getJSONObject(entityId);
        if (reviewObject.has(reviewId)) {
          JSONArray replies = null;
          final JSONObject review = reviewObject.getJSONObject(reviewId);
          if(review.optJSONArray(REPLIES)!= null){
            replies = review.getJSONArray(REPLIES);
          }else{
            replies = new JSONArray();
          }
          // An edit removes the entry with the matching id and appends the new data at the end.
          // For example, with [a, b, c] and an edit of b, k=1 matches, giving [a, c] and then [a,
          // c, b'], so the edited reply moves to the end.
          if (replyId != null) {
            // Edit data.
            for(int k=0;k<replies.length();k++) {
              if (replies.getJSONObject(k).getString(ID).equals(replyId)) {
                replies.remove(k);
                replies.put(replyData);
              }
            }
          } else {
            // Add data in json.
            replies.put(replyData);
          }
          review.put(REPLIES, replies);
          FileManager.cacheFeedbackFile(mUrl, mJsonData.toString(), mActivity.get());
          break;
        }
      }
    }
  }

  /**
   * With refresh set, it downloads (all reviews when itemId is null, otherwise one entity's) and
   * lets the HTTP callback reply. Otherwise it answers at once from the cache.
   */
  @SuppressWarnings("unchecked")
  public void getReviews(final Bundle bundle, final Handler mainThreadHandler) {
    final Map<String, String> map = (Map<String, String>) bundle
        .getSerializable(REVIEW_MAP);
    final String itemId = map.get(PARAM_ITEM_ID);
    final String itemType = map.get(PARAM_ITEM_TYPE);
    final String callback = map.get("callback");
    final WebView webView = ((WebView) bundle.getSerializable("webview_type"));
    boolean isRefresh = false;
    if(map.containsKey(PARAM_REFRESH)){
      isRefresh = Boolean.parseBoolean(map.get(PARAM_REFRESH).toString());
    }
    if(isRefresh){
      downloadReviewData(itemId, itemType, true, callback, webView, null);
    }else{
      if(itemId == null){
        sendAllReviews(callback, webView);

      }else{
        sendReviewsForEntity(map, callback, webView);

      }
    }

    }

  /**
   * Flattens every cached review of every entity into one array in names() order and sends it as
   * success true. If parsing fails partway, the reviews gathered so far are still sent.
   */
  private void sendAllReviews(final String callback, final WebView webView) {
    final JSONArray reviews = new JSONArray();
      if (mJsonData != null) {
        try {
          for (int i = 0; mJsonData.names() != null && i < mJsonData.names().length(); i++) {
            final String entityId = mJsonData.names().get(i).toString();
            final JSONObject reviewObject = mJsonData.getJSONObject(entityId);
            for (int j = 0; j < reviewObject.names().length(); j++) {
              String reviewId = reviewObject.names().get(j).toString();
              reviews.put(reviewObject.getJSONObject(reviewId));
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    callCallback(true, reviews, callback, webView);
  }

  /**
   * An item with no cached entry gets an empty array with success true.
   */
  private void sendReviewsForEntity(final Map<String, String> map,
                                    final String callback, final WebView webView) {
    final String itemId = map.get(PARAM_ITEM_ID);
      final JSONArray jsonArray = new JSONArray();
      try {
        if (mJsonData != null && mJsonData.has(itemId)) {
          final JSONObject reviewObject = mJsonData.getJSONObject(itemId);
          for (int i = 0; i < reviewObject.names().length(); i++) {
            String reviewId = reviewObject.names().get(i).toString();
            jsonArray.put(reviewObject.getJSONObject(reviewId));
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    callCallback(true, jsonArray, callback, webView);
  }

  /**
   * With refresh set, it downloads reply_url for the review and lets getRepliesHttpCallBack reply
   * and update the cache. Otherwise it reads the replies from the cached review.
   */
  public void getReplies(final Bundle bundle, final Handler mainThreadHandler) {

    @SuppressWarnings("unchecked")
    final Map<String, String> map = (Map<String, String>) bundle.getSerializable(REVIEW_MAP);
    final String reviewId = map.get(PARAM_REVIEW_ID);
    String entityId = map.get(PARAM_ITEM_ID);
    final String callback = map.get("callback");
    final WebView webView = ((WebView)bundle.getSerializable("webview_type"));
    boolean isRefresh = false;
    if(map.containsKey(PARAM_REFRESH)){
      isRefresh = Boolean.parseBoolean(map.get(PARAM_REFRESH).toString());
    }
    if(isRefresh){
      final String serverUrl = mActivity.get().getString(R.string.base_url)
          + mActivity.get().getString(R.string.reply_url,
          GarlalixCruzActivity.mNetID, reviewId);
      downloadData(serverUrl, getRepliesHttpCallBack(entityId, reviewId, callback, webView));

    }else{
      // When mJsonData is null the template gets no reply at all.
      if(mJsonData != null){
        JSONArray array = null;
        try {
          array = new JSONArray();
          JSONObject reviewObj = new JSONObject();
          if(entityId == null){
            // If entity id is null then search all the entities for that particular review.
            for(int i=0; mJsonData.names() != null && i<mJsonData.names().length();i++){
              entityId = mJsonData.names().get(i).toString();
              final JSONObject review = mJsonData.getJSONObject(entityId);
              if(review.has(reviewId)){
                reviewObj = review;
                break;
              }
            }
          }else{
            // If entity id is not null then search in only that particular entity.
            if(mJsonData.has(entityId)){
              reviewObj = mJsonData.getJSONObject(entityId);
            }
          }
          if(reviewObj.has(reviewId)){
            final JSONObject reviewData = reviewObj.getJSONObject(reviewId);
            // With this JSON library, getJSONArray throws when the key is missing, so a cached
            // review without "replies" leads to the catch and a success false reply with an empty
            // array.
            if(reviewData.getJSONArray(REPLIES) != null){
              array = reviewData.getJSONArray(REPLIES);
            }else{
              array = new JSONArray();
            }
          }
          callCallback(true, array, callback, webView);
        } catch (JSONException e) {
          e.printStackTrace();
          callCallback(false, new JSONArray(), callback, webView);
        }
      }

    }
  }

  /**
   * Passes the raw response to the template. Then, on success with a non-empty "data", it replaces
   * the cached review's whole replies array with the downloaded one and saves the cache.
   */
  private HttpCallback getRepliesHttpCallBack(final String entityId, final String reviewId,
      final String callback, final WebView webView) {

    return new HttpCallback() {

      @Override
      public void callback(final int id, final HttpResponse reponse) {
        try {
         if(reponse != null && reponse.response != null) {
           final JSONObject responseJsonObject = new JSONObject(reponse.response);

           final String js = "oTmpl." + callback + "(" + responseJsonObject.toString() + ")";
           Utility.executejavaScript(js, webView, mActivity.get());
           if(responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)){
             final JSONArray replyData = responseJsonObject.getJSONArray(DATA);
             if(replyData.length() > 0){
               JSONObject reviewObject = null;
               // The review is found as in getReplies: the first entity holding reviewId, or only
               // the given entity. If neither is found, the cache is left alone.
               if (entityId == null) {
                 for (int i = 0; mJsonData.names() != null && i < mJsonData.names().length(); i++) {
                   String entityId = mJsonData.names().get(i).toString();
                   final JSONObject reviewObj = mJsonData
                       .getJSONObject(entityId);
                   if (reviewObj.has(reviewId)) {
                     reviewObject = reviewObj;
                     break;
                   }
                 }
               } else {
                 if (mJsonData.has(entityId)) {
                   reviewObject = mJsonData.getJSONObject(entityId);
                 }
               }
               if (reviewObject != null) {
                 // If the entity is cached but lacks reviewId, this throws and the template gets a
                 // success false reply.
                 reviewObject.getJSONObject(reviewId).put(REPLIES, replyData);
                 FileManager.cacheFeedbackFile(mUrl, mJsonData.toString(), mActivity.get());
               }
             }
           }
         }

        } catch (JSONException e) {
          e.printStackTrace();
          callCallback(false, null, callback, webView);
        }
      }
    };
  }

  /**
   * Inserts or replaces the review under its "id" inside the entity's object, creating that object
   * for a new entity. It then writes the whole cache to disk. A review without "id" throws, and
   * the error is only printed.
   */
  public void addFeedbackToCache(final String entityId, final JSONObject jsonObject) {
    try {
      if (mJsonData.has(entityId)) {
        final String reviewId = jsonObject.getString(ID);
        final JSONObject reviewObject = mJsonData.getJSONObject(entityId);
        if (reviewObject.has(reviewId)) {
          reviewObject.remove(reviewId);
        }
        reviewObject.put(reviewId, jsonObject);
      } else {
        final JSONObject review = new JSONObject();
        final String reviewId = jsonObject.getString(ID);
        review.put(reviewId, jsonObject);
        mJsonData.put(entityId, review);
      }
      FileManager.cacheFeedbackFile(mUrl, mJsonData.toString(), mActivity.get());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Full download with no WebView reply. Only the listener is told when the response has been
   * processed.
   */
  public void downloadFeedbackData(final DownloadFeedbackListener feedbackDownloadListener){
    downloadReviewData(null, null, false, null, null, feedbackDownloadListener);

  }

  /**
   * A null itemId fetches every review for the net id and replaces the whole cache. Otherwise it
   * fetches one item's reviews and replaces only that entity's entry. itemType is used only in the
   * second case.
   */
  public void downloadReviewData(final String itemId, String itemType, boolean updateWebview,
                                 String callback, WebView webView, final DownloadFeedbackListener feedbackDownloadListener) {

    String serverUrl = null;
    HttpCallback httpCallback = null;
    if (itemId == null) {
      // Fetch all the review of particular netid.
      serverUrl = mActivity.get().getString(R.string.base_url)
          + mActivity.get().getString(R.string.get_all_reviews_url,
          GarlalixCruzActivity.mNetID);
      httpCallback = getAllReviewHttpCallBack(updateWebview, callback, webView, feedbackDownloadListener);
    } else {
      // Fetch review for particular entity type and entity id and net id.
      serverUrl = mActivity.get().getString(R.string.base_url)
          + mActivity.get().getString(R.string.review_url,
          GarlalixCruzActivity.mNetID, itemType, itemId == null ? "" : itemId);
      httpCallback = getReviewForEntityHttpCallback(callback, webView);
    }
    downloadData(serverUrl,  httpCallback);
  }

  /**
   * Unlike callFeedbackServerApi, no handler is passed and no content-type header is set. The body
   * always comes from getPostParams.
   */
  private void downloadData(final String serverUrl,  HttpCallback httpCallback) {
    final HttpRequest httpRequest = new HttpRequest();
    httpRequest.url = serverUrl;
    httpRequest.method = 1;

    final StringEntity stringEntity = getPostParams();
    httpRequest.setEntity(stringEntity);
    final HttpTask httpTask = new HttpTask(0, httpCallback, null, null, mActivity.get());
    httpTask.executeOnExecutor(BaseApplication.MAIN_THREAD_EXECUTOR, httpRequest);
  }

  /**
   * Rebuilds the cache from scratch out of the "data" array. For example,
   * [{id:r1,entity_id:e1},{id:r2,entity_id:e1},{id:r3,entity_id:e2}] becomes {e1:{r1,r2},e2:{r3}}.
   */
  private HttpCallback getAllReviewHttpCallBack(final boolean updateWebview,
      final String callback, final WebView webView, final DownloadFeedbackListener feedbackDownloadListener) {

    return new HttpCallback() {

      @Override
      public void callback(final int id, final HttpResponse reponse) {
        try {
          if(reponse != null && reponse.response != null){

            JSONObject resultObject = new JSONObject();
            final JSONObject responseJsonObject = new JSONObject(reponse.response);
            // The template gets the raw response only when the download came from a WebView
            // refresh.
            if(updateWebview){
              final String js = "oTmpl." + callback + "("
                  + responseJsonObject.toString() + ")";
              Utility.executejavaScript(js, webView, mActivity.get());
            }

            if(responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)){

              final JSONArray data = responseJsonObject.getJSONArray(DATA);
              if(data != null && data.length()>0){
                for (int i=0; i < data.length(); i++){
                  final JSONObject reviewData = data.getJSONObject(i);
                  final String entity_id = reviewData.getString(ENTITY_ID);

                  if(resultObject.has(entity_id)) {
                    JSONObject review = resultObject.getJSONObject(entity_id);
                    final String _id = reviewData.getString(ID);
                    review.put(_id, reviewData);
                    resultObject.put(entity_id, review);
                  }else {
                    JSONObject review = new JSONObject();
                    final String _id = reviewData.getString(ID);
                    review.put(_id, reviewData);
                    resultObject.put(entity_id, review);
                  }
                }
              }
            }
            // On success the new object replaces mJsonData, so entries that exist only locally are
            // dropped. A success with an empty "data" leaves an empty cache on disk.
            if(responseJsonObject.has(SUCCESS) && responseJsonObject.getBoolean(SUCCESS)){
              mJsonData = resultObject;
              FileManager.cacheFeedbackFile(mUrl, mJsonData.toString(), mActivity.get());
            }
            // Reached for any parsed response, including success false. A missing response or a
            // JSON error does not reach the listener.
            if(feedbackDownloadListener != null){
              feedbackDownloadListener.onDownloadComplete();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if(updateWebview){
            callCallback(false, new JSONArray(), callback, webView);
          }
        }
      }
    };

  }

  /**
   * On success the template is called twice: first with the raw response, then with
   * {"data":[...],"success":true}.
   */
  private HttpCallback getReviewForEntityHttpCallback(
      final String callback, final WebView webView) {

    final HttpCallback httpCallback = new HttpCallback() {
      @Override
      public void callback(final int id, final HttpResponse reponse) {
        try {
          if(reponse != null && reponse.response != null){
            final JSONObject responseJsonObject = new JSONObject(reponse.response);

            final String js = "oTmpl." + callback + "("
                + responseJsonObject.toString() + ")";
            Utility.executejavaScript(js, webView, mActivity.get());

            if (responseJsonObject.has(SUCCESS)
                    && responseJsonObject.getBoolean(SUCCESS)) {
              final JSONArray data = responseJsonObject.getJSONArray(DATA);
              callCallback(true, data, callback, webView);
              if(data != null && data.length()>0){
                final JSONObject newObject = new JSONObject();
                for (int i=0; i < data.length(); i++){
                  final JSONObject reviewData = data.getJSONObject(i);
                  final String _id = reviewData.getString(ID);
                  newObject.put(_id, reviewData);
                }
                // The entity id comes from the first element alone, so every element is stored
                // under it. The entity's old reviews are replaced rather than merged.
                final String entityId = data.getJSONObject(0).getString(ENTITY_ID);
                if (mJsonData.has(entityId)) {
                  mJsonData.remove(entityId);
                }
                mJsonData.put(entityId, newObject);
                FileManager.cacheFeedbackFile(mUrl, mJsonData.toString(), mActivity.get());
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          callCallback(false, new JSONArray(), callback, webView);
        }
      }
    };
    return httpCallback;
  }

  /**
   * Parses the template result, or starts from an empty object when it is null, and then sets
   * action "post", ownBy and modDevid, overwriting any keys with the same names. For example,
   * {"rating":"4"} from a signed-in user gets ownBy "1".
   */
  private JSONObject getJsonDataWithAdditionalParam(final String result) throws JSONException{
    JSONObject jsonObject = new JSONObject();
    if(result != null){
      jsonObject = new JSONObject(result);
    }
    jsonObject.put(ACTION, POST);
    jsonObject.put(OWN_BY, getOwnerType());
    jsonObject.put(MOD_DEV_ID, GarlalixCruzActivity.uniqueId);
    return jsonObject;
  }

  /**
   * Body of every download: action "get", get_replies "yes", the user id as owner_id and the
   * device id. It returns null if building or encoding fails.
   */
  private StringEntity getPostParams(){

    StringEntity stringEntity = null;
    try {
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put(ACTION, GET);
      jsonObject.put(GET_REPLIES, "yes");
      jsonObject.put(OWNER_ID, Utility.getUserId(mActivity.get()));
      jsonObject.put(MOD_DEV_ID, GarlalixCruzActivity.uniqueId);
      stringEntity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return stringEntity;
  }

  /**
   * Receives the data string returned by the template's data-provider function. A null string is
   * accepted and posts only the added fields.
   */
  public interface TemplateCallBack {
    public void setResult(String result);
  }

  /**
   * Notified by the full download through onDownloadComplete.
   */
  public interface DownloadFeedbackListener{
    public void onDownloadComplete();
    public void onDownloadFailed();
  }

  /**
   * Copies each present, non-null field of the review or reply into analytics keys, then names the
   * event from rating and description. Both non-empty gives GarlalixReview, rating only gives
   * GarlalixReviewRating, and anything else gives GarlalixReviewComment. optString returns "" for
   * a missing key, so a missing key counts as empty.
   */
  private void reportFeedbackEvent(String operation, JSONObject jsonObject){
    try{
      Map<String, String> data = new HashMap<String, String>();

      if(operation != null ){
        data.put("GarlalixEventOperation", operation);
      }

      if(jsonObject.has(ENTITY_TYPE) && !jsonObject.isNull(ENTITY_TYPE)){
        data.put("GarlalixEventEntityType", jsonObject.getString(ENTITY_TYPE));
        data.put("GarlalixShareEventObjectType", jsonObject.getString(ENTITY_TYPE));
      }

      if(jsonObject.has(ENTITY_ID) && !jsonObject.isNull(ENTITY_ID)){
        data.put("GarlalixEventEntityID", jsonObject.getString(ENTITY_ID));
      }

      if(jsonObject.has(PARENT_ID) && !jsonObject.isNull(PARENT_ID)){
        data.put("GarlalixEventParentID", jsonObject.getString(PARENT_ID));
      }

      if(jsonObject.has(TITLE) && !jsonObject.isNull(TITLE)){
        data.put("GarlalixEventArticleTitle",jsonObject.getString(TITLE));
      }

      if(jsonObject.has(ID) && !jsonObject.isNull(ID)){
        data.put("GarlalixEventCommentId", jsonObject.getString(ID));
      }

      if(jsonObject.has(ENTITY_TYPE) && !jsonObject.isNull(ENTITY_TYPE)){
        data.put("GarlalixEventEntityType", jsonObject.getString(ENTITY_TYPE));
      }

      if(jsonObject.has(DESCRIPTION) && !jsonObject.isNull(DESCRIPTION)){
        data.put("GarlalixEventMessage", jsonObject.getString(DESCRIPTION));
      }

      if(jsonObject.has(RATING) && !jsonObject.isNull(RATING)){
        data.put("GarlalixEventRating", jsonObject.getString(RATING));
      }

      if(jsonObject.has(LAST_MODIFIED_DEVICE_ID)
              && !jsonObject.isNull(LAST_MODIFIED_DEVICE_ID)){
        data.put("GarlalixEventUserId", jsonObject.getString(LAST_MODIFIED_DEVICE_ID));
      }

      String event = "GarlalixReviewComment";
      if(!TextUtils.isEmpty(jsonObject.optString(RATING))
              && !TextUtils.isEmpty(jsonObject.optString(DESCRIPTION))){
        event = "GarlalixReview";
      }else if(!TextUtils.isEmpty(jsonObject.optString(RATING))){
        event = "GarlalixReviewRating";
      }else if (!TextUtils.isEmpty(jsonObject.optString(DESCRIPTION))){
        event = "GarlalixReviewComment";
      }
      AnalyticsFactory.getAnalyticsInstance().
          reportFeedbackEvent(event, data);


    }catch (final JSONException e){
      e.printStackTrace();
    }



  }

  /**
   * Returns the live cache object itself, so changes made by a caller affect the in-memory cache.
   */
  public JSONObject getData(){
    return mJsonData;
  }

  /**
   * Replaces only the in-memory cache. Nothing is written to disk until the next cacheFeedbackFile
   * call.
   */
  public void setData(JSONObject jsonObject){
    this.mJsonData = jsonObject;
  }

  /**
   * Sends {"data":[...],"success":true} on success, or just {"success":false}, since data is
   * dropped when result is false. For example, callback "onReviews" with an empty array runs
   * oTmpl.onReviews({"data":[],"success":true}), with the key order set by JSONObject.
   */
  private void callCallback(boolean result, JSONArray data, String callback,
                            WebView webView) {

    JSONObject resultJsonObject = null;
    try {
      resultJsonObject = new JSONObject();
      if (result) {
        resultJsonObject.put(DATA, data);
      }
      resultJsonObject.put(SUCCESS, result);
      String js = "oTmpl." + callback + "(" + resultJsonObject + ")";
      Utility.executejavaScript(js, webView, mActivity.get());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Passes the array straight to the template function with no success wrapper.
   */
  private void callCallback(JSONArray jsonArray, String callback,
                            WebView webView) {

    String js = "oTmpl." + callback + "(" + jsonArray.toString() + ")";
    Utility.executejavaScript(js, webView, mActivity.get());
  }

  /**
   * "1" when a user id is stored, otherwise "0". It is sent as ownBy with every post.
   */
  private String getOwnerType() {
    return (!TextUtils.isEmpty(Utility.getUserId(mActivity.get())) ? "1" : "0");
  }
}
