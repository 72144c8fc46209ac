package com.garlalix.defaultapp.dto;

import java.util.ArrayList;

public class SectionOrientation{
	public String landingOrientation;
	public ArrayList<String> allowedOrientations;
}
