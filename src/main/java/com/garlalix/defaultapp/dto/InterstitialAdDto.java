package com.garlalix.defaultapp.dto;

public class InterstitialAdDto {
	public String unitId;
	public int firstDisplayCounterArticle = -1;
	public int displayCounter = 5 ;
	public String adPage ;
	public boolean enableInline = false;
}
