/*
 * Drives a WebView that serves as a top or bottom toolbar, configured from the toolbar templates
 * held by TemplateManager. The constructor attaches the page and Chrome clients, a JavaScript
 * bridge named "GarlalixAndroid" and, when a resource flag allows, a multi-finger long-tap
 * listener that opens settings. loadToolbar finds the template whose device-specific position
 * (tablet or smartphone) equals this controller's position, then sizes and places the view through
 * setLayout, setY and getX and loads the merged template HTML. Context strings given to loadurl
 * are held until the page calls appsurlFinish, then injected through JavaScript; later ones are
 * injected at once. Size, offsets and visibility are read per orientation from the ToolbarSetting
 * kept in mSettings.
 */
package com.garlalix.defaultapp.io;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.dto.Template;
import com.garlalix.defaultapp.dto.ToolbarSetting;
import com.garlalix.defaultapp.dto.UserSettings;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.manager.UserSettingManager;
import com.garlalix.defaultapp.ui.BaseActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.MultiFingerLongTapDetector;
import com.garlalix.defaultapp.util.Utility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ToolBarController implements View.OnTouchListener {
	private static final String			EVENT			= "event";
	public static final String			BOTTOM			= "bottom";
	public static final String			TOP				= "top";
	/**
	 * DISPLAY_VISIBLE and DISPLAY_HIDE are matched without regard to case against a setting's
	 * display string; setVisibility tests only for DISPLAY_HIDE.
	 */
	public static final String			DISPLAY_VISIBLE	= "block";
	public static final String			DISPLAY_HIDE	= "none";
	private Template					mTemplate;
	private Context						mContext;
	public PagerWebView					webView;
	private String						mCurrentJS		= null;
	public boolean						mToolbarVisible	= false;
	private ToolbarSetting				mSettings;
	private String						mPosition;
	private WebViewHelper				mWebViewClient;
	private Handler						mHandler;
	/**
	 * Drives the no-argument loadToolbar: while false, that overload loads the HTML and sets this
	 * to true, so later calls only redo the layout.
	 */
	public boolean						mLoaded;
	private static ToolBarController	sToolBarController;
	public final static String			FILE			= "file:///";
	private JavaScriptInterface			mJavaScriptInterface;
	/**
	 * Holds the context given to loadurl before appsurlFinish runs; loadContext clears it after
	 * use.
	 */
	private String						homePageContextContent;
	private boolean						isAppsUrlFinishCalled	= false; // Until appsurlFinish is called, the context passed to loadurl
																		// is stored and set via JS from appsurlFinish; afterwards it is
																		// set immediately.

	private Animator.AnimatorListener	mAnimatorListener;

	/**
	 * position is compared to TOP and BOTTOM ignoring case, and a null position throws here.
	 * context is cast to Activity in many methods, so it must be one.
	 */
	public ToolBarController(Context context, PagerWebView webView, Handler handler, String position) {
		mContext = context;
		this.webView = webView;
		mHandler = handler;
		mPosition = position;
		// Must run before setWebViewClient below, because it is what creates mWebViewClient.
		initializeWebviewhelper();
		this.webView.setWebChromeClient(new WebViewChromeHelper(context));
		this.webView.setWebViewClient(mWebViewClient);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setUseWideViewPort(true);

		if (mPosition.equalsIgnoreCase(TOP)) {
			this.webView.setTag("topweb");
		}
		else if (mPosition.equalsIgnoreCase(BOTTOM)) {
			this.webView.setTag("bottomweb");
		}

		// The subclass marks the page as ready and flushes any context that loadurl stored while
		// waiting.
		mJavaScriptInterface = new JavaScriptInterface(context, mHandler, this.webView) {
			@Override
			public void appsurlFinish(String url) {
				super.appsurlFinish(url);
				Log.d(TAG, ">>>>> appsurlFinish : homePageContextContent : " + homePageContextContent);
				isAppsUrlFinishCalled = true;
				loadContext(homePageContextContent);
			}
		};
		this.webView.addJavascriptInterface(mJavaScriptInterface, "GarlalixAndroid");
		this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The touch listener is attached only when this boolean resource is true. The detector
		// gets its finger count and trigger delay from integer resources.
		if (mContext.getResources().getBoolean(com.garlalix.android.lib.R.bool.launch_setting_enabled)) {
			int maxFingerCount = mContext.getResources().getInteger(com.garlalix.android.lib.R.integer.max_finger_count);
			int delay = mContext.getResources().getInteger(com.garlalix.android.lib.R.integer.delay_to_trigger_event);
			multiTouchListener.setValue(maxFingerCount, delay);
			this.webView.setOnTouchListener(this);
		}
	}

	/**
	 * Before appsurlFinish, only the latest value is kept, so a second early call replaces the
	 * first.
	 */
	public void loadurl(String contextContent) {
		Log.d(TAG, ">>>>> ToolBarController loadurl : isAppsUrlFinishCalled >>> " + isAppsUrlFinishCalled);
		if (isAppsUrlFinishCalled) {
			loadContext(contextContent);
		}
		else {
			homePageContextContent = contextContent;
		}
	}

	public void loadContext(String contextContent) {
		// Strings of two characters or fewer, such as "{}" or "[]", are not injected. A longer one
		// such as {"a":1} is formatted into the js_set_context string and run in the WebView.
		if (contextContent != null && contextContent.length() > 2) {
			String url = mContext.getString(R.string.js_set_context, contextContent);
			Log.d("getContext", ">>>>> ToolBarController >>>> loadurl via js : " + url);
			Utility.executejavaScript(url, this.webView, (Activity) mContext);
		}
		// Cleared in every case, so a stored context is injected at most once.
		homePageContextContent = null;
	}

	public void setWebView(PagerWebView webView) {
		this.webView = webView;
		this.webView.setObsever();
		this.webView.setObserverCallback(getObserverCallback());
	}

	/**
	 * Builds the callback the PagerWebView observer invokes.
	 */
	private ObserverCallback getObserverCallback() {
		ObserverCallback observerCallback = new ObserverCallback() {

			@Override
			public void handleCallback(Bundle args) {
				String jsonObject = null;
				ToolbarSetting settings = getToolbarSetting();
				if (settings != null && settings.jsonObject != null) {
					jsonObject = settings.jsonObject.toString();
				}
				if (jsonObject != null) {
					args.putString("subscribe_json_data", jsonObject);
					args.putString("webview_type", (String) webView.getTag());
					args.putSerializable("webview", webView);
					webView.notifyOnPublish(args);
				}
			}
		};
		return observerCallback;
	}

	public void setJavascriptInterface(JavaScriptInterface javascriptInterface) {
		this.mJavaScriptInterface = javascriptInterface;
	}

	/**
	 * Finding the template also moves the view and may change its visibility and background (see
	 * getToolbarTemplatePath). With no match, nothing else happens and mSettings keeps its old
	 * value. With keepState false, only the layout is redone and no HTML is reloaded.
	 */
	public void loadToolbar(boolean keepState) {
		mTemplate = getToolbarTemplatePath();
		if (mTemplate != null) {
			mSettings = mTemplate.toolbarSetting;
			setLayout();
			if (keepState) {
				mLoaded = true;
				// The template is merged with the literal "[]" and the result is stored back in
				// mTemplate.data before loading. The base URL is the base_resources_url resource
				// followed by GarlalixCruzActivity.mNetID.
				mTemplate.data = TemplateManager.getInstance((Activity) mContext).getMergedData(mTemplate, "[]");
				webView.loadDataWithBaseURL(mContext.getString(com.garlalix.android.lib.R.string.base_resources_url) + GarlalixCruzActivity.mNetID,
						mTemplate.data, "text/html", "UTF-8", null);
			}
		}
	}

	/**
	 * A getter result of -1 is passed through unchanged, and -1 equals LayoutParams.MATCH_PARENT,
	 * so an unset dimension fills the parent. Any other value goes through Utility.convertPixToDp
	 * first.
	 */
	private void setLayout() {
		int height = -1;
		int width = -1;
		if (getWidth() != -1) {
			width = Utility.convertPixToDp(getWidth(), mContext);
		}
		if (getHeight() != -1) {
			height = Utility.convertPixToDp(getHeight(), mContext);
		}
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(width, height);
		// Only the bottom toolbar gets a parent-bottom rule; a top toolbar stays at the default
		// top and relies on setY for its offset.
		if (mPosition.equalsIgnoreCase(BOTTOM)) {
			layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		}
		webView.setX(getX());
		webView.setLayoutParams(layoutparams);
	}

	public void loadToolbar() {
		loadToolbar(!mLoaded);
	}

	/**
	 * Returns -1 when there is no setting, no position match, or no entry for the current
	 * orientation. On a tablet whose tablet position does not match, the else branch runs, so the
	 * smartphone values apply if the smartphone position matches. Non-numeric heights throw
	 * NumberFormatException.
	 */
	public int getHeight() {

		int height = -1;
		if (mSettings != null && BaseActivity.IS_TABLET && mPosition.equalsIgnoreCase(mSettings.tablet.position)) {
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mSettings.tablet.portrait != null) {
					height = Integer.valueOf(mSettings.tablet.portrait.height);
				}
			}
			else {
				if (mSettings.tablet.landscape != null) {
					height = Integer.valueOf(mSettings.tablet.landscape.height);
				}
			}
		}
		else {
			if (mSettings != null && mPosition.equalsIgnoreCase(mSettings.smartphone.position)) {
				if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (mSettings.smartphone.portrait != null) {
						height = Integer.valueOf(mSettings.smartphone.portrait.height);
					}
				}
				else {
					if (mSettings.smartphone.landscape != null) {
						height = Integer.valueOf(mSettings.smartphone.landscape.height);
					}
				}
			}
		}
		return height;
	}

	/**
	 * Unlike getHeight, this does not check the position; only device type and orientation select
	 * the entry. It returns -1 when none applies.
	 */
	public int getWidth() {
		int width = -1;
		if (mSettings != null && BaseActivity.IS_TABLET) {
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (mSettings.tablet.portrait != null) {
					width = Integer.valueOf(mSettings.tablet.portrait.width);
				}
			}
			else {
				if (mSettings.tablet.landscape != null) {
					width = Integer.valueOf(mSettings.tablet.landscape.width);
				}
			}
		}
		else {
			if (mSettings != null) {
				if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (mSettings.smartphone.portrait != null) {
						width = Integer.valueOf(mSettings.smartphone.portrait.width);
					}
				}
				else {
					if (mSettings.smartphone.landscape != null) {
						width = Integer.valueOf(mSettings.smartphone.landscape.width);
					}
				}
			}
		}
		return width;
	}

	/**
	 * Walks the templates in the map's insertion order and skips those without a toolbar setting.
	 * setY runs for each template examined before its position test. The offset therefore comes
	 * from the matching template, or from the last one examined when none match. The first
	 * template whose device-specific position matches is returned. If that template is marked
	 * transparent, its background color is set to 0, which is fully transparent.
	 */
	public Template getToolbarTemplatePath() {
		Template template = null;
		LinkedHashMap<String, Template> templateContent = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
		Set<Entry<String, Template>> entrySet = templateContent.entrySet();
		Iterator<Entry<String, Template>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Template> entry = iterator.next();
			Template tempTemplate = entry.getValue();
			if (tempTemplate.toolbarSetting == null) {
				continue;
			}
			setY(tempTemplate.toolbarSetting, mPosition);
			if (!GarlalixCruzActivity.mIsFirstLaunch) {
				setVisibility();
			}
			if (BaseActivity.IS_TABLET) {
				if (mPosition.equalsIgnoreCase(tempTemplate.toolbarSetting.tablet.position)) {
					template = tempTemplate;
					if (tempTemplate.toolbarSetting.tablet.transparent)
						webView.setBackgroundColor(0);
					break;
				}
			}
			else {
				if (mPosition.equalsIgnoreCase(tempTemplate.toolbarSetting.smartphone.position)) {
					template = tempTemplate;
					if (tempTemplate.toolbarSetting.smartphone.transparent)
						webView.setBackgroundColor(0);
					break;
				}
			}
		}
		return template;
	}

	/**
	 * Uses the same first-match rule as getToolbarTemplatePath but has no side effects; it returns
	 * null when nothing matches.
	 */
	public ToolbarSetting getToolbarSetting() {
		ToolbarSetting setting = null;
		LinkedHashMap<String, Template> templateContent = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
		Set<Entry<String, Template>> entrySet = templateContent.entrySet();
		Iterator<Entry<String, Template>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Template> entry = iterator.next();
			Template tempTemplate = entry.getValue();
			if (tempTemplate.toolbarSetting == null) {
				continue;
			}
			if (BaseActivity.IS_TABLET) {
				if (mPosition.equalsIgnoreCase(tempTemplate.toolbarSetting.tablet.position)) {
					setting = tempTemplate.toolbarSetting;
					break;
				}
			}
			else {
				if (mPosition.equalsIgnoreCase(tempTemplate.toolbarSetting.smartphone.position)) {
					setting = tempTemplate.toolbarSetting;
					break;
				}
			}
		}
		return setting;
	}

	public void initializeWebviewhelper() {
		mWebViewClient = new WebViewHelper((Activity) mContext, mHandler) {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// A resource whose URL starts with the user's externalIFrameLink goes to
				// handleExternalLinks instead of the default loading.
				UserSettingManager userSettingsMgr = UserSettingManager.getInstance((Activity) view.getContext());
				UserSettings currentUserSettings = userSettingsMgr.getUserSettings();
				if (currentUserSettings != null && !TextUtils.isEmpty(currentUserSettings.externalIFrameLink)
						&& url.startsWith(currentUserSettings.externalIFrameLink)) {
					super.handleExternalLinks(url);
				}
				else {
					super.onLoadResource(view, url);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "url : " + url);
				view.getSettings().setUseWideViewPort(true);
				GarlalixCruzActivity.mShouldDisplayDialog = true;
				// Any URL containing the stored home page URL resets the static previous-JSON ids
				// on both mergers.
				if (url.contains(PreferencesManager.instance(mContext).getHomePageUrl())) {
					ArticlesHTMLJSONMerger.sPreviousJsonId = null;
					ArticleHTMLJSONMerger.sPreviousJsonId = null;
				}

				return super.shouldOverrideUrlLoading(view, url, mHandler);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "Finished");
			}
		};

	}

	public void setJSConText(String context) {
	}

	/**
	 * Visibility is reapplied here unless this is the first launch, and the view is then
	 * invalidated so it redraws.
	 */
	public void bringToFront() {
		webView.bringToFront();
		if (!GarlalixCruzActivity.mIsFirstLaunch) {
			setVisibility();
		}
		webView.invalidate();
	}

	/**
	 * mSettings is overwritten on every template that has a setting, even when none matches. The
	 * match uses the tablet position whatever the device type. For "top" and "bottom" the same
	 * steps run: reposition, relayout, visibility, bring to front. Other positions only replace
	 * the template's setting.
	 */
	public void upadateRegSetting(ToolbarSetting registerAsSettings, String position) {
		LinkedHashMap<String, Template> templateContent = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
		Set<Entry<String, Template>> entrySet = templateContent.entrySet();
		Iterator<Entry<String, Template>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Template> entry = iterator.next();
			Template tempTemplate = entry.getValue();
			if (tempTemplate.toolbarSetting == null) {
				continue;
			}
			mSettings = registerAsSettings;
			if (position.equalsIgnoreCase(tempTemplate.toolbarSetting.tablet.position)) {
				tempTemplate.toolbarSetting = registerAsSettings;
				if (position.equalsIgnoreCase(TOP)) {
					setY(registerAsSettings, position);
					setLayout();
					setVisibility();
					bringToFront();
				}
				else {
					if (position.equalsIgnoreCase(BOTTOM)) {
						setY(registerAsSettings, position);
						setLayout();
						setVisibility();
						bringToFront();
					}
				}
				break;
			}

		}
	}

	/**
	 * y defaults to 0 when the current orientation has no entry, and non-numeric values throw
	 * NumberFormatException. A top toolbar uses y directly. For a bottom toolbar with a non-zero
	 * y, the top edge is screen height minus toolbar height minus y; for example 1920 − 100 − 20 =
	 * 1800. That height comes from getHeight and therefore from mSettings, not from the setting
	 * passed in. With y equal to 0, a bottom toolbar is left to the parent-bottom rule.
	 */
	private void setY(ToolbarSetting setting, String position) {
		int y = 0;
		if (BaseActivity.IS_TABLET) {
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (setting.tablet.portrait != null)
					y = Integer.parseInt(setting.tablet.portrait.y);
			}
			else {
				if (setting.tablet.landscape != null)
					y = Integer.parseInt(setting.tablet.landscape.y);
			}
		}
		else {
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				if (setting.smartphone.portrait != null)
					y = Integer.parseInt(setting.smartphone.portrait.y);
			}
			else {
				if (setting.smartphone.landscape != null)
					y = Integer.parseInt(setting.smartphone.landscape.y);
			}
		}
		if (position.equalsIgnoreCase(TOP)) {
			webView.setY(y);
		}
		else if (y != 0) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
			webView.setY(dm.heightPixels - getHeight() - y);
		}
	}

	/**
	 * A display value of "none" makes the view INVISIBLE, so its space in the layout is kept; any
	 * other value makes it VISIBLE. With no matching setting, the visibility is left unchanged.
	 */
	public void setVisibility() {
		ToolbarSetting settings = getToolbarSetting();
		if (settings != null) {
			boolean isVisble = false;
			if (BaseActivity.IS_TABLET) {
				isVisble = settings.tablet.display.equalsIgnoreCase(DISPLAY_HIDE);
			}
			else {
				isVisble = settings.smartphone.display.equalsIgnoreCase(DISPLAY_HIDE);
			}
			if (isVisble) {
				webView.setVisibility(View.INVISIBLE);
			}
			else {
				webView.setVisibility(View.VISIBLE);
			}
		}
	}

	public interface UrlParamConstatnts {
		public String	SEARCH		= "/search/";
		public String	SECTIONS_URL	= "/sections/";
	}

	public static final String	JSON			= "json";
	public static final String	INLINE			= "inline";

	private static final String	TAG				= ToolBarController.class.getSimpleName();
	public static final String	SECTION_URL		= "section_url";
	public static final String	SHARE_URL		= "share_url";
	private static final String	SUBSCRIBE		= "subscribe";
	public static final int		WEBVIEW_HELPER_SECTION_DIALOG_MSG		= 4003;
	public static final int		WEBVIEW_HELPER_SHARE_DIALOG_MSG			= 5004;

	/**
	 * As a field initializer this is already set when the constructor body calls setValue. A long
	 * multi-finger tap opens the settings screen through Utility.launchSetting.
	 */
	private MultiFingerLongTapDetector multiTouchListener = new MultiFingerLongTapDetector() {
		@Override
		public void onMultiFingerLongTap() {
			Utility.launchSetting(mContext);
		}
	};

	/**
	 * Reads x from the first template whose device-specific position matches, using the current
	 * orientation's entry. It returns 0 when there is no match or no entry.
	 */
	public float getX() {
		int x = 0;
		LinkedHashMap<String, Template> templateContent = TemplateManager.getInstance((Activity) mContext).getToolbarTemplates();
		Set<Entry<String, Template>> entrySet = templateContent.entrySet();
		Iterator<Entry<String, Template>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, Template> entry = iterator.next();
			Template tempTemplate = entry.getValue();
			if (tempTemplate.toolbarSetting != null && mPosition.equalsIgnoreCase(BaseActivity.IS_TABLET
					? tempTemplate.toolbarSetting.tablet.position : tempTemplate.toolbarSetting.smartphone.position)) {
				if (BaseActivity.IS_TABLET) {
					if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (tempTemplate.toolbarSetting.tablet.portrait != null) {
							x = Integer.valueOf(tempTemplate.toolbarSetting.tablet.portrait.x);
						}
					}
					else {
						if (tempTemplate.toolbarSetting.tablet.landscape != null) {
							x = Integer.valueOf(tempTemplate.toolbarSetting.tablet.landscape.x);
						}
					}
				}
				else {
					if (tempTemplate.toolbarSetting != null) {
						if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							if (tempTemplate.toolbarSetting.smartphone.portrait != null) {
								x = Integer.valueOf(tempTemplate.toolbarSetting.smartphone.portrait.x);
							}
						}
						else {
							if (tempTemplate.toolbarSetting.smartphone.landscape != null) {
								x = Integer.valueOf(tempTemplate.toolbarSetting.smartphone.landscape.x);
							}
						}
					}
				}
				break;
			}
		}

		return x;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value decides whether the touch is consumed. This listener is
		// attached only when the launch-setting flag is true.
		return multiTouchListener.onTouchEvent(event);
	}

	/**
	 * Each entry is put into the matching setting's JSON object in place, replacing any value
	 * under the same key. Because of this, the next handleCallback publishes the new values. The
	 * raw map is cast entry by entry, so a key or value that is not a String throws
	 * ClassCastException.
	 */
	public void updateRegisterSetting(Map registerSettings) throws JSONException, Exception {
		ToolbarSetting settings = getToolbarSetting();
		JSONObject object = null;
		if (settings != null)
			object = settings.jsonObject;
		else
			object = new JSONObject();

		Iterator iterator = registerSettings.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = (Entry<String, String>) iterator.next();
			String key = entry.getKey();
			String object2 = entry.getValue();
			object.put(key, object2);
		}
	}

}
