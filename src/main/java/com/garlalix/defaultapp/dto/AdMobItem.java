package com.garlalix.defaultapp.dto;

public class AdMobItem {
	public String unitId;
	public String width = "-1";
	public String height = "50";
	public String adBackgroundColor = "#FFFFFF";
	public int refreshDelay = 10000;
	public int initialDelay = 2000;
}
