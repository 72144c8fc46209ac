package com.garlalix.defaultapp.dto;

public class ImageDownloadProperty {
	public String property;
	public String type;
}
