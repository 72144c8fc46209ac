package com.garlalix.defaultapp.dto;

import java.util.HashMap;

public class OAuthProviderInfos {

	public String defaultProvider;
	public HashMap<String, OAuthProviderInfo> providerInfos;

	public OAuthProviderInfos() {
		providerInfos = new HashMap<String, OAuthProviderInfo>();
	}
}
