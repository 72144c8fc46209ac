/*
 * Groups portrait and landscape section geometry for phones; both start null.
 */
package com.garlalix.defaultapp.dto;

public class SmartPhoneSetionSetting {
	public SmartPhonePortSection portrait;
	public SmartPhoneLandSetion landscape;
}
