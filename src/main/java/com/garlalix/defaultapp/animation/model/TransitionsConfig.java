package com.garlalix.defaultapp.animation.model;

import java.util.HashMap;
import java.util.Map;

public class TransitionsConfig {
	public static final String SLIDE_AND_SCALE = "SlideAndScale"; 
	public static final String BOTTOM_TOP_TRANSITION = "BottomTop"; 

	/**
	 * Default transition.
	 */
	public String defaultTransition = "NONE"; 
	
	/**
	 * transition while swiping between articles.
	 */
	public String articleSwipeTransition = "NONE"; 
	
	/**
	 * Map containing specific details of the transition mapped by the name of transition.
	 */
	public Map<String,Map> config = new HashMap<String, Map> ();
}
