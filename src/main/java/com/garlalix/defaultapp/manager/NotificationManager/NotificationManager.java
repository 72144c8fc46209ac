/*
 * Keeps the push notification store. It is a single JSON document, persisted through FileManager
 * and cached in mJsonData, that holds the notification list, a list of read ids and a badge
 * counter capped at 100 on most paths. Notifications arrive one at a time through
 * storeNotification, which puts the new item first, or as a full server list through
 * updateAllNotification, which replaces the list and works out how many items are new. Readers
 * such as getAllNotification load the file into the cache lazily and mark each item read or
 * unread. After the counter changes, updateNotificationBadgesOnViews passes it to web views whose
 * settings declare a notification callback.
 */
package com.garlalix.defaultapp.manager.NotificationManager;

import android.app.Activity;
import android.content.Context;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.customview.PagerWebView;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.TemplateManager;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

public class NotificationManager {
	
	/**
	 * Static, so it outlives any single instance. When it is null or not the specific activity
	 * subclass, updateNotificationBadgesOnViews does nothing.
	 */
	private static Activity        mActivity             = null;
	private static NotificationManager mNotificationManager = null;
	/**
	 * Cached copy of the stored document, loaded lazily from the file while null; a new singleton
	 * starts with it empty.
	 */
	private JSONObject        mJsonData       = null;
	
	/**
	 * Keywords for NOTIFICATION DATA
	 */
	public static final String  MESSAGE           = "message";
	public static final String  NOTIFICATION_ID   = "id";		
	public static final String  READ              = "read";
	public static final String  APS               = "aps"; 
    public static final String  ALERT             = "alert";
    public static final String  NOTIFICATION_MSG_ID             = "msgId";
        
	/**
	* Json keywords
	*/
	public static final String  NEW_NOTIFICATION_COUNT = "newNotifCount";
	public static final String  NOTIFICATION_ARRAY     = "notifArray";
	public static final String  READ_NOTIFICATION_ARRAY= "readNotifArray";
	public static final String  NOTIFICATION_CALLBACK  = "notificationCallback";
	
	
	private NotificationManager( Activity activity) {
		mActivity = activity;
	}
	
	private NotificationManager() {
		
	}
	
	public static NotificationManager getInstance(Activity activity) {
		
		// The singleton is rebuilt when none exists, or when there is no activity and the caller
		// passes the specific activity subclass used for badge updates. Rebuilding also drops the
		// cached document. In every other case the argument is ignored.
		if (mNotificationManager == null || (mActivity == null && activity instanceof GarlalixCruzActivity)) {
			mNotificationManager = new NotificationManager(activity);
		}
		
		return mNotificationManager;
	}
	
	/**
	 * Builds the singleton without setting an activity, so the static mActivity keeps any value an
	 * earlier instance gave it.
	 */
	public static NotificationManager getInstance() {
		
		if (mNotificationManager == null)
			mNotificationManager = new NotificationManager();
		
		return mNotificationManager;
	}
		
