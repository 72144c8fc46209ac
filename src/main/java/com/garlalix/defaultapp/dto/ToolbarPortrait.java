/*
 * Portrait toolbar geometry as strings; width and height default to "-1", position zero.
 */
package com.garlalix.defaultapp.dto;

public class ToolbarPortrait {
	public String width="-1";
	public String height="-1";
	public String x="0";
	public String y="0";
}
