package com.garlalix.defaultapp.dto;

/**
 * This dto will have the variables to consume a template.
 */
public class Template {

	public int type;
	public String name;
	public String data;
	public TemplateSetting setting;
	public ToolbarSetting toolbarSetting;
	public SectionSetting sectionSetting;
}
