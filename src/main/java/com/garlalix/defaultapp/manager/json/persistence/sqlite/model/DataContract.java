/*
 * Names the SQLite tables and their columns as constants, one nested holder per table; each holder
 * implements BaseColumns, so it also inherits the standard _ID and _COUNT column names.
 */
package com.garlalix.defaultapp.manager.json.persistence.sqlite.model;

import android.provider.BaseColumns;

/** Defines the database schema */
public final class DataContract {
	
	public static abstract class MetaEntry implements BaseColumns{
		public static final String TABLE_NAME  = "meta";
		public static final String COLUMN_NAME_VALUE = "value";
	}
	
	public static abstract class ArticleEntry implements BaseColumns{
		public static final String TABLE_NAME  = "article";
		public static final String COLUMN_NAME_CATEGORY = "category";
		public static final String COLUMN_NAME_TITLE = "title";
	}
}
