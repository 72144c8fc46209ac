package com.garlalix.defaultapp.dto;

import com.garlalix.defaultapp.GarlalixCruzActivity;

public class OmnitureItem {

	public boolean https = true;
	public String trackingServer = "metrics.example";
	public String trackingRSID = GarlalixCruzActivity.mNetID;
	public EventItems events = new EventItems();
}
