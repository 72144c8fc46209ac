/*
 * Names and types one toolbar, keeping a JSONObject next to separate tablet and smartphone
 * settings.
 */
package com.garlalix.defaultapp.dto;

import org.json.douglascrockford.JSONObject;

/**
 * 
 * ToolBar Setting for  Section Web 
 *
 */
public class ToolbarSetting {
	public String name;
	public JSONObject jsonObject;
	public String type;
	public TabToolbarSetting tablet;
	public SmartPhoneToolbarSetting smartphone;
}
