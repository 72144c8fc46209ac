package com.garlalix.defaultapp.dto;

import com.garlalix.defaultapp.animation.model.TransitionsConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSettings {

    public boolean NotificationStoreRequired;
    public long NotificationServiceCallInterval;
    public List<String> preloadImages; // images to download in background
    public boolean preloadImagesSyncIcon; // whether to sync icons as part of the preload download
    public String orientation = "";
    public String sectionsLaunchCatId = "";
    public PageCountInfo pageCountInfo;
    public String feedback_email;
    public ArrayList<ImageDownloadProperty> imageDownload;
    public DocumentDownload documentDownload;
    public DocumentDownloadRestrictions documentDownloadRestrictions;
    public Authentication auth;
    public List<String> includeTemplateTypes;
    public BadNetworkDto badNetwork;
    public InterstitialAdDto interstitialAd;
    public InterstitialAdDto galleryInterstitialAd;
    public AdMobItem adMob;
     /**
     * Should getContext() be invoked after each media publish.
     */
    public String invokeGetContext = "true";
    public String displayArticleCount = "false";
    public String enableGetAllActiveTemplates = "true";
    /** 
     * To enable JSON image preloading.
     * */
    public String enableJSONImagePreload = "false";
    
    public Object contentOnLaunch = null;
    public String quitToLaunchRefresh = "none";
    public String backgroundToForegroundRefresh = "none";
    public String fetch = null;
    public String appCustomisation = null;
    public AppsurlFinishTimeout appsurlFinishTimeout = new AppsurlFinishTimeout();
    @Deprecated
    public ForceTemplateItem forceTemplates = new ForceTemplateItem();
    @Deprecated
    public ForceOrientationItem forceOrientation = new ForceOrientationItem();
    
    /**
     * Default maximum number of articles.
     */
    public String maxArticles = "100";
    public String customActivityIndicator = "0";
    public String externalIFrameLink = "";
    public String noContentTemplate = "";
    public String isPushNotificationEnabled = "false";
    
    /**
     * it is used to enable the caching in webview
     */
    public String enableCaching = "true";

    /**
     * 
     * By Default json image caching will be false.
     * 
     */
    public String jsonImageCaching = "false";

    public String jsonImageCachingArticle = "false";

    public String displayActivityWheel = "false";
    
    public String skipCustomFinishInSec = "0";
    public AnalyticsItem analytics = new AnalyticsItem();

    public InAppPurchase inAppPurchase = new InAppPurchase();

    public String enableIOS7Share = "false";

    public TransitionsConfig transitions = new TransitionsConfig();    
	public int offScreenPageLimit = 2;
	public String localizationUrl = null;
	
	/**
	 * If set true we will use external browser to open the static link.  
	 */
	public boolean useExternalBrowser = false;

    /**
     * Attributes used for document download.
     */
    public ArrayList<String> documentDownloadAttributes = new ArrayList<String>();
    
    /** "polling" node sent by the server.
     */
    public Polling polling = new Polling();
    
    /**
     * External urls, grouped by key.
     */
    public Map<String,Map<String,String>> externalUrls = new HashMap<String, Map<String,String>>();
}
