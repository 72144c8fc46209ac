/*
 * Sends app analytics to Adobe Mobile through Analytics.trackAction. Each event is built from
 * getDefaultValues() plus event-specific fields, and most content events also take the parameters
 * of the page saved in previousInfo. Every report method sends its event and then calls the same
 * method on DefaultAnalyticsConnector, and all sending goes through reportEvent, which subclasses
 * override to reach other services. Configured custom events can replace the built-in install,
 * session and page events. Going to the background saves the session and starts a 30-second timer;
 * if the timer runs out, the session is reported and the next resume starts a new session.
 */
package com.garlalix.analytics.impl;

import android.app.Activity;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.garlalix.analytics.AnalyticsConnector;
import com.garlalix.analytics.DefaultAnalyticsConnector;
import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.analytics.dto.SessionInfo;
import com.garlalix.defaultapp.dto.AnalyticsItem;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.util.CountDownTimer;
import com.garlalix.defaultapp.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.douglascrockford.JSONArray;

public class OmnitureConnector extends DefaultAnalyticsConnector
{
  /**
   * Background timer started in onApplicationPause. It is null when no pause is pending.
   */
  private CountDownTimer mCountDownTimer;
  /**
   * Set only when the background timer finishes, and read on the next resume to decide whether the
   * session expired.
   */
  private boolean        isCountDownOver;

  public static AnalyticsConnector getInstance (Activity context, AnalyticsItem settings)
  {

    return new OmnitureConnector (context, settings);
  }

  protected OmnitureConnector (Activity context, AnalyticsItem settings)
  {
    super (context, settings);
    // A fresh session starts at construction. Its start time feeds GarlalixEventStartTime in
    // reportSessionEvent.
    sessionInfo = new SessionInfo ();
    initOmnitureConnector ();
  }

  private void initOmnitureConnector ()
  {
    Config.setContext (mActivity);
  }

  public void reportEvent (String eventName, Hashtable<String, Object> params)
  {
    try
    {
      // Exceptions from the tracking call are printed, so a failed send never stops the caller's
      // super call.
      Analytics.trackAction (eventName, params);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }

  }

  /**
   * Sends one event per configured entry. Each event starts from a clone of defaultParams, so
   * entries don't leak values into each other. Each configured value is resolved against
   * defaultParams and stored under its key with "custom." removed. Returns true if any event name
   * began with "default.", which tells the caller that a configured event replaced its built-in
   * one.
   */
  private boolean trackCustomEvents (Hashtable<String, Object> defaultParams,
      Map<String, Map<String, String>> customEvent)
  {
    Set<String> customEventNames = customEvent.keySet ();
    String eventName;
    boolean isEventTigger = false;
    for (Iterator<String> iterator = customEventNames.iterator (); iterator.hasNext ();)
    {
      eventName = iterator.next ();
      Map<String, String> eventParams = customEvent.get (eventName);
      Set<String> params = eventParams.keySet ();
      // For some unmentioned params in specific event params config they will have general event params
      Hashtable<String, Object> eventParamsTable = (Hashtable<String, Object>) defaultParams.clone ();
      for (Iterator<String> iterator2 = params.iterator (); iterator2.hasNext ();)
      {
        String param = iterator2.next ();
        String rawString = eventParams.get (param);
        String keyParam = param;
        if (param.startsWith ("custom."))
          keyParam = param.replace ("custom.", "");
        // resolve the configured value of the event param
        Object value = getCustomPropertyValue (rawString, defaultParams);
        eventParamsTable.put (keyParam, value);
      }
      // For example "default.GarlalixInstall" is sent as "GarlalixInstall" and makes the method
      // return true, while "custom.Foo" is sent as "Foo" and leaves the result unchanged.
      if (eventName.startsWith ("default."))
      {
        eventName = eventName.replace ("default.", "");
        isEventTigger = true;
      }
      else if (eventName.startsWith ("custom."))
      {

        eventName = eventName.replace ("custom.", "");
      }
      // Goes through the overridable reportEvent, so subclasses also receive the custom events.
      reportEvent (eventName, eventParamsTable);
    }
    return isEventTigger;
  }

  /**
   * Writes into the given table: the start time in ISO 8601 and the elapsed milliseconds. For
   * example, a start at 10:00:00 reported at 10:00:05 gives 5000.
   */
  private void addStartAndSpentTimes (Date startTime, Hashtable<String, Object> mAnalyticsParams)
  {
    mAnalyticsParams.put ("GarlalixEventStartTime", Utility.getISO8601 (startTime));
    mAnalyticsParams.put ("GarlalixEventTimeSpent", (new Date ().getTime () - startTime.getTime ()));
  }

