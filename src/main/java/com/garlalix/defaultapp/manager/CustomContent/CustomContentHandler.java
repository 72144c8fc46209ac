/*
 * Routes a request to one of four CustomContentManager operations by matching the URL stored in a
 * Bundle against fixed endpoint strings, passing the same Bundle and Handler on to the chosen
 * operation.
 */
package com.garlalix.defaultapp.manager.CustomContent;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class CustomContentHandler {

	public static final String TAG = CustomContentHandler.class.getSimpleName();

	/**
	 * These are matched as substrings, so an incoming URL with extra query text still selects its
	 * operation.
	 */
	private final String CREATE_CUSTOM_CONTENT	=	"http://appsurl/customContent/create";
	private final String UPDATE_CUSTOM_CONTENT	=	"http://appsurl/customContent/update";
	private final String DELETE_CUSTOM_CONTENT	=	"http://appsurl/customContent/delete";
	private final String GET_LIST_CUSTOM_CONTENT	=	"http://appsurl/customContent/list";

	/**
	 * Bundle key under which callers put the URL that handleAppsUrl inspects.
	 */
	public static final String CUSTOM_CONTENT_URL	=	"custom_content_url";

	private Activity mActivity;

	public CustomContentHandler(Activity activity) {
		mActivity	=	activity;
	}

	public void handleAppsUrl(Handler mTaskHandler, Bundle bundle) {
		String customContentUrl		=	bundle.getString(CUSTOM_CONTENT_URL);
		// Checks run in order and the first match wins; a URL matching none of the four triggers
		// no call.
		if(customContentUrl.contains(CREATE_CUSTOM_CONTENT)){
			CustomContentManager.getInstance(mActivity).createCustomContent(bundle, mTaskHandler);
		}else if(customContentUrl.contains(UPDATE_CUSTOM_CONTENT)){
			CustomContentManager.getInstance(mActivity).updateCustomContent(bundle, mTaskHandler);
		}else if(customContentUrl.contains(DELETE_CUSTOM_CONTENT)){
			CustomContentManager.getInstance(mActivity).deleteCustomContent(bundle, mTaskHandler);
		}else if(customContentUrl.contains(GET_LIST_CUSTOM_CONTENT)){
			CustomContentManager.getInstance(mActivity).getCustomContentList(bundle, mTaskHandler);
		}
	}
}
