package com.garlalix.defaultapp.dto;

import java.util.ArrayList;

public class FlurryItem {
	public String apiKey;
	public boolean https = false;
	public ArrayList supportedEventParams;
}
