package com.garlalix.defaultapp.dto;

import java.util.HashMap;
import java.util.Set;

public class DocumentDownloadRestrictions {
	public HashMap<String,Property> keysToDownload;
	public HashMap<String, Property> catKeysToDownload;
	public HashMap<String, Set<String>> allowedMimeTypes;
}
