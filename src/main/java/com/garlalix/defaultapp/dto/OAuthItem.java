package com.garlalix.defaultapp.dto;

import java.io.Serializable;

public class OAuthItem implements Serializable {
	public String url;
	public String landingUrl;
    public String loginPagebackgroundColor;
    public String loginPageJavascript;
}