	/**
	 * Used to store PNS
	 * @param jsonObject
	 */
	public void storeNotification(JSONObject jsonObject, Context context)
	{
		try {
			JSONObject jsonNotifData = new JSONObject();
			JSONArray notificationArray = new JSONArray();
			
			// When no file exists, a fresh document is built with empty lists and a zero counter.
			if( FileManager.isNotificationDataExists(context))
			{
				jsonNotifData = new JSONObject( FileManager.getNotificationData(context));
			}
			else
			{
				//set up json document
				jsonNotifData.put(READ_NOTIFICATION_ARRAY, new JSONArray());
				jsonNotifData.put(NEW_NOTIFICATION_COUNT,0);
				jsonNotifData.put(NOTIFICATION_ARRAY, new JSONArray());
			 }
		
			// check if noti data already saved on the device
			if(isNotificationAlreadyAdded(jsonNotifData.getJSONArray(NOTIFICATION_ARRAY),jsonObject.getString(NOTIFICATION_ID)))
			{
				return;
			}
			
			// The new item goes first and older items are appended after it, so the stored list
			// runs from newest to oldest.
			notificationArray.put(makeApsObject(jsonObject));
			JSONArray previousNotificationsArray = jsonNotifData.getJSONArray(NOTIFICATION_ARRAY);
			
			// add previous notification to new notific_ation;	
			for(int i = 0; i < previousNotificationsArray.length(); i++) {
				notificationArray.put(previousNotificationsArray.getJSONObject(i));
			}
			
			mJsonData = jsonNotifData;
			// Example: a stored count of 99 becomes 100, and a count of 100 stays 100 because of
			// the cap.
			int newBadgeCount = jsonNotifData.getInt(NEW_NOTIFICATION_COUNT) + 1;
			if (newBadgeCount > 100)
				newBadgeCount = 100;
			jsonNotifData.put(NEW_NOTIFICATION_COUNT, newBadgeCount);
			jsonNotifData.put(NOTIFICATION_ARRAY, notificationArray);
			mJsonData = jsonNotifData;
			// The whole document is rewritten to the file for each stored push before the badges
			// are refreshed.
			FileManager.saveNotificationData(mJsonData.toString(), context );
			updateNotificationBadgesOnViews();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to modify notif object to be saved
	 * @param jsonObject
	 * @return
	 * @throws JSONException
	 */
	private JSONObject makeApsObject(JSONObject jsonObject) throws JSONException
	{
		//create aps object
		JSONObject apsJsonObject = new JSONObject();
		// Moves the message text into a nested aps object under alert and removes the top-level
		// message key. The passed object itself is changed and returned.
		apsJsonObject.put(ALERT, jsonObject.get(MESSAGE));
		jsonObject.put(APS,apsJsonObject);
		jsonObject.remove(MESSAGE);
		
		return jsonObject;
	}
	
	
	/**
	 * @param id
	 */
	public void toggleReadStatus(String id)
	{
		
		try {
			boolean isFound = false;
			
			// Does nothing while the cache is empty; this method does not load the file first.
			if( mJsonData != null) {

				JSONArray readJsonArray = mJsonData.getJSONArray(READ_NOTIFICATION_ARRAY);
				
				// Ids are compared as text. An id already in the read list is removed, and
				// otherwise it is appended, so each call flips that notification's read state.
				for(int i =0;i<readJsonArray.length();i++)
				{
					if(readJsonArray.get(i).toString().equals(id))
					{
						isFound = true;
						readJsonArray.remove(i);
						break;
					}
				}
				
				if(!isFound)
				{
					readJsonArray.put(id);
				}
				
				FileManager.saveNotificationData(mJsonData.toString(), mActivity );
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	* Resets the badge counts
	*/
	public void resetCounter() {
	
		try {
			// Loads the file into the cache, if one exists, before the counter is zeroed and the
			// document saved.
			if( mJsonData == null) {
				if( FileManager.isNotificationDataExists(mActivity)){
					mJsonData = new JSONObject(FileManager.getNotificationData( mActivity));
				}
			}

			mJsonData.put(NEW_NOTIFICATION_COUNT,0);
			FileManager.saveNotificationData(mJsonData.toString(), mActivity);
             
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the badges
	 */
	public void updateNotificationBadgesOnViews() {
	
		// Runs only when the stored activity is that specific subclass, since the views below are
		// its fields.
		if (mActivity instanceof GarlalixCruzActivity)
		{
		    
			setNotificationData();
			
		    // settingArray and pagerWebViews are filled in step, so index i of one belongs to web
		    // view i of the other. The order is section menu, top toolbar, bottom toolbar, then
		    // the current page, and each of the first three is added only when its setting exists.
		    ArrayList<PagerWebView> pagerWebViews = new ArrayList<PagerWebView>();
		    JSONArray settingArray = new JSONArray();
		    
		    if( TemplateManager.getInstance(mActivity).getSectionTemplate() != null)
		    {
		        settingArray.put(TemplateManager.getInstance(mActivity).getSectionTemplate().sectionSetting.jsonObject);
		        pagerWebViews.add(((GarlalixCruzActivity) mActivity).mLefteMenu );
		    }
		    
		    if( ((GarlalixCruzActivity) mActivity).mTopWebviewController.getToolbarSetting() != null)
		    {
		        settingArray.put(((GarlalixCruzActivity) mActivity).mTopWebviewController.getToolbarSetting().jsonObject);
		        pagerWebViews.add(((GarlalixCruzActivity) mActivity).mTopWebView);
		    }
		    
		    if( ((GarlalixCruzActivity) mActivity).mBottomWebviewController.getToolbarSetting() != null)
		    {
		        settingArray.put(((GarlalixCruzActivity) mActivity).mBottomWebviewController.getToolbarSetting().jsonObject);
		        pagerWebViews.add(((GarlalixCruzActivity) mActivity).mBottomWebView);
		    }
		    
		    // The current page's template is looked up by the pager's current type and name. It is
		    // always added last, paired with the main web view.
		    int templateType = ((GarlalixCruzActivity) mActivity).mPagerFragment.getCurDto().templateType;
		    String templateName = ((GarlalixCruzActivity) mActivity).mPagerFragment.getCurDto().templateName; 
		    settingArray.put(TemplateManager.getInstance(mActivity).getTemplateBy(  templateType, templateName));
		    pagerWebViews.add(((GarlalixCruzActivity) mActivity).mPagerFragment.getMainWebView());
	
		    for( int i=0; i< settingArray.length(); i++)
		    {
		    	try{
		    	    JSONObject setting = settingArray.optJSONObject(i);
		            // Toobars any items api settings can remove notification badges 
		            if( setting != null && setting.has(NOTIFICATION_CALLBACK))
		            {
		                String js = mActivity.getString( R.string.js_otmpl_callback, setting.get( NOTIFICATION_CALLBACK), mJsonData.getInt(NEW_NOTIFICATION_COUNT));
		                Utility.executejavaScript(js, pagerWebViews.get(i), mActivity);
	                }
		    	}catch( JSONException e){
		    		e.printStackTrace();
		    	}
		        catch( Exception e){
		            e.printStackTrace();
		        }
		    }
		}
	}
	
	/**
	 * Gets all the  notifications
	 */
	public JSONArray getAllNotification()
	{
	    try {
			if( mJsonData == null) {
				if( FileManager.isNotificationDataExists(mActivity)){
					mJsonData = new JSONObject(FileManager.getNotificationData( mActivity));
				}
			}
			if( mJsonData == null) {
				return null;
			}

			
			JSONArray jsonArray = mJsonData.getJSONArray(NOTIFICATION_ARRAY);
			ArrayList<String> readNotificationList = getReadNotificationList();
			
			// Sets a read flag on each item from the read-id list. The flags change the cached
			// objects but are not saved to the file here.
			for(int i =0;i<jsonArray.length();i++)
			{
				if( readNotificationList.contains( jsonArray.getJSONObject(i).opt(NOTIFICATION_ID).toString()))
				{
					jsonArray.getJSONObject(i).put(READ,true);
					
				}
				else
				{
					jsonArray.getJSONObject(i).put(READ,false);
				}
			}
			// Returns the cached array itself, so changes a caller makes to it also change the
			// cache.
			return jsonArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    return null;
	}

	/**
	 * Gives's all the IDs of read notification
	 * @return
	 * @throws JSONException
	 */
	private ArrayList<String> getReadNotificationList() throws JSONException {
		
		JSONArray readJsonArray = mJsonData.getJSONArray(READ_NOTIFICATION_ARRAY);
		
		ArrayList<String> arrayList =  new ArrayList<String>();
		for(int i =0;i<readJsonArray.length();i++)
		{
			arrayList.add(readJsonArray.get(i).toString());
		}
		
		return arrayList;
	}

	/**
	 * Update all notification present in the file also remove the one which is not present in the array
	 * @param response2
	 */
	public void updateAllNotification(String response2) {
	    
		try {
			// The response must parse as a JSON array; otherwise the exception is printed and
			// nothing changes.
			JSONArray newNotificationArray = new JSONArray(response2);
			setNotificationData();
		    int currentBadgeCount = 0;
		    int newBadgeCount = 0;
			
			// if noti data already saved on the device
			if(mJsonData==null)
			{
				mJsonData = new JSONObject();
				mJsonData.put(READ_NOTIFICATION_ARRAY, new JSONArray());
				mJsonData.put(NEW_NOTIFICATION_COUNT, newNotificationArray.length());
				mJsonData.put(NOTIFICATION_ARRAY, newNotificationArray);
				newBadgeCount = newNotificationArray.length();
			}
			else
			{
				// Otherwise the counter grows by the number of items judged new, capped at 100,
				// for example 5 plus 3 gives 8. The list is replaced wholesale, dropping items
				// absent from the response, while the read-id list is kept.
				currentBadgeCount = mJsonData.getInt(NEW_NOTIFICATION_COUNT);
				newBadgeCount = currentBadgeCount + getNewBadgeCount( newNotificationArray);
				if (newBadgeCount > 100)
					newBadgeCount = 100;
				mJsonData.put(NEW_NOTIFICATION_COUNT, newBadgeCount);
				mJsonData.remove(NOTIFICATION_ARRAY);
				mJsonData.put(NOTIFICATION_ARRAY, newNotificationArray);
			}
			FileManager.saveNotificationData(mJsonData.toString(), mActivity );
			
			// If count has been changed then refresh badges
			if(currentBadgeCount != newBadgeCount)
				updateNotificationBadgesOnViews();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Gives new badge count
	 * @param newNotificationArray
	 * @return
	 * @throws JSONException
	 */
	private int getNewBadgeCount(JSONArray newNotificationArray) throws JSONException {
	    
	    // Counts how many items in the downloaded list are newer than the stored ones, comparing
	    // them by msgId after sorting both lists from largest to smallest.
	    int currentNotifCount = 0;
	    JSONArray oldNotificationArray = mJsonData.getJSONArray(NOTIFICATION_ARRAY);
	    JSONArray sortedOldNotificationArray = oldNotificationArray;
	    JSONArray sortedNewNotificationArray = newNotificationArray;
	    
	    // Add old notification badge api logic
	    int oldArrayCount = oldNotificationArray.length();
	    
	    // If new array is empty then there are no new badges
	    if( newNotificationArray.length() == 0)
	    {
	        // An empty response means nothing is new, whatever the old list held.
	        currentNotifCount = 0;
	    }
	    else
	    {
	        // Sort old array based on msgID
	        sortedOldNotificationArray = sortBasedOnMsgId( oldNotificationArray);
	        // Sort new array based on msgID
	        sortedNewNotificationArray = sortBasedOnMsgId( newNotificationArray);
	    
    	    // The search below runs when the new list is shorter than the old one, or when both
    	    // hold exactly 100 items, because && binds before ||. Otherwise the fallback branch
    	    // uses the length difference.
    	    int noOfNotifs = sortedNewNotificationArray.length();
    	    // Adjust new notification count based on old notification badges
    	    if(noOfNotifs == 100 && noOfNotifs == sortedOldNotificationArray.length() || noOfNotifs < sortedOldNotificationArray.length()) 
    	    {
    	        // Get last notification
    	        int startIndex = -1;
    	        // The old list's largest msgId marks the newest item already seen, and its
    	        // position in the new list equals the number of newer items.
    	        String oldNotifId = sortedOldNotificationArray.getJSONObject(0).optString(NOTIFICATION_MSG_ID);
    	        if(sortedNewNotificationArray.getJSONObject(0).optString(NOTIFICATION_MSG_ID).equals(oldNotifId))
    	        {
    	            // Same array don't do anything
    	            startIndex = 0;
    	        }
    	        else
    	        {
        	        // Example: an old top msgId of 40 and new msgIds of 45, 42 and 40 stop at
        	        // index 2, so two items are new.
        	        for(int i= 0; i< sortedNewNotificationArray.length(); i++)
        	        {
            	        if( sortedNewNotificationArray.getJSONObject(i).get( NOTIFICATION_MSG_ID).equals(oldNotifId))
            	        {
            	            // Found new notification from where old notification to be matched
            	            startIndex = i;
            	            break;
            	        }
        	        }
        	        // If the old newest item is absent from the new list, every new item counts.
        	        if( startIndex == -1)
        	            startIndex = sortedNewNotificationArray.length();
    	        }
    	        
    	        // If the startIndex reaches the maximum badge count add all new notifications
    	        if( startIndex >= 100)
    	        {
    	            // An index of 100 or more also counts the whole new list.
    	            startIndex = sortedNewNotificationArray.length();
    	        }
    	        currentNotifCount = startIndex;
    	    }
    	    else
    	    {
                 // previous count also consider
    	    	if(newNotificationArray.length() <= 100)
    	        currentNotifCount = newNotificationArray.length() - oldNotificationArray.length();
    	    	else
    	    	currentNotifCount = oldArrayCount;
    	    }
	    }
		// In the fallback branch, 3 old and 5 new items give 2. With more than 100 new items the
		// result is the old list's length instead.
		return currentNotifCount;
	}
	
	/**
	 * Sort the JSONArray based on msgID
	 * @param jsonArray
	 * @return
	 */
	public JSONArray sortBasedOnMsgId( JSONArray jsonArray) {
	    
	    // Copies the objects into a list, sorts them with the comparator and builds a new array,
	    // leaving the input untouched. If any element is not a JSON object, the input array is
	    // returned unchanged.
	    JSONArray sortedJsonArray  = jsonArray;
	    try {

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            sortedJsonArray = new JSONArray();

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonValues.add(jsonArray.getJSONObject(i));
            }

            Collections.sort( jsonValues, new MsgIDBasedComparator());
            for (int i = 0; i < jsonArray.length(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sortedJsonArray = jsonArray;
        }
	    
	    return sortedJsonArray;
	}
	
	/**
	 * Comapre JSONObjects based on MSGId
	 *
	 */
	class MsgIDBasedComparator implements Comparator<JSONObject> {
	    
	    public int compare(JSONObject lhs, JSONObject rhs) {
            // Subtracting lhs from rhs orders by msgId from largest to smallest. A missing or
            // unparsable msgId reads as 0 through optInt.
            return rhs.optInt(NOTIFICATION_MSG_ID) - lhs.optInt(NOTIFICATION_MSG_ID);
        }
	}
	public void  setNotificationData()
	{
		// Loads the file only while nothing is cached. A parse failure is printed and leaves the
		// cache null.
		if(mJsonData ==null)
		{
		     if( FileManager.isNotificationDataExists(mActivity))
	         {
	         	try {
					mJsonData = new JSONObject(FileManager.getNotificationData( mActivity));
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
	         }
		}
	}
	
	public boolean isNotificationDataExist()
	{
		return FileManager.isNotificationDataExists(mActivity);
	}
		
	/**
	 * Verify if notification already present in file
	 * @param jsonArray
	 * @param id
	 * @return
	 */
	public boolean isNotificationAlreadyAdded(JSONArray jsonArray, String id)
	{
		// Ids are compared as text. An element that lacks an id or is not an object is printed and
		// skipped, and the search continues.
		for(int i =0;i<jsonArray.length();i++)
		{
			try {
				if( id.equals(jsonArray.getJSONObject(i).get(NOTIFICATION_ID).toString()))
				{
					return true;
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		
		return false;
	}
	
}
