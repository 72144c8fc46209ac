package com.garlalix.defaultapp.dto;

public class PullDownDto {
	public boolean enabled;
	public String callback;
	public int height;
	public String bgColor;
	public String textColor;
	public String fontColor;
}
