package com.garlalix.defaultapp.dto;

public class FileDownloadParams {

	public String pdfLink;
	public String name;
	public String mime;
	public String message = "Downloading file...";
}
