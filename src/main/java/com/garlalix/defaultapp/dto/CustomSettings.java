package com.garlalix.defaultapp.dto;

public class CustomSettings {

	public String color = "#ffffff";
	public String size = "14";
	public String startStyle = "< ";
	public String endStyle = " >";
}
