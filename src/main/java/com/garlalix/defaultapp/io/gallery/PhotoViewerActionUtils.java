/*
 * Bridges photo viewer actions to the hosting AlbumsActivity. Feature flags, paging and back
 * navigation are forwarded to it, and sharing builds a parameter map for ShareHelper. navigateTo
 * routes links through the main activity held by JsonManager: URLs under the app's base URL are
 * dispatched as a 4001 message, and others are handled as external links. It then records
 * back-stack counts on both activities.
 */
package com.garlalix.defaultapp.io.gallery;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.manager.ConfigurationManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.ui.ShareHelper;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.Map;

/**
 * Util function class which provides the photo viewer's actions.
 */
public class PhotoViewerActionUtils{
	
	private AlbumsActivity mActivity;
    private JsonDataProvider mJsonProvider;
    
	public PhotoViewerActionUtils(AlbumsActivity activity)
	{
		this.mActivity = activity;
		this.mJsonProvider = new JsonDataProvider(mActivity);
	}
	
	public JsonDataProvider getJsonProvider()
	{
		return mJsonProvider;
	}
	
	public boolean isShareEnabled() {
		return mActivity.isShareEnabled();
	}
	
	public boolean isDefaultShowCaptionEnabled() {
		return mActivity.isDefaultShowCaptionEnabled();
	}
	
	public boolean isAlbumViewEnabled() {
		return mActivity.isAlbumViewEnabled();
	}

	public void share(Map<String, String> params) {
		
		ShareHelper shareHelper = new ShareHelper();
		shareHelper.share(params, mActivity);
	}

	public void share(AlbumItem aiData) {
		
		// The activity's share map is changed in place; the title takes priority over the caption,
		// and if both are empty no shareMesg is added here.
		Map<String, String> params = mActivity.getShareParams();
		params.put("shareImage", aiData.url);
		
		if(!TextUtils.isEmpty(aiData.title)) {
			params.put("shareMesg", aiData.title);
		} else if(!TextUtils.isEmpty(aiData.caption)) {
			params.put("shareMesg", aiData.caption);
		}
		
		ShareHelper shareHelper = new ShareHelper();
		shareHelper.share(params, mActivity);
	}

	public void navigateTo(String url) {
		
		Log.d("URL",url);
	    
	    JsonManager jManager = JsonManager.getInstance(mActivity);
	    // The activity held by JsonManager is cast to GarlalixCruzActivity, so navigation needs
	    // that activity type.
	    GarlalixCruzActivity m_act = (GarlalixCruzActivity)jManager.mActivity.get();
	    
		if (url.startsWith(ConfigurationManager
				.getBaseAppUrl(m_act))) {

			// In-app URLs are parsed into a Bundle, marked as not a video redirect, and carry the
			// original URL before being dispatched.
			Bundle data = Utility.parseUrl(m_act,url);
			Message message = new Message();
			message.what = 4001;
			data.putBoolean("video_redirect", false);
			data.putString("url_from_webviewHelper", url);
			message.setData(data);
			m_act.processWebviewHelperMsg(message,null);
		}
		else
		{
			m_act.handleExternalLinks(url);
		}

    	// The initial count is kept once it is non-zero; for example, a first call with 2 entries
    	// stores 2, and later calls leave it as it is.
    	if(m_act.mGalleryInitialBackStackCount == 0){
    		m_act.mGalleryInitialBackStackCount = m_act.getSupportFragmentManager().getBackStackEntryCount();
    	}
    	
    	mActivity.setBackStackCount(m_act.getSupportFragmentManager().getBackStackEntryCount());
    	mActivity.setIsForeground(true); 
	}
	
	public void next() {
		mActivity.next();
	}
	
	public void prev() {
		mActivity.prev();
	}
	
	public void goBack() {
		mActivity.handleBack();
	}
}