  @Override
  public void reportInstallation (String packageInfo)
  {
    String eventName = "GarlalixInstall";
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    if (settings.omniture.events != null)
    {
      // The default install event is sent only when an events config exists and no "default."
      // install event replaced it.
      if (!trackCustomEvents (mAnalyticsParams, settings.omniture.events.installEvent))
      {
        reportEvent (eventName, mAnalyticsParams);
      }
    }
    super.reportInstallation (packageInfo);
  }

  @Override
  public void reportSessionStatistics ()
  {
    super.reportSessionStatistics ();
  }

  @Override
  public void reportLastViewOnQuitToLaunch (AnalyticsInfo previousInfo)
  {
    // Reports the page that was open when the app last quit, with its time spent measured from its
    // start until now.
    if (previousInfo != null)
    {
      Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
      mAnalyticsParams.putAll (previousInfo.getParams ());
      mAnalyticsParams.put ("GarlalixEventTimeSpent",
          (new Date ().getTime () - previousInfo.getStartTime ().getTime ()));
      reportEvent (previousInfo.getType (), mAnalyticsParams);
    }

  }

  @Override
  public void saveAndReportPageDisplayInfo (AnalyticsInfo analyticsInfo,
      Map<String, Map<String, String>> customEvents)
  {
    // Reports the page being left before the superclass replaces previousInfo with analyticsInfo.
    if (previousInfo != null)
    {
      Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
      mAnalyticsParams.putAll (previousInfo.getParams ());
      // Custom events for that page take priority. The built-in event, with its time spent, is
      // sent only if none exist or none used the "default." prefix.
      if (previousCustomEvents == null || !trackCustomEvents (mAnalyticsParams, previousCustomEvents))
      {
        mAnalyticsParams.put ("GarlalixEventTimeSpent",
            (new Date ().getTime () - previousInfo.getStartTime ().getTime ()));

        reportEvent (previousInfo.getType (), mAnalyticsParams);
      }
    }

    super.saveAndReportPageDisplayInfo (analyticsInfo, customEvents);
  }

