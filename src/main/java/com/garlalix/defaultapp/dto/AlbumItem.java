package com.garlalix.defaultapp.dto;

import java.io.Serializable;

public class AlbumItem implements Serializable {

	public String url;
	public String origUrl;
	public String title = "";
	public String caption = "";
	public String dimension;
	public boolean isCaptionAvailable;
	public boolean isCaptionShown = true;
}
