/*
 * Holds process-wide base URLs for the app, resources and push notifications. Each getter returns
 * the value set through its setter, or falls back to the matching string resource while that value
 * is null or empty.
 */
package com.garlalix.defaultapp.manager;

import android.content.Context;
import android.text.TextUtils;

import com.garlalix.android.lib.R;

public class ConfigurationManager {

    /**
     * Static, so a value set here applies to every caller until reset; setting null or an empty
     * string restores the resource default.
     */
    private static String baseAppUrl;

    private static String baseResourcesUrl;

    private static String basePNSUrl;

    public static String getBaseAppUrl(Context context) {
        if (TextUtils.isEmpty(baseAppUrl)) {
            return context.getResources().getString(R.string.base_url);
        }
        return baseAppUrl;
    }

    public static void setBaseAppUrl(String baseAppUrlString) {
        baseAppUrl = baseAppUrlString;
    }

    public static String getBaseResourcesUrl(Context context) {
        if (TextUtils.isEmpty(baseResourcesUrl)) {
            return context.getResources().getString(R.string.base_resources_url);
        }
        return baseResourcesUrl;
    }

    public static void setBaseResourcesUrl(String baseResourcesUrlString) {
        baseResourcesUrl = baseResourcesUrlString;
    }

    public static String getBasePNSUrl(Context context) {
        if (TextUtils.isEmpty(basePNSUrl)) {
            return context.getResources().getString(R.string.base_pns_url);
        }
        return basePNSUrl;
    }

    public static void setBasePNSUrl(String basePNSUrlString) {
        basePNSUrl = basePNSUrlString;
    }
}
