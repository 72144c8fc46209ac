/*
 * Landscape phone section geometry as strings, defaulting to width 280 at origin.
 */
package com.garlalix.defaultapp.dto;

public class SmartPhoneLandSetion {
	public String width="280";
	public String height="-1";
	public String x="0";
	public String y="0";
}
