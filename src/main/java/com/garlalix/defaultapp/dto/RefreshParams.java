package com.garlalix.defaultapp.dto;

import java.io.Serializable;

public class RefreshParams implements Serializable {
	public int type;
	public String x = "-1";
	public String y = "-1";
	public String msg;
	public String callback;
	public String cb;
	public String tab;
	public boolean overlayTransparent;
	public RefreshParams() {
	}

	public RefreshParams(int type, String msg) {
		this.msg = msg;
		this.type = type;
	}
}
