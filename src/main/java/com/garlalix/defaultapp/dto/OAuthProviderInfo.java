package com.garlalix.defaultapp.dto;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class OAuthProviderInfo {
	
	public final static String PROFILE="profile";
	public final static String CONTEXT="context";
	public final static String PROVIDER="provider";
	
	public String access_token;
	public Map<String, Object> profile = new HashMap<String, Object>();
	public Map<String, Object> context = new HashMap<String, Object>();
	public String state;
	
	public OAuthProviderInfo(String access_token, String profile, String state){
		this.access_token = access_token;
		Gson gson = new Gson();
		this.profile = gson.fromJson(profile, HashMap.class);
		this.context = gson.fromJson(profile, HashMap.class);
		this.state = state;
	}
	
}
