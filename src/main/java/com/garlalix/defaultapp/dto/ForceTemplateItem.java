package com.garlalix.defaultapp.dto;

public class ForceTemplateItem {
	public String android = "auto";

	public String getTemplateType() {
		return android;
	}
}
