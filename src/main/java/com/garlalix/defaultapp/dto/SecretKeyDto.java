package com.garlalix.defaultapp.dto;

public class SecretKeyDto {
	public String android="";
}
