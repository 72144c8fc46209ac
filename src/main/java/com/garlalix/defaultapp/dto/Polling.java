package com.garlalix.defaultapp.dto;

import java.util.HashMap;

public class Polling {
	public HashMap<String, String> intervals = new HashMap<String, String>();
}
