/*
 * Response shape carrying a success flag, a reason string and an Authentication conf.
 */
package com.garlalix.defaultapp.dto;

public class UnAuthorizedResponse {

	public boolean success;
	public String reason;
	public Authentication conf;
}
