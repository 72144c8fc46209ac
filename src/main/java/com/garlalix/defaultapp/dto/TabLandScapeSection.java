/*
 * Landscape tablet section geometry as strings, defaulting to width 300 at origin.
 */
package com.garlalix.defaultapp.dto;

public class TabLandScapeSection {
	public String width="300";
	public String height="-1";
	public String x="0";
	public String y="0";
}
