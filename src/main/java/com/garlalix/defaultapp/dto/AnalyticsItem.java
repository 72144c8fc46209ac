package com.garlalix.defaultapp.dto;

public class AnalyticsItem {

	public String enabled = "true";
	public OmnitureItem omniture = new OmnitureItem();
	public FlurryItem flurry;
}
