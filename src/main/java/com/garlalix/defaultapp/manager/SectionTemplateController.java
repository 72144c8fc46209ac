/*
 * Shows a web page in a popup window on top of the activity. The constructor builds the popup from
 * an inflated layout, configures its WebView and installs a WebViewHelper subclass as the page
 * client. That client closes the popup when a link is followed and shows a progress dialog while a
 * page loads. show() loads either the cached section template or the given URL, runs the section
 * parameter as script, and then displays the popup; dissmissSectionDialog() closes it again.
 */
package com.garlalix.defaultapp.manager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.io.WebViewHelper;
import com.garlalix.defaultapp.util.Utility;

public class SectionTemplateController {

	private static final String TAG = SectionTemplateController.class
			.getSimpleName();
	public static final int SECTION_DIALOG = 11;

	private FragmentActivity mActivity;
	
	private RelativeLayout mPopupLayout;
	
	private PopupWindow mSectionPopupWindow;
	
	private WebView mWebView;
	
	private UrlManager mUrlManager;
	
	private UserSettingManager mUserSettings;
	
	private WebViewHelper mWebViewHelper;
	
	private Handler mHandler;
	
	/**
	 * Builds the page client from mActivity and mHandler, so both fields must already be assigned
	 * when this runs.
	 */
	public void initializeWebviewhelper() {
		mWebViewHelper = new WebViewHelper(mActivity, mHandler){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A followed link first closes the popup, then runs the link's section parameter
				// as script in the same view, and then hands the URL to the base handling with
				// this controller's handler.
				dissmissSectionDialog();
				String param = Utility.extractSectionParam(url);
				Utility.executejavaScript(param, view, SectionTemplateController.this.mActivity);
				return super.shouldOverrideUrlLoading(view, url, SectionTemplateController.this.mHandler);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog is skipped once the activity is finishing, since a dialog
				// cannot be shown over it.
				if(!SectionTemplateController.this.mActivity.isFinishing())
				Utility.displayProgressDailog(SectionTemplateController.this.mActivity);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Utility.hideProgressDialog(true);
			}
			
			
		};
	}

	public SectionTemplateController(FragmentActivity activity, Handler handler) {
		mActivity = activity;
		mUserSettings = UserSettingManager.getInstance(mActivity);
		mUrlManager = UrlManager.getInstance(activity);
		mHandler = handler;
		// This must run after mActivity and mHandler are set and before setWebViewClient below, or
		// the client would be null.
		initializeWebviewhelper();
		mPopupLayout = (RelativeLayout) activity.getLayoutInflater().inflate(
				R.layout.popover_webview, null);
		mWebView = (WebView) mPopupLayout.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(mWebViewHelper);
		// The popup is 203 by 600 units, scaled by the screen density.
		mSectionPopupWindow = new PopupWindow(mPopupLayout,
				convertPixToDp(203), convertPixToDp(600));
		mSectionPopupWindow.setOutsideTouchable(true);
		// Giving the popup a non-null background is what lets touches outside it close it.
		mSectionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
	}

	public void show(String url) {
		String param = Utility.extractSectionParam(url);
		if (FileManager.isTemplateNameDataExist(mActivity)) {
			// Without stored user settings the category id falls back to an empty string.
			String catId = mUserSettings.getUserSettings() != null ? mUserSettings.getUserSettings().sectionsLaunchCatId
					: "";
			String templatePath = ConfigurationManager
					.getBaseAppUrl(mActivity)
					+ mActivity.getString(
							R.string.section_template_url,
							mUrlManager.getNetId(),
							mUserSettings.getUserSettings() == null ? "" : catId);
			String data = FileManager.getTemplateFilePath(templatePath, mActivity);
			Template template = TemplateManager.getInstance(mActivity).getSectionTemplate();
			data = "file://" + data;
			
			// The template HTML is loaded with a base URL made of the resource URL plus the net
			// id, and the cached file is then loaded.
			mWebView.loadDataWithBaseURL(mActivity.getString(R.string.base_resources_url)+ GarlalixCruzActivity.mNetID, template.data, "text/html", "UTF-8", null);
			mWebView.loadUrl(data);
		}else{
			mWebView.loadUrl(url);
		}
		// This runs on both branches, so the parameter is applied whichever page was requested.
		Utility.executejavaScript(param, mWebView, mActivity);
		mSectionPopupWindow.showAtLocation(mWebView, Gravity.BOTTOM | Gravity.LEFT, convertPixToDp(100), convertPixToDp(100));
	}
	
	public void dissmissSectionDialog(){
		mSectionPopupWindow.dismiss();
	}

	/**
	 * Multiplies the value by the display density and rounds to the nearest integer. For example,
	 * 203 at density 1.5 gives 304.5 + 0.5 = 305.
	 */
	public int convertPixToDp(int pixel){
		float scale = mActivity.getResources().getDisplayMetrics().density;
		int dpAsPixels = (int) (pixel*scale + 0.5f);
		return dpAsPixels;
	}
	
}
