// Stand-in for Google Play's In-app Billing v3 service (the IInAppBillingService AIDL interface)
// with a stand-in store in place of Google Play, which answers unpaid: it lists no products, sells
// none (getBuyIntent answers ITEM_UNAVAILABLE), and owns nothing but what a test records on it
// (Stub.recordPurchase). Stub.asInterface gives the app the store bound to it (a test binds one
// with ShadowApplication.setComponentNameAndServiceForBindServiceForIntent), else a new, empty one.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	class Stub extends Binder implements IInAppBillingService {

		static final int BILLING_RESPONSE_RESULT_OK = 0;
		static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

		private final List<String> mOwnedSkus = new ArrayList<String>();
		private final List<Long> mPurchaseTimes = new ArrayList<Long>();

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj instanceof IInAppBillingService) {
				return (IInAppBillingService) obj;
			}
			return new Stub();
		}

		/** For tests only: the user owns the product from now on. */
		public void recordPurchase(String sku) {
			mOwnedSkus.add(sku);
			mPurchaseTimes.add(System.currentTimeMillis());
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return BILLING_RESPONSE_RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return bundle;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> purchaseData = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			for (int i = 0; i < mOwnedSkus.size(); i++) {
				Map<String, Object> purchase = new LinkedHashMap<String, Object>();
				purchase.put("packageName", packageName);
				purchase.put("productId", mOwnedSkus.get(i));
				purchase.put("purchaseTime", mPurchaseTimes.get(i));
				purchase.put("purchaseState", 0);
				purchaseData.add(new org.json.JSONObject(purchase).toString());
				signatures.add("");
			}
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return bundle;
		}
	}
}
