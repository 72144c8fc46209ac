/*
 * Creates the SQLite schema for three tables that record downloaded files, categories and
 * articles, in a directory chosen by FileManager rather than the default database location. The
 * table and column name constants are public so other code can build queries and ContentValues
 * against the same names. Every column except the integer _id is declared TEXT, so sizes, statuses
 * and times are stored as strings.
 */
package com.garlalix.defaultapp.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlalix.defaultapp.manager.FileManager;

import java.io.File;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG = DatabaseHelper.class.getName();

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing database instead of
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "documents";

	// Table Names
	public static final String TABLE_DOWNLOAD_FILE_INFO = "DownloadedFileInfo";
	public static final String TABLE_DOWNLOADED_CATEGORY_INFO = "DownloadedCategoryInfo";
	public static final String TABLE_DOWNLOADED_ARTICLE_INFO = "DownloadedArticleInfo";

	/**
	 * Named _id, the row identifier column that Android's CursorAdapter expects.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_FILE_URL = "fileUrl";
	public static final String KEY_CATEGORY_ID = "catId";
	public static final String KEY_ARTICLE_ID = "artId";
	public static final String KEY_FILE_SIZE = "fileSize";
	public static final String KEY_FILE_PATH = "filePath";
	public static final String KEY_CREATED_TIME = "createdAt";
	public static final String KEY_UPDATED_TIME = "updatedAt";
	public static final String KEY_DOWNLOADED_STATUS = "downloadStatus";

	/**
	 * The file table repeats catId and artId so each file row can be tied to its category and
	 * article. IF NOT EXISTS lets the statement run against a database that already has the table.
	 */
	private static final String CREATE_TABLE_DOWNLOAD_FILE_INFO = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DOWNLOAD_FILE_INFO + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_FILE_URL + " TEXT," + KEY_CATEGORY_ID + " TEXT,"
			+ KEY_ARTICLE_ID + " TEXT," + KEY_FILE_SIZE + " TEXT,"
			+ KEY_FILE_PATH + " TEXT," + KEY_CREATED_TIME + " TEXT,"
			+ KEY_DOWNLOADED_STATUS + " TEXT);";

	private static final String CREATE_TABLE_DOWNLOADED_CATEGORY_INFO = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DOWNLOADED_CATEGORY_INFO
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY,"
			+ KEY_CATEGORY_ID
			+ " TEXT,"
			+ KEY_CREATED_TIME
			+ " TEXT,"
			+ KEY_UPDATED_TIME
			+ " TEXT,"
			+ KEY_DOWNLOADED_STATUS + " TEXT" + ");";

	private static final String CREATE_TABLE_DOWNLOADED_ARTICLE_INFO = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_DOWNLOADED_ARTICLE_INFO
			+ "("
			+ KEY_ID
			+ " INTEGER PRIMARY KEY ,"
			+ KEY_CATEGORY_ID
			+ " TEXT,"
			+ KEY_ARTICLE_ID
			+ " TEXT,"
			+ KEY_CREATED_TIME
			+ " TEXT,"
			+ KEY_DOWNLOADED_STATUS + " TEXT);";

	public DatabaseHelper(Context context) {

		// Passing a full path instead of a bare name makes SQLiteOpenHelper open the database at
		// that location.
		super(context, FileManager.getDatabaseDirectory(context)
				+ File.separator + DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the database has no version yet, so the tables are
		// created once per database file.
		db.execSQL(CREATE_TABLE_DOWNLOAD_FILE_INFO);
		db.execSQL(CREATE_TABLE_DOWNLOADED_CATEGORY_INFO);
		db.execSQL(CREATE_TABLE_DOWNLOADED_ARTICLE_INFO);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
