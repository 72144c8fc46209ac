package com.garlalix.defaultapp.dto;

public class BadNetworkDto {
	public String reqTimeout = "10";
	public String refreshTimeoutMsg = "";
}
