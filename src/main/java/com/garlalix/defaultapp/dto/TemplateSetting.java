package com.garlalix.defaultapp.dto;

/**
 * 
 * 
 * This dto will have the variables to consume template. Template level setting
 * is coming as a string so need to pass string to this dto.
 * 
 * 
 */
public class TemplateSetting {
	private static final String OBJECT_COUNT = "objCnt";
	private static final String PORTRAIT_OBJECT_COUNT = "pObjCnt";
	private static final String LAND_SCAPE_OBJECT_COUNT = "lObjCnt";
	private static final String IS_PAGING = "paging";
	public static final String PRELOAD = "preLoad";
	private static final String FETCH_ALL = "fetchAll";
	private static final String HIDE_TOOLBAR = "hideToolbar";
	private static final String DISPLAY_AD = "displayAd";
	/*
	 * If This flag is enable then app will able to scroll right in case of
	 * right side menu is open
	 */
	private static final String ALLOW_RIGHT_PANNING = "allowRightPanning";

	public int portraitObjCount;
	public int landScapeObjCount;
	public int objCount;
	public boolean isPaging;
	/**
	 * Preload value of the template, -1 by default.
	 */
	public int preload = -1;
	/**
	 * Whether all data should be fetched.
	 */
	public boolean fetchAll;
	/**
	 * If true, the toolbar will be hidden.
	 */
	public boolean hideToolbar;
	/**
	 * If true, will consider to show ads in the app else not.
	 */
	public boolean displayAd = true;
	/**
	 * This flag is to enable or disable the scroll right
	 */
	public boolean allowRightPanning = false;

	public TemplateSetting(String settingstring) {
		String[] settingStrings = settingstring.split("\n");

		if (settingStrings.length >= 4) {
			for (int i = 0; i < settingStrings.length; i++) {
				String[] setting = settingStrings[i].trim().split("/");
				if (setting.length == 2) {
					init(setting[0], setting[1]);
				}
			}
		}
	}

	private void init(String name, String value) {
		try {
			if (name.equalsIgnoreCase(OBJECT_COUNT)) {
				objCount = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase(PORTRAIT_OBJECT_COUNT)) {
				portraitObjCount = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase(LAND_SCAPE_OBJECT_COUNT)) {
				landScapeObjCount = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase(IS_PAGING)) {
				isPaging = Boolean.parseBoolean(value);
			} else if (name.equalsIgnoreCase(PRELOAD)) {
				preload = Integer.parseInt(value);
			} else if (name.equalsIgnoreCase(FETCH_ALL)) {
				fetchAll = Boolean.parseBoolean(value);
			} else if (name.equalsIgnoreCase(HIDE_TOOLBAR)) {
				hideToolbar = Boolean.parseBoolean(value);
			} else if (name.equalsIgnoreCase(DISPLAY_AD)) {
				displayAd = Boolean.parseBoolean(value);
			} else if (name.equalsIgnoreCase(ALLOW_RIGHT_PANNING)) {
				allowRightPanning = Boolean.parseBoolean(value);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "objCount : " + objCount + "portraitObjCount : "
				+ portraitObjCount + "landScapeObjCount : " + landScapeObjCount
				+ "isPaging : " + isPaging + "preload : " + preload
				+ "fetchAll : " + fetchAll;
	}
}
