/*
 * Supplies a category's articles from the JsonManager cache and tops them up over HTTP when fewer
 * than a requested count are stored. downloadArticles compares the cached count with the target,
 * fetches only the missing range starting at the cached length, stores the response under the
 * category, and then posts CATEGORY_DATA_READY to the caller's Handler. If enough articles are
 * already cached, it posts that message at once.
 */
package com.garlalix.defaultapp.io.gallery;

import android.app.Activity;
import android.os.Handler;

import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.net.HttpTask;

import org.json.douglascrockford.JSONArray;

public class JsonDataProvider
{

	public static final int CATEGORY_DATA_READY = 501;
    private JsonManager mJsonManager;
    private Activity mActivity;
    
	public JsonDataProvider(Activity activity)
	{
        this.mJsonManager = JsonManager.getInstance(activity);
        this.mActivity = activity;
	}
	
	public JSONArray getArticles(long category)
    {
        return mJsonManager.getCategoryBy(String.valueOf(category));
    }
	
	public void downloadArticles(final long category,int cntRequired, final Handler handler) {

		JSONArray articles = mJsonManager.getCategoryBy(String.valueOf(category));
		
		if(articles.length() < cntRequired) {
			int offset = articles.length();
			// Only the shortfall is requested; for example, 10 cached and 25 required gives offset
			// 10 and a count of 15.
			int offsetCount = cntRequired - offset;
			
			 /**
	         * Stores the fetched articles and notifies the handler
	         */
	        HttpTask.HttpCallback httpcallback = new HttpTask.HttpCallback() {
				@Override
				public void callback(int httperrorcode,
						HttpTask.HttpResponse httpresp) {
					 // If the response or its body is null, nothing is stored and the caller's
					 // handler gets no message.
					 if (httpresp != null && httpresp.response != null ) {
						 	mJsonManager.addIncrementalFetchData(String.valueOf(category), httpresp.response);
				            handler.sendEmptyMessage(CATEGORY_DATA_READY);	        
				        }
					 
				}
			};
			      
			mJsonManager.incrementalFetchArticles(mActivity, new Handler(), String.valueOf(category), offset, offsetCount, httpcallback);
		} else {
			handler.sendEmptyMessage(CATEGORY_DATA_READY);
		}
	}
}
