package com.garlalix.defaultapp.dto;

public class MergeProperty {
	public boolean isMainWebview;
}
