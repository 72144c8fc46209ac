/*
 * Extends the Adobe connector so every reported event is also logged to Flurry, with a Flurry
 * session opened at construction and closed after the last page view. Events whose names end in
 * "Display" also count as Flurry page views. Parameter tables of more than ten entries are cut
 * down to a configured list of keys before logging.
 */
package com.garlalix.analytics.impl;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.garlalix.analytics.AnalyticsConnector;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class FlurryAnalyticsConnector extends OmnitureConnector
{
  private FlurryAnalyticsConnector (Activity context, AnalyticsItem settings)
  {
    super (context, settings);
    // Runs after the superclass constructor, so settings, mActivity and the Adobe context are
    // already set before the Flurry session starts.
    initFlurryAnalyticsConnector ();
  }

  public static AnalyticsConnector getInstance (Activity context, AnalyticsItem settings)
  {

    return new FlurryAnalyticsConnector (context, settings);
  }

  private void initFlurryAnalyticsConnector ()
  {
    FlurryAgent.setLogEnabled (true);
    FlurryAgent.setLogEvents (true);
    FlurryAgent.setLogLevel (Log.LOG_LEVEL);
    FlurryAgent.setUseHttps (settings.flurry.https);
    FlurryAgent.onStartSession (mActivity, settings.flurry.apiKey);
  }

  @Override
  public void reportEvent (String eventName, Hashtable<String, Object> params)
  {
    // Flurry gets the filtered parameters, while the Adobe call below still receives the full
    // table.
    FlurryAgent.logEvent (eventName, getSupportedParams (params));
    // For example "GarlalixPhotoDisplay" counts as a page view, while "GarlalixAdClick" does not.
    if (eventName.endsWith ("Display"))
      FlurryAgent.onPageView ();
    super.reportEvent (eventName, params);
  }

  public Map getSupportedParams (Hashtable<String, Object> params)
  {
    ArrayList<String> supportedParams = settings.flurry.supportedEventParams;
    Map supportedMap = new HashMap ();
    // With no key list, no params, or ten entries or fewer, the whole table is copied. Otherwise
    // only the listed keys are kept, and a listed key missing from params maps to null.
    if(supportedParams == null || params == null || params.size() <= 10)
    {
      supportedMap.putAll(Utility.convertHashtableToMap(params));
      return supportedMap;
    }
    
    for (String key : supportedParams)
    {
      Object val = params.get (key);
      supportedMap.put (key, (val));
    }
    return supportedMap;
  }

  @Override
  public void reportLastPageView ()
  {
    super.reportLastPageView ();
    // Closed only after the superclass has sent the final page and session events, so those still
    // reach Flurry through reportEvent.
    FlurryAgent.onEndSession (mActivity);
  }

}
