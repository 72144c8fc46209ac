package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.NativeAdsActivity;
import com.garlalix.defaultapp.ui.WebviewActivity;
import com.garlalix.server.ContentServer;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The server's ads in the article pages and the native ads page, the banner and interstitial ads of Play Services. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/**
	 * Base url of the server's resources under 123; the ad link and album images built from it
	 * must match the expected extras exactly.
	 */
	private static final String RES = ContentServer.RES_URL + "123/";

	/**
	 * JUnit makes a new instance per test, so each test gets its own server run and fresh
	 * preferences.
	 */
	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void theBannerAndTheServersAdInTheArticlePagesAndTheGalleryAdPage() {
		run.server.setSetting("123", "adMob", "{\"unitId\":\"ca-app-pub-1/banner\"}");
		run.server.setSetting("123", "interstitialAd", "{\"enableInline\":true,\"displayCounter\":2}");
		run.server.setSetting("123", "galleryInterstitialAd", "{\"displayCounter\":1}");
		GarlalixCruzActivity activity = run.launch();
		// the banner, a Play Services ad, once the first page is shown
		ViewGroup banner = activity.mPagerFragment.getView().findViewById(R.id.adview_layout);
		// Advances the main looper's clock by 10 s without real waiting, so the delayed work that
		// shows the banner runs.
		idleFor(10000);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getChildAt(0) instanceof AdView);

		// an article: the page before it is the ad page, with the server's ad, whose link opens in the in-app browser
		WebView home = activity.mPagerFragment.getMainWebView();
		AppRun.command(home, ContentServer.APP_URL + "article/123/5/502");
		// The article gets a new WebView, so both the changed WebView and the "article" template
		// are awaited.
		AppRun.waitFor(() -> activity.mPagerFragment.getMainWebView() != home && "article".equals(activity.mTemplateType));
		// Robolectric runs no page script, so the app only goes on once the page's appsurlFinish
		// is called by hand.
		AppRun.pageFinished(activity.mPagerFragment.getMainWebView());
		AppRun.command(activity.mPagerFragment.getMainWebView(), "http://appsurl/prev");
		WebView adPage = activity.mPagerFragment.getView().findViewById(R.id.warehouse_loader_view).findViewById(R.id.pagerWebView1);
		assertEquals("Interstitial", adPage.getTag());
		assertTrue(AppRun.html(adPage).contains("\"title\":\"Garlalix Premium\""));
		AppRun.command(adPage, RES + "pages/partner.html");
		// getNextStartedActivity takes the Intent off the queue; calling it again returns the next
		// one or null.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(RES + "pages/partner.html", browser.getStringExtra("external_webview_url"));

		// the gallery's ad, which has no Play Services unit: the native ads page, with the same ad
		AlbumsActivity gallery = openGallery(activity);
		swipe(gallery, 1);
		Intent adIntent = shadowOf(gallery).getNextStartedActivity();
		// Robolectric does not start Activities itself, so the ad page is built from the Intent
		// the gallery sent.
		NativeAdsActivity nativeAds = Robolectric.buildActivity(NativeAdsActivity.class, adIntent).setup().get();
		assertTrue(AppRun.html((WebView) nativeAds.findViewById(R.id.webview)).contains("\"title\":\"Garlalix Premium\""));
		nativeAds.findViewById(R.id.close).performClick();
		assertTrue(nativeAds.isFinishing());
		// offline, the next one says so
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		swipe(gallery, 0);
		// The offline message arrives in the ADPAGE extra.
		assertTrue(shadowOf(gallery).getNextStartedActivity().getStringExtra("ADPAGE").contains("No Internet Connection."));
	}

	@Test
	public void aGalleryAdWithItsUnitIsShownByPlayServices() {
		run.server.setSetting("123", "galleryInterstitialAd", "{\"unitId\":\"ca-app-pub-1/gallery\",\"displayCounter\":1}");
		AlbumsActivity gallery = openGallery(run.launch());
		swipe(gallery, 1);
		// no native page: the Play Services ad is shown, and its listener hears it closed
		assertNull(shadowOf(gallery).getNextStartedActivity());
		StringBuilder log = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Interstitial")) {
			log.append(item.msg).append('\n');
		}
		// The trailing newline makes the unit id match as a whole message.
		assertTrue(log.toString(), log.toString().contains("Initializing Admob interstitial ad ca-app-pub-1/gallery\n"));
		assertTrue(log.toString(), log.toString().contains("Ad has been closed\n"));
	}

	/** The page's image viewer command: the gallery, started as the system starts it. */
	private static AlbumsActivity openGallery(Activity activity) {
		// The album's images are joined by "##".
		AppRun.command(((GarlalixCruzActivity) activity).mPagerFragment.getMainWebView(),
				"http://appsurl/imageviewer?title=Harbour&list=" + RES + "images/album1.png##" + RES + "images/album2.png");
		return Robolectric.buildActivity(AlbumsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** The user swipes to a photo; the gallery counts it a second later. */
	private static void swipe(AlbumsActivity gallery, int photo) {
		gallery.getViewPager().setCurrentItem(photo);
		// One second of looper time runs the gallery's delayed count of the photo.
		idleFor(1000);
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
