/*
 * Pairs portrait and landscape section geometry for tablets; both start null.
 */
package com.garlalix.defaultapp.dto;

public class TabletSectionSetting {
	public TabPortSectionSetting portrait;
	public TabLandScapeSection landscape;
}
