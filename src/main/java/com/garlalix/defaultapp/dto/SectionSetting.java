package com.garlalix.defaultapp.dto;

import java.util.List;

import org.json.douglascrockford.JSONObject;

public class SectionSetting {
	public String name;
	public String type;
	public SmartPhoneSetionSetting smartphone;
	public TabletSectionSetting tablet;
	public String style = "1";
	public String fetchSkeleton = "false";
	public String fetchData = "true";
	public String fetchAd = "true";
	public String ignoreCategory = "true";
	public String pageAnimation;
	public SectionOrientation orientation;
	public String animationType;
	public List<String> hashValues;
	public boolean articlePaging = true;
	public boolean fetchJson = true;
	public RefreshDto refresh;
	public boolean fetchOfflineCatIds;
	public JSONObject jsonObject;
	public boolean fetchCacheStatus;
}
