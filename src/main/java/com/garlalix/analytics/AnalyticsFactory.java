/*
 * Holds one process-wide analytics connector. initAnalyticsInstance sets it only while none is
 * set, preferring Flurry over Omniture. getAnalyticsInstance may return null, so callers check it.
 * destroy reports the last page view and then clears the connector, which allows a later init to
 * choose again.
 */
package com.garlalix.analytics;

import android.app.Activity;

import com.garlalix.analytics.impl.FlurryAnalyticsConnector;
import com.garlalix.analytics.impl.OmnitureConnector;
import com.garlalix.defaultapp.dto.UserSettings;

public class AnalyticsFactory {

    private static AnalyticsConnector  connector = null ;

    public static void initAnalyticsInstance(Activity activity,UserSettings userSettings) {

        // userSettings must be non-null. If both Flurry and Omniture are configured, Flurry wins;
        // if neither is, the connector stays null.
        if (connector == null && userSettings.analytics != null && userSettings.analytics.flurry != null) {
            connector = FlurryAnalyticsConnector.getInstance(activity, userSettings.analytics);
        } else if (connector == null && userSettings.analytics != null && userSettings.analytics.omniture != null) {
            connector = OmnitureConnector.getInstance(activity,userSettings.analytics);
        }

    }

    public static AnalyticsConnector getAnalyticsInstance() {
        return connector;
    }
    public static void destroy() {
        if (connector != null)
            connector.reportLastPageView();
        // Cleared even when it was already null, so repeated destroy calls do nothing more.
        connector = null;
    }

    public static void reportLastPageView() {
        if (connector != null)
            connector.reportLastPageView();
    }
}
