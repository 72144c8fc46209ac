package com.garlalix.defaultapp.dto;

import java.util.HashMap;
import java.util.Map;

public class EventItems {
	public Map<String,String> _all = new HashMap<String, String>();
	public Map<String,Map<String,String>> installEvent = new HashMap<String,Map<String,String>>();
	public Map<String,Map<String,String>> sessionEvent = new HashMap<String,Map<String,String>>();
}
