package com.garlalix.localization;

import java.util.Map;

/**
 * Looks up strings by resource id, with optional format args and replaceable values.
 */
public interface Localization {
	public String getString(int resStringId);

	public String getString(int resStringId, Object... args);
	
	public void setLocalizationStrings(Map<String, String> values);
}
