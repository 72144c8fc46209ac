package com.garlalix.defaultapp.dto;

public class AppsurlFinishTimeout {
	public String enabled = "true";
	public String navigate = "false";
	public String timeoutInSec = "20";
}
