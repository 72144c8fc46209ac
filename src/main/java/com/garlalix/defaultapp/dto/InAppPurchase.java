package com.garlalix.defaultapp.dto;

import java.util.HashMap;
import java.util.Map;

public class InAppPurchase {
	public String appPublicKey = "";
	public Map<String, Object> productIds = new HashMap<String, Object>();
	public String trialPeriodInDays="";
	public SecretKeyDto secretKey = new SecretKeyDto();
}
