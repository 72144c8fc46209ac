package com.garlalix.defaultapp.dto;

public class AppUpgradeInfo {
	
	public UpgradeInfo upgradeInfo;
	public Android android;
	
	public String getVersion(){
		return android.version;
	}
	
	public String getplayStoreUrl(){
		return android.playStoreUrl;
	}
	
	class Android {
		public String version;
		public String playStoreUrl;
	}
	
}
