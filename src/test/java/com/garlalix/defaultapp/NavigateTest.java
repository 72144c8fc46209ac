package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.animation.viewpager.impl.SlideAndFadeTransformer;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.ui.PagerFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** From the home page, a reader moves through the content. */
@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

	private static final String APP = "http://127.0.0.1:8088/app/";

	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	private int pages() {
		return run.activity().getSupportFragmentManager().getBackStackEntryCount();
	}

	private boolean shows(String text) {
		String html = run.homeHtml();
		return html != null && html.contains(text);
	}

	@Test
	public void pagesAreOpenedAndLeftFromTheHomePage() throws Exception {
		// the article swipe transition named in the settings, with no configuration of its own
		run.server.setSetting("123", "transitions", "{\"articleSwipeTransition\":\"SlideAndFade\"}");
		run.launch();

		// an article of the home page's list: the article pager, on that article
		AppRun.command(run.page(), APP + "article/123/5/502");
		assertTrue(AppRun.waitFor(() -> shows("oIP.json = [{\"item_id\":\"502\"")));
		assertEquals(2, pages());
		Field transition = PagerFragment.class.getDeclaredField("pageTransformer");
		transition.setAccessible(true);
		assertTrue(transition.get(run.activity().mPagerFragment) instanceof SlideAndFadeTransformer);
		AppRun.pageFinished(run.page());

		// next: the following article slides in once its page is drawn
		AppRun.command(run.page(), "http://appsurl/next");
		WebView next = (WebView) run.activity().mPagerFragment.getView().findViewById(R.id.warehouse_loader_view)
				.findViewById(R.id.pagerWebView1);
		assertTrue(AppRun.html(next).contains("Library keeps longer opening hours"));
		AppRun.pageFinished(next);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, run.activity().mPagerFragment.mViewPager.getCurrentItem());

		// back to the list
		AppRun.command(run.page(), "http://appsurl/back");
		assertTrue(AppRun.waitFor(() -> pages() == 1 && shows("oIP.json = [{\"item_id\":\"501\"")));

		// a category that the first launch did not download: fetched, then shown
		AppRun.command(run.page(), APP + "articles/123/6");
		assertTrue(AppRun.waitFor(() -> shows("oIP.json = [{\"item_id\":\"601\"")));
		assertEquals(1, run.server.requests("/app/json/123/6").size());

		// home
		AppRun.command(run.page(), "http://appsurl/home");
		assertTrue(AppRun.waitFor(() -> pages() == 1 && shows("oIP.json = [{\"item_id\":\"501\"")));

		// an article that the content lacks: after asking the server, the reader is told, and stays
		AppRun.command(run.page(), APP + "article/123/5/999");
		assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && run.activity().getString(
				R.string.content_not_found_msg).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertFalse(run.server.requests("/app/json/123/article/5/999").isEmpty());
		assertEquals(1, pages());
	}

	@Test
	public void moreArticlesSectionMenuPopoverAndOfflineCategory() {
		GarlalixCruzActivity activity = run.launch();

		// fetch more: the server's next articles of the category, given to the page's callback
		AppRun.command(run.page(), "http://appsurl/fetch?callback=oTmpl.more");
		assertTrue(AppRun.waitFor(() -> String.valueOf(shadowOf(run.page()).getLastLoadedUrl()).startsWith("javascript:oTmpl.more(")));
		assertTrue(shadowOf(run.page()).getLastLoadedUrl().contains("Market square gets a fountain"));
		assertEquals(1, run.server.requests("/app/json/123/more/5/5/").size());

		// the section menu: the categories in the menu at the left, whose links open their pages
		AppRun.command(run.page(), APP + "sections/123/5");
		assertTrue(AppRun.waitFor(() -> AppRun.html(activity.mLefteMenu) != null));
		assertTrue(AppRun.html(activity.mLefteMenu).contains("\"title\":\"Culture\""));
		AppRun.command(activity.mLefteMenu, APP + "articles/123/7");
		assertTrue(AppRun.waitFor(() -> shows("oIP.json = [{\"item_id\":\"701\"")));

		// a popover: the page it names, in the popup window
		AppRun.command(run.page(), "http://appsurl/popover/?url=" + android.net.Uri.encode(APP + "articles/123/9") + "&w=300&h=400");
		ViewGroup popup = (ViewGroup) activity.findViewById(R.id.popup_window_container);
		WebView popover = (WebView) popup.getChildAt(0);
		assertEquals(APP + "articles/123/9", shadowOf(popover).getLastLoadedUrl());
		// the page is loaded: the window opens
		shadowOf(popover).getWebViewClient().onPageFinished(popover, APP + "articles/123/9");
		assertEquals(View.VISIBLE, popup.getVisibility());

		// a category downloaded for offline use
		AppRun.command(run.page(), "http://appsurl/download/8");
		assertTrue(AppRun.waitFor(() -> "javascript:oIP.catDownloaded();".equals(shadowOf(run.page()).getLastLoadedUrl())));
		assertTrue(JsonManager.getInstance(activity).isCategoryExist("8"));

		// with no network the download cannot start: the reader is told, and cancels
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AppRun.command(run.page(), "http://appsurl/download/9");
		assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(
				R.string.connection_error_msg).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRun.waitFor(() -> "javascript:oIP.catDownloadFailed();".equals(shadowOf(run.page()).getLastLoadedUrl())));
		assertFalse(JsonManager.getInstance(activity).isCategoryExist("9"));

		// an article that the content lacks, with no network: the reader is told, and stays; back online, articles open
		int shown = pages();
		AppRun.command(run.page(), APP + "article/123/5/999");
		assertTrue(AppRun.waitFor(() -> activity.getString(R.string.content_not_found_msg)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		assertEquals(shown, pages());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		AppRun.command(run.page(), APP + "article/123/5/502");
		assertTrue(AppRun.waitFor(() -> shows("oIP.json = [{\"item_id\":\"502\"")));
		assertEquals(shown + 1, pages());

		// two categories downloaded at once, then one more
		AppRun.command(run.page(), "http://appsurl/download/5,7");
		AppRun.command(run.page(), "http://appsurl/download/9");
		assertTrue(AppRun.waitFor(() -> JsonManager.getInstance(activity).isCategoryExist("9")));
	}

	/** A page's data commands: what the app holds under each name, or an empty list where it holds none. */
	@Test
	public void dataCommandsAnswerWithWhatTheAppHolds() {
		run.launch();
		String skeleton = run.call("http://appsurl/getJson/skeleton?cb=mySkel", "mySkel(");
		assertTrue(skeleton, skeleton.startsWith("javascript:mySkel([{") && skeleton.contains("\"title\":\"Culture\""));
		String article = run.call("http://appsurl/getJson/jsonObject?catid=5&item_id=502&cb=myArticle", "myArticle(");
		assertTrue(article, article.startsWith("javascript:myArticle({\"item_id\":\"502\""));
		assertEquals("javascript:myFavs([]);", run.call("http://appsurl/getJson/favorites/?cb=myFavs", "myFavs("));
	}
}