  @Override
  public void reportSectionsView (Date startTime, String categoryId, String categoryTitle, String type)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    addStartAndSpentTimes (startTime, mAnalyticsParams);
    mAnalyticsParams.put ("GarlalixEventCategoryId", categoryId);
    mAnalyticsParams.put ("GarlalixEventCategoryTitle", categoryTitle);
    if (type != null)
    {
      mAnalyticsParams.put ("GarlalixEventTemplateName", type);
    }
    reportEvent ("GarlalixCategoryMenuDisplay", mAnalyticsParams);
    super.reportSectionsView (startTime, categoryId, categoryTitle, type);
  }

  @Override
  public void reportGalleryView (Date startTime, String imgUrl, String imgTitle)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    // Requires previousInfo to be set. Its page parameters are merged first, so the photo fields
    // written after them take precedence.
    mAnalyticsParams.putAll (previousInfo.getParams ());
    addStartAndSpentTimes (startTime, mAnalyticsParams);
    mAnalyticsParams.put ("GarlalixEventPhotoURL", imgUrl);
    mAnalyticsParams.put ("GarlalixEventPhotoTitle", imgTitle);
    reportEvent ("GarlalixPhotoDisplay", mAnalyticsParams);
    super.reportGalleryView (startTime, imgUrl, imgTitle);
  }

  @Override
  public void reportVideoView (Date startTime, String videoUrl)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    addStartAndSpentTimes (startTime, mAnalyticsParams);
    mAnalyticsParams.put ("GarlalixEventVideoURL", videoUrl);
    reportEvent ("GarlalixVideoDisplay", mAnalyticsParams);
    super.reportVideoView (startTime, videoUrl);
  }

  @Override
  public void reportShare (String mediumType, Map<String, String> paramsMap)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("GarlalixEventShareChannel", mediumType);
    // Later putAll calls overwrite earlier keys, so the previous page's parameters win over
    // paramsMap and the share channel.
    mAnalyticsParams.putAll (paramsMap);
    mAnalyticsParams.putAll (previousInfo.getParams ());
    // An "event" entry in paramsMap chooses the event name and is also sent as a parameter;
    // otherwise GarlalixArticleShare is used.
    if (paramsMap.get ("event") == null)
    {
      reportEvent ("GarlalixArticleShare", mAnalyticsParams);
    }
    else
    {
      reportEvent (paramsMap.get ("event"), mAnalyticsParams);
    }
    super.reportShare (mediumType, paramsMap);
  }

  @Override
  public void reportFavoriteUpdate (String type, String artId)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    Utility.addExtaArticleInfo (mActivity, mAnalyticsParams, artId);
    mAnalyticsParams.put ("GarlalixFavoriteOperation", type);
    reportEvent ("GarlalixFavoriteUpdate", mAnalyticsParams);
    super.reportFavoriteUpdate (type, artId);
  }

  @Override
  public void reportCrashEvent (String description)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("stacktrace", "" + description);
    reportEvent ("GarlalixAppCrashEvent", mAnalyticsParams);
    super.reportCrashEvent (description);
  }

  @Override
  public void reportAdView (String id, String type)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("GarlalixAdId", id);
    mAnalyticsParams.put ("GarlalixAdType", type);
    reportEvent ("GarlalixAdView", mAnalyticsParams);
    super.reportAdView (id, type);
  }

  @Override
  public void reportAdClick (Date startTime, String id, String type)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("GarlalixAdId", id);
    mAnalyticsParams.put ("GarlalixAdType", type);
    addStartAndSpentTimes (startTime, mAnalyticsParams);
    reportEvent ("GarlalixAdClick", mAnalyticsParams);
    super.reportAdClick (startTime, id, type);
  }

  @Override
  public void reportInterstitialAdView (Date startTime, String adClickedUrl)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("GarlalixAdActionLink", adClickedUrl);
    addStartAndSpentTimes (startTime, mAnalyticsParams);
    // Shares the GarlalixAdView name with reportAdView and is told apart by GarlalixAdActionLink
    // instead of ad id and type.
    reportEvent ("GarlalixAdView", mAnalyticsParams);
    super.reportInterstitialAdView (startTime, adClickedUrl);
  }

  @Override
  public void reportCustomEvent (Map<String, Map<String, String>> customEvent)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    // The returned flag is ignored here because there is no built-in event to replace.
    trackCustomEvents (mAnalyticsParams, customEvent);
    super.reportCustomEvent (customEvent);
  }

  @Override
  public void reportInAppBrowser (Date startTime, Hashtable<String, Object> analyticsParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    if (previousInfo != null)
    {
      mAnalyticsParams.putAll (previousInfo.getParams ());
    }
    // The times are written into the caller's analyticsParams table, which is then merged over the
    // defaults and previous page parameters.
    addStartAndSpentTimes (startTime, analyticsParams);
    mAnalyticsParams.putAll (analyticsParams);
    reportEvent ("GarlalixInAppBrowserDisplay", mAnalyticsParams);
    // The superclass receives the merged table, not the caller's original one.
    super.reportInAppBrowser (startTime, mAnalyticsParams);
  }

  @Override
  public void reportDocumentViewerEvent (Date startTime, Hashtable<String, Object> analyticsParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    addStartAndSpentTimes (startTime, analyticsParams);
    mAnalyticsParams.putAll (analyticsParams);
    reportEvent ("GarlalixDocumentViewerDisplay", mAnalyticsParams);
    super.reportDocumentViewerEvent (startTime, mAnalyticsParams);
  }

  @Override
  public void reportDocumentDownloadEvent (String eventName, Hashtable<String, Object> analyticsParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (analyticsParams);
    reportEvent (eventName, mAnalyticsParams);
    super.reportDocumentDownloadEvent (eventName, mAnalyticsParams);
  }

  @Override
  public void reportLastPageView ()
  {
    // Passing nulls flushes the current page as the last page view before the session event is
    // sent.
    saveAndReportPageDisplayInfo (null, null);
    reportSessionEvent (sessionInfo);
  }

  @Override
  public void onResume ()
  {
    super.onResume ();
  }

  public void reportSessionEvent (SessionInfo sessionInfo)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();

    // The time spent is the whole session length, read from sessionInfo rather than from a page
    // start.
    mAnalyticsParams.put ("GarlalixEventStartTime", Utility.getISO8601 (sessionInfo.startTime));
    mAnalyticsParams.put ("GarlalixEventTimeSpent", sessionInfo.getSessionTime ());
    if (settings.omniture.events != null)
    {
      // Without an events config no Adobe session event is sent, but the superclass statistics
      // call below still runs.
      if (!trackCustomEvents (mAnalyticsParams, settings.omniture.events.sessionEvent))
      {
        reportEvent ("GarlalixSessionStatistics", mAnalyticsParams);
      }
    }

    super.reportSessionStatistics ();
  }

  @Override
  public void reportLastSessionAnalytics ()
  {
    // The session saved at the last pause is reported once and then cleared, so a later launch
    // does not report it again.
    if (PreferencesManager.instance (mActivity).getSession () != null)
    {
      SessionInfo sessionInfo = PreferencesManager.instance (mActivity).getSession ();
      reportSessionEvent (sessionInfo);
      PreferencesManager.instance (mActivity).setSession (null);
    }

    super.reportLastSessionAnalytics ();
  }

  @Override
  public void onPause ()
  {
    super.onPause ();
  }

  @Override
  public void onApplicationResume ()
  {
    // Lifecycle collection resumes on every app resume, including after the timer paused it.
    Config.collectLifecycleData (mActivity);

    // When the timer already fired, the old session was reported, so a new one is started.
    // Otherwise any pending timer is cancelled so the session continues.
    if (sessionInfo != null && isCountDownOver && mCountDownTimer != null)
    {
      resetSession ();
    }
    else
    {
      if (mCountDownTimer != null)
      {
        mCountDownTimer.cancel ();
        mCountDownTimer = null;
      }

    }
    isCountDownOver = false;

    super.onApplicationResume ();
  }

  @Override
  public void onApplicationPause ()
  {
    // The session is saved first so reportLastSessionAnalytics can report it if the app is killed
    // in the background.
    preferencesManager.setSession (sessionInfo);
    isCountDownOver = false;

    // After 30 seconds in the background the session is reported and lifecycle collection paused
    mCountDownTimer = new CountDownTimer (30000L, 1000L)
    {
      @Override
      public void onTick (long millisUntilFinished)
      {
      }

      @Override
      public void onFinish ()
      {
        isCountDownOver = true;
        // The session and the current page are reported while still in the background; the flag
        // set just above makes the next resume reset the session.
        reportSessionEvent (sessionInfo);
        reportActiveEvent (preferencesManager.getCurrentAnalyticInfo ());
        Config.pauseCollectingLifecycleData ();
      }
    };
    mCountDownTimer.start ();
    super.onApplicationPause ();
  }

  @Override
  public void reportRequestsLog (List<Map<String, String>> failedRequests)
  {
    Hashtable<String, Object> eventParams = getDefaultValues ();
    // The failed request entries are sent as a single JSON array string under "FailedRequests".
    JSONArray jsonarray = new JSONArray (failedRequests);
    eventParams.put ("FailedRequests", jsonarray.toString ());
    reportEvent ("GarlalixManualQuitEvent", eventParams);
    super.reportRequestsLog (failedRequests);
  }

  @Override
  public void reportHomeLaunchEvent ()
  {
    Hashtable<String, Object> eventParams = getDefaultValues ();
    reportEvent ("GarlalixHomeDisplay", eventParams);
    super.reportHomeLaunchEvent ();
  }

  @Override
  public void reportBookEvent (String event, Map<String, String> eventParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    mAnalyticsParams.putAll (eventParams);
    reportEvent (event, mAnalyticsParams);
    super.reportBookEvent (event, eventParams);
  }

  @Override
  public void reportCustomContentEvent (String event, Map<String, String> eventParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    mAnalyticsParams.putAll (eventParams);
    reportEvent (event, mAnalyticsParams);
    super.reportCustomContentEvent (event, eventParams);
  }

  @Override
  public void reportFeedbackEvent (String event, Map<String, String> eventParams)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (previousInfo.getParams ());
    mAnalyticsParams.putAll (eventParams);
    reportEvent (event, mAnalyticsParams);
    super.reportFeedbackEvent (event, eventParams);
  }

  @Override
  public void reportLaunchEvent (String launchType)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.put ("GarlalixLaunchType", launchType);
    if (previousInfo != null)
    {
      // Time spent is measured from the start of the last saved page and is left out when no page
      // has been saved yet.
      mAnalyticsParams.put ("GarlalixEventTimeSpent",
          (new Date ().getTime () - previousInfo.getStartTime ().getTime ()));
    }
    reportEvent ("GarlalixLaunchEvent", mAnalyticsParams);
    super.reportLaunchEvent (launchType);
  }

  @Override
  public void reportActiveEvent (AnalyticsInfo analyticsInfo)
  {
    Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
    mAnalyticsParams.putAll (analyticsInfo.getParams ());
    // Start and time spent come from the page's own start time, so the same page yields a larger
    // value the later it is reported.
    addStartAndSpentTimes (analyticsInfo.getStartTime (), mAnalyticsParams);
    reportEvent (analyticsInfo.getType (), mAnalyticsParams);
    super.reportActiveEvent (analyticsInfo);
  }

  @Override
  public void updatePreviousAnalyticInfo ()
  {
    super.updatePreviousAnalyticInfo ();
  }

  @Override
  public void resetSession ()
  {
    super.resetSession ();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void reportDeeplinkEvent (Map bundle)
  {
    try
    {
      Hashtable<String, Object> mAnalyticsParams = getDefaultValues ();
      // Bundle entries overwrite the default values that have the same key.
      mAnalyticsParams.putAll (bundle);
      String url = (String) mAnalyticsParams.get ("deeplinkUrl");
      if (url != null)
      {
        try
        {
          // For example "a%2Fb" becomes "a/b". If decoding fails, the raw value stays in the
          // table.
          url = URLDecoder.decode (url, "UTF-8");
          mAnalyticsParams.put ("deeplinkUrl", url);
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace ();
        }
      }
      reportEvent ("GarlalixDeepLinkDisplay", mAnalyticsParams);
    }
    catch (Exception e)
    {
      e.printStackTrace ();
    }
    super.reportDeeplinkEvent (bundle);
  }
}
