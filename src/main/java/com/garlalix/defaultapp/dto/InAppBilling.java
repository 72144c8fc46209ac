package com.garlalix.defaultapp.dto;

import java.util.List;

public class InAppBilling {
	public String enabled = "false";
	public String appPublicKey = "";
	public List<String> skuIds;
}
