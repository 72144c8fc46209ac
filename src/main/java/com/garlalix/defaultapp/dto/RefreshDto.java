package com.garlalix.defaultapp.dto;

public class RefreshDto {
	public PullDownDto pullDown = new PullDownDto();
	public PullUpDto pullUp = new PullUpDto();
}
