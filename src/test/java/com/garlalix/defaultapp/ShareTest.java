/*
 * Drives sharing the way the page does, by sending the main web view to command URLs, then checks
 * either the share popup that appears or the intent started for an app. The popup lists Clipboard
 * and the installed ACTION_SEND text/plain apps, plus LinkedIn and Print when the command enables
 * them. Links sent to apps carry tracking parameters and, for mail, a link shortened by the test
 * server unless that service is down. Every helper reads the shadow activity's queue of started
 * intents, and each read consumes one intent.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.PdfWebviewActivity;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.server.ContentServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Share, from the page's share commands. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * LINK already has a query, so tracking parameters follow it with '&', as in LINK +
	 * "&utm_medium=Email&".
	 */
	private static final String LINK = ContentServer.APP_URL + "article/123/5/501?shortenURL=true";
	/**
	 * The link and message are URL-encoded so the '?' and '&' inside LINK stay within the
	 * shareLink value. The two enable flags add LinkedIn and Print to the popup.
	 */
	private static final String SHARE = "http://appsurl/nativesharepopup?shareLink=" + Uri.encode(LINK)
			+ "&shareMesg=" + Uri.encode("A new park") + "&shareSubj=News&enableLinkedIn=true&enablePdf=true";

	/**
	 * A fresh run for each test, torn down after it in end().
	 */
	private final AppRun run = new AppRun();

	@After
	public void end() {
		run.finish();
	}

	@Test
	public void theSharePopupOffersTheDeviceTargetsAndMailsAShortLink() throws Exception {
		GarlalixCruzActivity activity = run.launch();
		installShareTarget(activity, ShareHelper.MAIL, "Email");

		AlertDialog popup = command(activity, SHARE);
		// Clipboard and the installed Email target, then LinkedIn and Print, which SHARE enables.
		assertEquals("[Clipboard, Email, LinkedIn, Print]", labels(activity, popup).toString());
		String text = sentText(activity, popup, "Email");
		// the link of the mail, made short by the server
		String code = text.substring(text.indexOf(ContentServer.ROOT + "s/") + (ContentServer.ROOT + "s/").length()).trim();
		assertTrue(text, run.server.longUrl(code).startsWith(LINK + "&utm_medium=Email&"));

		// without the short-link service, the mail has the long link
		run.server.setDown(true);
		text = sentText(activity, command(activity, SHARE), "Email");
		assertTrue(text, text.contains(LINK + "&utm_medium=Email&"));
	}

	@Test
	public void theCommandsShareStraightToTheirAppAndThePopupToClipboardLinkedInAndPrint() throws Exception {
		GarlalixCruzActivity activity = run.launch();
		installShareTarget(activity, ShareHelper.MAIL, "Email");
		installShareTarget(activity, ShareHelper.FACEBOOK, "Facebook");
		WebView webView = activity.mPagerFragment.getMainWebView();
		String page = ContentServer.APP_URL + "article/123/5/502";

		// appsurl/email: the mail app with the addresses of the command
		command(activity, "http://appsurl/email?shareLink=" + Uri.encode(page) + "&shareMesg=Trams&emToIds=ann@garlalix.test,bo@garlalix.test");
		Intent mail = startedActivity(activity);
		assertEquals(ShareHelper.MAIL, mail.getPackage());
		assertArrayEquals(new String[] { "ann@garlalix.test", "bo@garlalix.test" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// appsurl/fb: the share that the page gave the app, to the Facebook app
		AppRun.bridge(webView).shareMenu("http://appsurl/nativesharepopup?shareLink=" + Uri.encode(page) + "&shareMesg=Trams");
		command(activity, "http://appsurl/fb");
		Intent facebook = startedActivity(activity);
		assertEquals(ShareHelper.FACEBOOK, facebook.getPackage());
		// This page has no query, so the tracking parameters begin with '?'.
		assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).startsWith(page + "?utm_medium=FB&"));

		// appsurl/tw with no Twitter app on the device: the popup, whose own targets work
		AlertDialog popup = command(activity, "http://appsurl/tw");
		assertEquals("[Clipboard, Email, Facebook]", labels(activity, popup).toString());
		choose(activity, command(activity, SHARE), "Clipboard");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip is not set at once, hence the wait.
		AppRun.waitFor(() -> clipboard.hasPrimaryClip());
		// The clip is the message, a newline, then the link without tracking parameters.
		assertEquals("A new park\n" + LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		choose(activity, command(activity, SHARE), "LinkedIn");
		Uri linkedIn = startedActivity(activity).getData();
		assertEquals("www.linkedin.com", linkedIn.getHost());
		assertTrue(linkedIn.getQueryParameter("url").startsWith(LINK + "&utm_medium=LinkedIn&"));
		// pdfLink makes Print open the PDF activity with a print command URL built from that link.
		choose(activity, command(activity, SHARE + "&pdfLink=" + Uri.encode(page)), "Print");
		Intent print = startedActivity(activity);
		assertEquals(PdfWebviewActivity.class.getName(), print.getComponent().getClassName());
		assertEquals("http://appsurl/print?pdfLink=" + page, print.getStringExtra("pdf_url"));
	}

	/** A share target on the device: an app of that package that takes ACTION_SEND text/plain. */
	static void installShareTarget(GarlalixCruzActivity activity, String packageName, String label) throws Exception {
		ActivityInfo info = new ActivityInfo();
		info.packageName = packageName;
		info.name = packageName + ".Share";
		info.nonLocalizedLabel = label;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, info.name), filter);
	}

	/** What the page does: it goes to the command's url; returns the share popup then shown, or null. */
	private static AlertDialog command(GarlalixCruzActivity activity, String url) {
		WebView webView = activity.mPagerFragment.getMainWebView();
		// Cleared first so the dialog returned belongs to this command, not an earlier one.
		ShadowAlertDialog.reset();
		AppRun.go(webView, url);
		// A command either shows the popup or starts an app; the result is null in the second
		// case.
		AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(activity).peekNextStartedActivity() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> labels(GarlalixCruzActivity activity, AlertDialog popup) {
		// Labels come from the adapter's ResolveInfo items, in grid order.
		ListAdapter targets = ((GridView) popup.findViewById(R.id.share_expandable_grid_view)).getAdapter();
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < targets.getCount(); i++) {
			labels.add(((ResolveInfo) targets.getItem(i)).loadLabel(activity.getPackageManager()).toString());
		}
		return labels;
	}

	/** The user taps a target of the popup. */
	private static void choose(GarlalixCruzActivity activity, AlertDialog popup, String label) {
		GridView grid = (GridView) popup.findViewById(R.id.share_expandable_grid_view);
		// The label must be one of the popup's targets; its index picks the view that is clicked.
		grid.getAdapter().getView(labels(activity, popup).indexOf(label), null, grid).performClick();
	}

	private static String sentText(GarlalixCruzActivity activity, AlertDialog popup, String label) {
		choose(activity, popup, label);
		// The shared text is the EXTRA_TEXT of the intent the tap started.
		return startedActivity(activity).getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
	}

	private static Intent startedActivity(GarlalixCruzActivity activity) {
		// Peeking waits without consuming; getNextStartedActivity then takes that intent off the
		// queue.
		AppRun.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}
}
