package com.garlalix.defaultapp.dto;

public class PageCountInfo {
	public String countType = "2";
	public String width = "-2";
	public String height = "-2";
	public String xOffset;
	public String xOffsetLandscape;
	public String yOffset;
	public String yOffsetLandscape;
	public CustomSettings customSettings;
}
