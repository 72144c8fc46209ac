package com.garlalix.defaultapp.dto;

public class PullUpDto {
	public boolean enabled;
	public String callback;
}
