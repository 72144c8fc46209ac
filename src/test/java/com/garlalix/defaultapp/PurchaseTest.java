package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Products, receipts and buying, through Google Play's billing service (its stand-in, which answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	private final AppRun run = new AppRun();
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void receiptsListWhatTheStoreOwnsAndABuyIsAnsweredUnpaid() {
		// the store that the app binds: the billing stand-in, which owns only what is recorded on it
		IInAppBillingService.Stub store = new IInAppBillingService.Stub();
		// Bound before launch, because the page is merged with the store's receipts and products
		// at launch.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		GarlalixCruzActivity activity = run.launch();
		WebView page = activity.mPagerFragment.getMainWebView();
		// the page is merged with the store's receipts and products: none
		assertTrue(run.homeHtml().contains("oIP.receipts = [];"));
		assertTrue(run.homeHtml().contains("oIP.products = [];"));

		// Recorded after launch, so only the receipts command sees it, not the page already
		// merged.
		store.recordPurchase("premium");
		String receipts = AppRun.command(page, "http://appsurl/purchase/receipts?callback=oTmpl.receipts");
		assertTrue(receipts, receipts.startsWith("javascript:oTmpl.receipts([{"));
		assertTrue(receipts, receipts.contains("\"productId\":\"premium\""));
		assertEquals("javascript:oTmpl.products([]);", AppRun.command(page, "http://appsurl/purchase/products?id=premium&callback=oTmpl.products"));

		// buying: the store does not sell it, no purchase flow starts and the page hears of no purchase
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@example.com", "com.google"));
		assertEquals("javascript:oTmpl.bought([]);", AppRun.command(page, "http://appsurl/purchase?id=gold&callback=oTmpl.bought"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// a purchase flow that Google Play answers cancelled (RESPONSE_CODE 1): again no purchase
		page.loadUrl("about:blank");
		// Handed straight to onActivityResult, since no purchase flow was started above.
		activity.onActivityResult(1061, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:oTmpl.bought([]);", shadowOf(page).getLastLoadedUrl());
	}
}
