/*
 * Connects a WebView page to the Google Play in-app billing service (API version 3): it binds the
 * service, fetches product details with a preferences cache as fallback, lists owned purchases,
 * starts the buy flow and reports outcomes. Results reach the page by running a JavaScript
 * callback string and also go out as analytics events. Each public entry point (query,
 * getPurchased, purchase) stores the callback name and WebView in shared fields, and sendSuccess
 * and sendFailure read them later. setupBilling must run, and the service must connect, before any
 * method that uses mService. The buy result has to be handed to confirmPurchase, and destroy
 * unbinds the service and drops the shared instance.
 */
package com.garlalix.defaultapp.billing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class InAppBilling {

	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String INAPP = "inapp";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	/**
	 * Request code for startIntentSenderForResult; the hosting activity receives it back with the
	 * buy-flow result, which purchase's contract says goes to confirmPurchase.
	 */
	public static final int BUY_INTENT_REQUEST_CODE = 1061;

	/**
	 * Null until onServiceConnected runs and reset to null on disconnect; every billing call
	 * dereferences it directly.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	private final Activity mActivity;
	private static InAppBilling instance;
	/**
	 * These three fields are overwritten by the most recent query, getPurchased or purchase call,
	 * so overlapping requests share one callback target.
	 */
	private WeakReference<WebView> mWebview;
	private String mCallback = "";
	private String mProductId;

	/**
	 * Lazily created; later calls return the first instance even when a different activity is
	 * passed, until destroy clears it.
	 */
	public static InAppBilling getInstance(Activity activity) {
		if (instance == null) {
			instance = new InAppBilling(activity);
		}
		return instance;
	}

	public InAppBilling(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Binding is asynchronous: the method returns before mService is set, which happens only in
	 * onServiceConnected.
	 */
	public void setupBilling(String prefix) {

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit, so only that app's
		// billing service can answer the bind.
		serviceIntent.setPackage("com.android.vending");
		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
				Log.d(getClass().getSimpleName(),
						"Billing service disconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Checks support right after connecting, only to log it.
				Log.w(getClass().getSimpleName(), "Billing Supported "
						+ isBillingSupported());
			}
		};
		mActivity.bindService(serviceIntent, mServiceConn,
				Activity.BIND_AUTO_CREATE);
	}

	/**
	 * True only when the service answers 0, the billing API's OK code, for in-app items; a
	 * RemoteException leaves it false.
	 */
	public boolean isBillingSupported() {

		boolean isSupported = false;
		try {
			isSupported = mService.isBillingSupported(3,
					mActivity.getPackageName(), INAPP) == 0;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return isSupported;
	}

	/**
	 * this method gets the product details from google play and caches them;
	 * if the query fails, the cached data is returned.
	 * 
	 * @param skuArrayList
	 * @return
	 */
	public JSONArray getProductDetails(ArrayList skuArrayList) {
		Bundle querySkus = new Bundle();

		// A null or empty request falls back to the product ids configured in user settings.
		if (skuArrayList == null || skuArrayList.size() == 0) {
			skuArrayList = (ArrayList) getProductList();
		}
		Log.d(getClass().getSimpleName(), "Querying for "
				+ skuArrayList.toString());
		querySkus.putStringArrayList(ITEM_ID_LIST, skuArrayList);
		try {
			// get item details
			Bundle skuDetails = mService.getSkuDetails(3,
					mActivity.getPackageName(), INAPP, querySkus);
			int response = skuDetails.getInt(RESPONSE_CODE);
			// successfull response from google server
			if (response == 0) {
				ArrayList<String> responseList = skuDetails
						.getStringArrayList("DETAILS_LIST");
				// Each DETAILS_LIST entry is a JSON string; getJsonArray parses them and drops any
				// that fail.
				JSONArray jArray = getJsonArray(responseList);  
				// save product info to cache.
				PreferencesManager.instance(mActivity)
						.setInAppBillingProductInfo(jArray.toString());

				return jArray; // return
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Reached on a non-zero response code or a RemoteException; query treats a null result
		// here as failure.
		return PreferencesManager.instance(mActivity)
				.getInAppBillingProductInfo();
	}

	/**
	 * Accepts two shapes of settings. Example: productIds {"android": ["a", "b"]} returns [a, b];
	 * productIds {"gold": "{\"android\":\"g1\"}"} returns [g1] by parsing each entry's value as
	 * JSON.
	 */
	private List getProductList() {
		List pIdList = new ArrayList();
		UserSettings userSettings = UserSettingManager.getInstance(mActivity)
				.getUserSettings();
		if (userSettings.inAppPurchase != null
				&& userSettings.inAppPurchase.productIds != null) {

			try {
				if (userSettings.inAppPurchase.productIds.containsKey("android")
						&& userSettings.inAppPurchase.productIds.get("android") instanceof List) {
					pIdList = (List) userSettings.inAppPurchase.productIds
							.get("android");
				} else {
					// each entry holds a JSON object with an "android" product id
					Set<Map.Entry<String, Object>> pIdSet = userSettings.inAppPurchase.productIds
							.entrySet();

					for (Iterator<Map.Entry<String, Object>> pIt = pIdSet
							.iterator(); pIt.hasNext();) {
						Map.Entry pId = pIt.next();
						try {
							JSONObject srcJson = new JSONObject(pId.getValue()
									.toString());
							// An entry whose JSON lacks an "android" key still adds optString's
							// default value rather than being skipped.
							pIdList.add(srcJson.optString("android"));

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace(); 
			}
			Log.d(InAppBilling.class.getSimpleName(),
					">>> productList : " + pIdList.toString());
		}
		return pIdList;
	}

	/**
	 * this method gets the product details from google play or from cache and
	 * sends them to the callback using JS in WebView
	 * 
	 * @param productIdList
	 * @param webview
	 * @param callback
	 */
	public void query(ArrayList productIdList, WeakReference<WebView> webview,
			String callback) {
		// Stored before querying so that sendSuccess or sendFailure reaches this caller's
		// callback.
		mCallback = callback;
		mWebview = webview;
		JSONArray productInfo = getProductDetails(productIdList);

		if (productInfo != null) {
			sendSuccess(productInfo);
		} else {
			sendFailure();
		}

	}

	/**
	 * gets a list of all the purchased items for the user but cannot tell
	 * whether a particular product was purchased or not.
	 */
	public JSONArray getPurchases() {
		JSONArray pArray = null;
		try {
			// A null continuation token asks the service for the first page of owned items.
			Bundle ownedItems = mService.getPurchases(3,
					mActivity.getPackageName(), INAPP, null);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
						INAPP_PURCHASE_ITEM_LIST);
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(
						INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = ownedItems.getStringArrayList(
						INAPP_DATA_SIGNATURE_LIST);
				String continuationToken = ownedItems.getString(
						INAPP_CONTINUATION_TOKEN);
				// The result holds the parsed purchase-data objects, one per owned item that
				// parsed.
				pArray = getJsonArray(purchaseDataList);
				return pArray;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Callers get an empty array both on errors and when nothing is owned, so the page cannot
		// tell the two apart.
		return new JSONArray(); // just send a empty array on error.
	}

	/**
	 * offers callback method to return purchases using JS in WebView
	 * 
	 * @param webview
	 * @param callback
	 */
	public void getPurchased(WeakReference<WebView> webview, String callback) {

		mCallback = callback;
		mWebview = webview;
		JSONArray pArray = getPurchases();
		if (pArray == null) {
			sendFailure();
		} else {
			sendSuccess(pArray);
		}
	}

	/**
	 * converts the response from google play into a JSONArray of JSONObjects
	 * 
	 * @param response
	 * @return
	 */
	private JSONArray getJsonArray(ArrayList<String> response) {
		JSONArray jsonArray = new JSONArray();

		// Entries that fail to parse are logged and skipped, so the array can be shorter than the
		// input list.
		for (int i = 0; i < response.size(); ++i) {
			String d = response.get(i);
			try {
				JSONObject jsonObj = new JSONObject(d);
				jsonArray.put(jsonObj);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	/**
	 * after completion of the purchase, the purchase details are sent in the
	 * callback here after user has confirmed the purchase details are sent by
	 * google play
	 * 
	 * @param data
	 */
	public void confirmPurchase(Intent data) {
		// Does nothing when no result intent arrives.
		if (data != null) {

			// A missing RESPONSE_CODE extra defaults to 0 and is handled as success.
			int responseCode = data.getIntExtra(RESPONSE_CODE, 0);
			String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			JSONObject purchaseDetails = new JSONObject();
			try {
				Log.w(getClass().getSimpleName(), "Response code : "
						+ responseCode + " response data: " + purchaseData);
				purchaseDetails.put("product_id", mProductId);
				purchaseDetails = new JSONObject(purchaseData);
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			// Non-zero sends "[]" to the page and a Failed event; zero refetches the owned list so
			// the callback receives every purchase, then sends a Success event.
			if (responseCode != 0) {
				sendFailure();
				sendPurchaseFailureAnalytics(purchaseDetails);
			} else {

				getPurchased(mWebview, mCallback);
				sendPurchaseSuccessAnalytics(purchaseDetails);
			}
		}
	}

	/**
	 * initiates a purchase of the provided product. The buy intent from google
	 * play is started for result; the result is then passed to
	 * confirmPurchase.
	 * 
	 * @param productId
	 */
	public void purchase(String productId, WeakReference<WebView> webview,
			String callback) {
		mCallback = callback;
		mWebview = webview;
		mProductId = productId;
		try {
			// A fresh random UUID is passed as the developer payload on each attempt.
			Bundle buyIntentBundle = mService.getBuyIntent(3,
					mActivity.getPackageName(), productId, "inapp", UUID
							.randomUUID().toString());
			PendingIntent pendingIntent = buyIntentBundle
					.getParcelable("BUY_INTENT");
			// getSender may show an account dialog and return null instead of a sender.
			IntentSender purchaseFlow = getSender(pendingIntent, productId, webview ,
					callback);
			if (purchaseFlow != null) {
				int flagsMask = 0;
				int flagsValues = 0;
				int extraFlags = 0;
				mActivity.startIntentSenderForResult(purchaseFlow,
						BUY_INTENT_REQUEST_CODE, new Intent(),
						Integer.valueOf(flagsMask), Integer.valueOf(flagsValues),
						Integer.valueOf(extraFlags));
			} else {
				// Without a Google account the add-account dialog from getSender handles the case,
				// so no callback is sent; with an account the page receives "[]".
				if (deviceHasGoogleAccount()) {
					sendFailure();
				}
			}

		} catch (Exception e) {
			Log.w(getClass().getSimpleName(),
					"Class: " + e.getClass().getSimpleName());
			e.printStackTrace();
			sendFailure();
		}
	}

	/**
	 * If getIntentSender throws, the dialog shown depends on whether a Google account exists; both
	 * dialogs can call purchase again with the same arguments.
	 */
	private IntentSender getSender(PendingIntent pendingIntent,
			String productId, WeakReference<WebView> webview, String callback) {
		IntentSender intentSender = null;

		try {
			intentSender = pendingIntent.getIntentSender();
		} catch (Exception e) {
			e.printStackTrace();
			if (!deviceHasGoogleAccount()) {
				// prompt the user to add a google account
				launchAddAccountPopup(productId, webview, callback);
			} else {
				launchAccountNotReadyPopup(productId, webview, callback);
			}
		}

		return intentSender;
	}

	private boolean deviceHasGoogleAccount() {
		AccountManager accMan = AccountManager.get(mActivity);
		Account[] accArray = accMan.getAccountsByType("com.google");
		// True when at least one account of type com.google is registered.
		return accArray.length >= 1 ? true : false;
	}

	private void launchAccountNotReadyPopup(final String productId,
			final WeakReference<WebView> webview, final String callback) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mActivity);
		helpBuilder.setTitle(R.string.not_ready_google_account);
		helpBuilder.setMessage(R.string.not_ready_google_account_desc);

		// Add the buttons
		helpBuilder.setPositiveButton(R.string.retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Retry restarts the whole purchase flow, including a new buy intent.
						purchase(productId, webview, callback);
					}
				});

		helpBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; the page gets no callback.
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	private void launchAddAccountPopup(final String productId,
			final WeakReference<WebView> webview, final String callback) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mActivity);
		helpBuilder.setTitle(R.string.add_google_account);
		helpBuilder.setMessage(R.string.add_google_account_desc);

		// Add the buttons
		helpBuilder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							AccountManager acm = AccountManager
									.get(mActivity);
							// Launches the system add-account UI from this activity; the callback
							// runs when that flow completes.
							acm.addAccount(
									"com.google",
									null,
									null,
									null,
									mActivity,
									getLoginCallback(productId, webview, callback),
									null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		helpBuilder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	private AccountManagerCallback<Bundle> getLoginCallback(
			final String productId, final WeakReference<WebView> webview,
			final String callback) {
		AccountManagerCallback<Bundle> loginCallback = new AccountManagerCallback<Bundle>() {
			// Shows a toast and restarts the purchase once the add-account flow calls back.
			public void run(AccountManagerFuture<Bundle> future) {
				Toast.makeText(
						mActivity,
						mActivity.getString(R.string.login_successful),
						Toast.LENGTH_LONG).show();
				purchase(productId, webview, callback);

			};
		};
		return loginCallback;
	}

	private void sendPurchaseSuccessAnalytics(JSONObject purchaseDetails) {
		sendEvent(purchaseDetails, "Success");
	}

	private void sendPurchaseFailureAnalytics(JSONObject purchaseDetails) {
		sendEvent(purchaseDetails, "Failed");
	}

	/**
	 * Builds one event whose single key maps to the purchase fields with the fixed prefix added,
	 * plus the status.
	 */
	private void sendEvent(JSONObject purchaseDetails, String status) {
		Map<String, String> map = new HashMap<String, String>();
		Map<String, Map<String, String>> event = new HashMap<String, Map<String, String>>();
		addJsonParamsToMap(purchaseDetails, map);
		map.put("GarlalixEventStatus", status);
		event.put("GarlalixInAppPurchase", map);
		// Analytics is optional; the event is dropped when the factory has no instance.
		if (AnalyticsFactory.getAnalyticsInstance() != null) {
			AnalyticsFactory.getAnalyticsInstance().reportCustomEvent(event);
		}
	}

	/**
	 * Example: {"orderId": "x"} adds the fixed event prefix plus "orderId" as the key, with
	 * optString giving the value "x" as text.
	 */
	private void addJsonParamsToMap(JSONObject j, Map<String, String> map) {

		Set<String> keys = j.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String k = iter.next();
			String v = j.optString(k);
			String key = "GarlalixEventIAP_" + k;
			map.put(key, v);
		}

	}

	/**
	 * Formats the js_product_info_cb string resource with the stored callback name and "[]" and
	 * runs it in the stored WebView; get() returns null once the WebView has been collected.
	 */
	private void sendFailure() {
		Utility.executejavaScript(
				mActivity.getResources().getString(
						R.string.js_product_info_cb, mCallback, "[]"),
				mWebview.get());
	}

	/**
	 * Same as sendFailure but passes the serialized array as the payload.
	 */
	private void sendSuccess(JSONArray pArray) {
		Utility.executejavaScript(mActivity.getResources().getString(
				R.string.js_product_info_cb, mCallback, pArray.toString()),
				mWebview.get());
	}

	/**
	 * Clearing the field makes the next getInstance build a new object tied to the activity it is
	 * given.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.destroyInstance();
		}
		instance = null;
	}

	/**
	 * unbindService throws when the connection was never registered; that is caught and logged
	 * here.
	 */
	private void destroyInstance() {
		try {
			if (mServiceConn != null) {
				mActivity.unbindService(mServiceConn);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
