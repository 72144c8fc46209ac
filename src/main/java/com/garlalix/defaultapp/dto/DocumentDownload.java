package com.garlalix.defaultapp.dto;

public class DocumentDownload {
	public boolean queueEnabled = true;
	public DocumentDownloadRestrictions restrictions;
}
