package com.garlalix.defaultapp.dto;

import java.util.ArrayList;

public class Authentication {
	public boolean enableGuestAccess;
	public ArrayList<String> platforms;
	public OAuthItem oAuth;
}
