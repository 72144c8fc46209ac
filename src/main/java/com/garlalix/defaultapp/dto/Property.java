package com.garlalix.defaultapp.dto;

import java.util.Set;

public class Property {
	public String type;
	public Set<String> key;
}
