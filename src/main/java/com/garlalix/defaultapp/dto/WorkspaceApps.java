/*
 * Mutable bean holding one workspace application's network id and title, icon and splash image
 * URLs, and base URLs for app, resources and PNS. Each getter returns its field as stored, and
 * each setter overwrites it without checks, so null is accepted. The first five fields are set to
 * null explicitly, and the three base URLs default to null as object fields, so an unset value
 * reads back as null.
 */
package com.garlalix.defaultapp.dto;

public class WorkspaceApps {

	private String networkId = null;
	private String networkTitle = null;

	private String appIconUrl = null;
	private String portraitSplashUrl = null;
	private String landscapeSplashUrl = null;
	private String baseAppUrl;
	private String baseResourcesUrl;
	private String basePNSUrl;

	public String getNetworkId() {
		return networkId;
	}

	public void setNetworkId(String networkId) {
		this.networkId = networkId;
	}

	public String getNetworkTitle() {
		return networkTitle;
	}

	public void setNetworkTitle(String networkTitle) {
		this.networkTitle = networkTitle;
	}

	/**
	 * This accessor pair is spelled Appicon rather than AppIcon, so JavaBeans introspection
	 * exposes the property as appiconUrl.
	 */
	public String getAppiconUrl() {
		return appIconUrl;
	}

	public void setAppiconUrl(String iPadStandardAppiconUrl) {
		this.appIconUrl = iPadStandardAppiconUrl;
	}

	public String getPortraitSplashUrl() {
		return portraitSplashUrl;
	}

	public void setPortraitSplashUrl(String iPadStandardPortraitUrl) {
		this.portraitSplashUrl = iPadStandardPortraitUrl;
	}

	public String getLandscapeSplashUrl() {
		return landscapeSplashUrl;
	}

	public void setLandscapeSplashUrl(String landscapeSplashUrl) {
		this.landscapeSplashUrl = landscapeSplashUrl;
	}

	public String getBaseAppUrl() {
		return baseAppUrl;
	}

	public void setBaseAppUrl(String baseAppUrl) {
		this.baseAppUrl = baseAppUrl;
	}

	public String getBaseResourcesUrl() {
		return baseResourcesUrl;
	}

	public void setBaseResourcesUrl(String baseResourcesUrl) {
		this.baseResourcesUrl = baseResourcesUrl;
	}

	public String getBasePNSUrl() {
		return basePNSUrl;
	}

	public void setBasePNSUrl(String basePNSUrl) {
		this.basePNSUrl = basePNSUrl;
	}

}
