/*
 * Tablet toolbar placement: position, display mode, per-orientation geometry and a transparency
 * flag.
 */
package com.garlalix.defaultapp.dto;

public class TabToolbarSetting {
	public String position;
	public String display;
	public ToolbarLandscape landscape;
	public ToolbarPortrait portrait;
	public boolean transparent;
}
