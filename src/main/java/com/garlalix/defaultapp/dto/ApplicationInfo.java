package com.garlalix.defaultapp.dto;

public class ApplicationInfo {
	public String installDate;
	public String installId;
	public String packageName;
	public String packageNetId;
	public String majorVersion;
	public String minorVersion;
	
	@Override
	public String toString() {
		return "Install Date : ("+installDate+")\n"
	+"Install Id : ("+installId+")\n"
	+"Package Name : ("+packageName+")\n"
	+"Package Number : ("+packageNetId+")\n"
	+"Major Version : ("+majorVersion+")\n"
	+"Minor Version : ("+minorVersion+")";
	}
}
