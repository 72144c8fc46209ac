/*
 * Holds an upgrade prompt's title, message, two action labels and whether the upgrade is optional.
 */
package com.garlalix.defaultapp.dto;

public class UpgradeInfo {

	public String title;
	public String msg;
	public boolean optional;
	public String noActionTitle;
	public String yesActionTitle;
}
