/*
 * Wraps an SQLite database with three tables (category records, article records and downloaded
 * file records) and maps their rows to and from DocumentResourceItem objects. A single shared
 * instance owns the DatabaseHelper from which every method opens a readable or writable database.
 * That instance is obtained through getInstance and torn down through destroy. The insert, update,
 * delete and isExist entry points take a table name and dispatch to a per-table routine, while the
 * get methods run queries and copy cursor columns into new items. Null category and article ids
 * are mostly turned into empty strings, both when stored and when used as query arguments, so
 * records saved without an id can still be matched.
 */
package com.garlalix.defaultapp.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garlalix.defaultapp.dto.DocumentResourceItem;

import java.util.ArrayList;

public class DatabaseManager 
{
	/**
	 * Sole instance shared by all callers; null until the first getInstance call and again after
	 * destroy.
	 */
	private static DatabaseManager mDatabaseManager;
	
	/**
	 * Helper that every read and write opens its database from; created once per DatabaseManager
	 * instance.
	 */
	DatabaseHelper mDatabaseHelper;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private DatabaseManager(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
	}
	
	/**
	 * Lazily creates the shared instance on the first call. The context passed then is the only
	 * one used; contexts passed on later calls are ignored until destroy clears the instance.
	 */
	public static DatabaseManager getInstance(Context context)
	{
		if(mDatabaseManager == null)
		{
			mDatabaseManager = new DatabaseManager(context);
		}
		return mDatabaseManager;
	}

	/**
	 * Closes the database and drops the shared instance, so the next getInstance builds a fresh
	 * manager and helper. Does nothing if no instance exists.
	 */
	public static void destroy()
	{
		if(mDatabaseManager != null)
		{
			mDatabaseManager.closeDB();
			mDatabaseManager = null;
		}
	}
	
	
	/**
	 * Looks up the category row whose id matches the item's catId. Returns a new item holding its
	 * id, created and updated times and status, or null when no row matches. Only the first
	 * matching row is read.
	 */
	public DocumentResourceItem getCategory(DocumentResourceItem documentResourceItem)
	{

		DocumentResourceItem downloadedFileInfo = null;
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		// A null catId is searched as the empty string rather than passed as a null selection
		// argument.
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO,
				null, DatabaseHelper.KEY_CATEGORY_ID + " = ?",
				new String[] {documentResourceItem.catId!=null?documentResourceItem.catId:""},
				null, null, null);
		

		// moveToFirst returns false on an empty result, leaving the method to return null.
		if (cursor != null && cursor.moveToFirst()) 
		{
			downloadedFileInfo = new DocumentResourceItem();
			downloadedFileInfo.catId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
			downloadedFileInfo.createdTime = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
			downloadedFileInfo.updatedTime = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_UPDATED_TIME));
			downloadedFileInfo.status = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

		}
		// Closed whether or not a row was found, after its values have been copied into the new
		// item.
		cursor.close();

		return downloadedFileInfo;
	}
	
	
	/**
	 * Reads every category row into a list. An empty table gives an empty list, never null.
	 */
	public ArrayList<DocumentResourceItem> getAllCategory() {

		ArrayList<DocumentResourceItem> downloadedFileInfos = new ArrayList<DocumentResourceItem>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO,
				null, null, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) 
		{

			// Uses do/while because moveToFirst has already placed the cursor on the first row;
			// each pass copies one row, then advances.
			do {
				DocumentResourceItem downloadedFileInfo = new DocumentResourceItem();
				downloadedFileInfo.catId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
				downloadedFileInfo.createdTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
				downloadedFileInfo.updatedTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_UPDATED_TIME));
				downloadedFileInfo.status = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

				downloadedFileInfos.add(downloadedFileInfo);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return downloadedFileInfos;
	}

	/**
	 * Finds one article row by both article id and category id and returns its ids, created time
	 * and status, or null. Article rows are read without an updated time, so that field stays
	 * unset.
	 */
	public DocumentResourceItem getArticle(DocumentResourceItem documentResourceItem)
	{

		DocumentResourceItem downloadedFileInfo = null;
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		// Nulls become "" so both arguments are strings. For example, an article stored with catId
		// "" (as insertRecordInArticleInfo does for a null catId) is then found by an item whose
		// catId is null.
		String catId="",artId="";
		if(documentResourceItem.catId!=null)
			catId=documentResourceItem.catId;
		if(documentResourceItem.artId!=null)
			artId=documentResourceItem.artId;
		
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO,
				null, DatabaseHelper.KEY_ARTICLE_ID
						+ " = ? AND " 
						+ DatabaseHelper.KEY_CATEGORY_ID
						+ " = ? ", 
						new String[] {artId,catId },
				null, null, null);
		

		if (cursor != null && cursor.moveToFirst()) 
		{

			downloadedFileInfo = new DocumentResourceItem();
			downloadedFileInfo.catId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
			downloadedFileInfo.artId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
			downloadedFileInfo.createdTime = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
			downloadedFileInfo.status = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

			
		}
		cursor.close();

		return downloadedFileInfo;
	}
	/**
	 * Finds a file row by URL alone, ignoring category and article, and returns the first match
	 * with every file column copied, or null. Several rows can share a URL under different
	 * articles or categories; which one comes first is left to SQLite.
	 */
	public DocumentResourceItem getFile(DocumentResourceItem documentResourceItem)
	{

		DocumentResourceItem downloadedFileInfo = null;
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				null, DatabaseHelper.KEY_FILE_URL + " = ? ",
				new String[] {documentResourceItem.fileUrl},
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) 
		{

			downloadedFileInfo = new DocumentResourceItem();
			downloadedFileInfo.catId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
			downloadedFileInfo.artId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
			downloadedFileInfo.createdTime = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
			downloadedFileInfo.filePath = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_PATH));
			downloadedFileInfo.fileUrl = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_URL));
			downloadedFileInfo.fileSize = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_SIZE));
			downloadedFileInfo.status = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

		}
		cursor.close();

		return downloadedFileInfo;
	}
	
	/**
	 * Like getFile, but the URL, article id and category id must all match; isExist uses it for
	 * the file table. Example: an item with fileUrl "u", artId null and catId "3" matches only a
	 * row stored with URL "u", article "" and category "3".
	 */
	public DocumentResourceItem getExactFile(DocumentResourceItem documentResourceItem)
	{

		DocumentResourceItem downloadedFileInfo = null;
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		String catId="",artId="";
		if(documentResourceItem.catId!=null)
			catId=documentResourceItem.catId;
		if(documentResourceItem.artId!=null)
			artId=documentResourceItem.artId;
		
		// Arguments follow the placeholder order: URL, then article id, then category id.
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				null, DatabaseHelper.KEY_FILE_URL
						+ " = ? AND " 
						+ DatabaseHelper.KEY_ARTICLE_ID
						+ " = ? AND " 
						+ DatabaseHelper.KEY_CATEGORY_ID
						+ " = ? ", 
						new String[] {documentResourceItem.fileUrl,artId,catId },
				null, null, null);
		

		if (cursor != null && cursor.moveToFirst()) {

			downloadedFileInfo = new DocumentResourceItem();
			downloadedFileInfo.catId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
			downloadedFileInfo.artId = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
			downloadedFileInfo.createdTime = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
			downloadedFileInfo.filePath = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_PATH));
			downloadedFileInfo.fileUrl = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_URL));
			downloadedFileInfo.fileSize = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_FILE_SIZE));
			downloadedFileInfo.status = cursor.getString(cursor
					.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

		}
		cursor.close();

		return downloadedFileInfo;
	}
	/**
	 * Returns every file row belonging to one article within one category. A null id is matched as
	 * "", so an item with both ids null returns only files stored without either id, not every
	 * file.
	 */
	public ArrayList<DocumentResourceItem> getAllArticleFiles(DocumentResourceItem documentResourceItem2) 
	{

		ArrayList<DocumentResourceItem> downloadedFileInfos = new ArrayList<DocumentResourceItem>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		String catId="",artId="";
		if(documentResourceItem2.catId!=null)
			catId=documentResourceItem2.catId;
		if(documentResourceItem2.artId!=null)
			artId=documentResourceItem2.artId;

		
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				null, DatabaseHelper.KEY_ARTICLE_ID
						+ " = ? " 
						+ " AND " 
						+ DatabaseHelper.KEY_CATEGORY_ID
						+ " = ? ", 
						
				new String[] { artId,catId },
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) 
		{

			do {
				DocumentResourceItem downloadedFileInfo = new DocumentResourceItem();
				downloadedFileInfo.catId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
				downloadedFileInfo.artId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
				downloadedFileInfo.createdTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
				downloadedFileInfo.filePath = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_PATH));
				downloadedFileInfo.fileUrl = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_URL));
				downloadedFileInfo.fileSize = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_SIZE));
				downloadedFileInfo.status = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

				downloadedFileInfos.add(downloadedFileInfo);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return downloadedFileInfos;
	}
	
	/**
	 * Builds its filter from whichever ids are set: a null id adds no condition at all, unlike
	 * getAllArticleFiles, where a null id means "". With both ids null, every file row is
	 * returned.
	 */
	public ArrayList<DocumentResourceItem> getAllFileEntries(DocumentResourceItem documentResourceItem2) 
	{

		ArrayList<DocumentResourceItem> downloadedFileInfos = new ArrayList<DocumentResourceItem>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		// WHERE 1=1 is always true, so each optional condition below can be appended with a
		// leading AND. Example: catId "7" and artId null give "... WHERE 1=1 AND <category
		// column>=?" with the single argument "7".
		String queryString = "Select * FROM "+DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO+" WHERE 1=1";
		ArrayList<String> queryArgs = new ArrayList<String>();
		if(documentResourceItem2.catId!=null)
		{
			queryString+=" AND "+DatabaseHelper.KEY_CATEGORY_ID+"=?";
			queryArgs.add(documentResourceItem2.catId);
		}
		if(documentResourceItem2.artId!=null)
		{
			queryString+=" AND "+DatabaseHelper.KEY_ARTICLE_ID+"=?";
			queryArgs.add(documentResourceItem2.artId);
		}
			
		// Values go through ? placeholders rather than into the SQL text, and the argument array
		// keeps the order in which the conditions were appended.
		Cursor cursor = db.rawQuery(queryString,queryArgs.toArray(new String[queryArgs.size()]));

		// If the result is empty, moveToFirst fails and the list is returned empty.
		if (cursor != null && cursor.moveToFirst()) 
		{

			do {
				DocumentResourceItem downloadedFileInfo = new DocumentResourceItem();
				downloadedFileInfo.catId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
				downloadedFileInfo.artId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
				downloadedFileInfo.createdTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
				downloadedFileInfo.filePath = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_PATH));
				downloadedFileInfo.fileUrl = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_URL));
				downloadedFileInfo.fileSize = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_SIZE));
				downloadedFileInfo.status = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

				downloadedFileInfos.add(downloadedFileInfo);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return downloadedFileInfos;
	}
	
	/**
	 * Counts file rows with the item's URL across all articles and categories; 0 means the URL has
	 * no stored record.
	 */
	public int getFileCount(DocumentResourceItem documentResourceItem2)
	{

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				null, DatabaseHelper.KEY_FILE_URL
						+ " = ? ",
				new String[] { documentResourceItem2.fileUrl },
				null, null, null);

		// getCount gives the row total of the result without stepping through it.
		int count=cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Lists every article row in the item's category, each with its ids, created time and status.
	 * Returns an empty list when the category has none.
	 */
	public ArrayList<DocumentResourceItem> getAllArticleBasedOnCategoryId(DocumentResourceItem documentResourceItem2) 
	{

		ArrayList<DocumentResourceItem> documentResourceItems = new ArrayList<DocumentResourceItem>();

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO,
				null, DatabaseHelper.KEY_CATEGORY_ID + " = ?",
				new String[] { documentResourceItem2.catId },
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) {

			do
			{
				DocumentResourceItem downloadedFileInfo = new DocumentResourceItem();
				downloadedFileInfo.catId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
				downloadedFileInfo.artId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
				downloadedFileInfo.createdTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
				downloadedFileInfo.status = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

				documentResourceItems.add(downloadedFileInfo);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return documentResourceItems;
	}
	/**
	 * Returns how many article rows carry the item's catId. This equals the length of the list
	 * getAllArticleBasedOnCategoryId builds for the same item.
	 */
	public int getArticleCountBasedOnCategory(DocumentResourceItem documentResourceItem2)
	{

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		
		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO,
				null, DatabaseHelper.KEY_CATEGORY_ID
						+ " = ?",
				new String[] { documentResourceItem2.catId },
				null, null, null);

		int count=cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Returns every file row for the item's URL, as a list rather than getFile's single first
	 * match. Fields are copied in a different order from the other readers but map the same
	 * columns.
	 */
	public ArrayList<DocumentResourceItem> getFileDownloadedEntries(DocumentResourceItem documentResourceItem) 
	{
		ArrayList<DocumentResourceItem> downloadedFileInfo = new ArrayList<DocumentResourceItem>();
		
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();

		Cursor cursor = db.query(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				null, DatabaseHelper.KEY_FILE_URL+" = ?",
				new String[] { documentResourceItem.fileUrl },
				null, null, null);

		if (cursor != null && cursor.moveToFirst()) 
		{
			do
			{
				DocumentResourceItem downloadedFileInfoItem = new DocumentResourceItem();
			
				downloadedFileInfoItem.artId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_ARTICLE_ID));
				downloadedFileInfoItem.catId = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CATEGORY_ID));
				downloadedFileInfoItem.fileUrl = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_URL));
				downloadedFileInfoItem.fileSize = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_SIZE));
				downloadedFileInfoItem.filePath = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_FILE_PATH));
				downloadedFileInfoItem.createdTime = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_CREATED_TIME));
				downloadedFileInfoItem.status = cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.KEY_DOWNLOADED_STATUS));

				downloadedFileInfo.add(downloadedFileInfoItem);

			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();
		return downloadedFileInfo;
	}
	/**
	 * Routes the item to the insert routine for the named table and returns the result of
	 * SQLiteDatabase.insert: the new row id, or -1 when the insert fails. A name matching none of
	 * the three tables returns 0 without touching the database; a null name throws from equals.
	 */
	public long insert(DocumentResourceItem documentResourceItem, String tableName) 	
	{

		long insertID=0;
		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO))
			insertID = insertRecordInFileInfo(documentResourceItem);

		else if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO))
			insertID = insertRecordInCategoryInfo(documentResourceItem);

		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO))
			insertID = insertRecordInArticleInfo(documentResourceItem);

		return insertID;
			
	}
	/**
	 * Writes one file row. A null catId or artId is stored as "", so the exact lookup, update and
	 * delete, which also turn nulls into "", can find it again.
	 */
	private long insertRecordInFileInfo(DocumentResourceItem documentResourceItems) 
	{
		// Each write opens a writable database from the shared helper and leaves it open; closing
		// is left to closeDB.
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_FILE_URL, documentResourceItems.fileUrl);
		values.put(DatabaseHelper.KEY_CATEGORY_ID, documentResourceItems.catId!=null?documentResourceItems.catId:"");
		values.put(DatabaseHelper.KEY_ARTICLE_ID, documentResourceItems.artId!=null?documentResourceItems.artId:"" );
		values.put(DatabaseHelper.KEY_FILE_SIZE, documentResourceItems.fileSize);
		values.put(DatabaseHelper.KEY_FILE_PATH, documentResourceItems.filePath);
		values.put(DatabaseHelper.KEY_CREATED_TIME, documentResourceItems.createdTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,documentResourceItems.status);
		long insertid = db.insert(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO, null,
				values);

		return insertid;
	}
	/**
	 * Writes one category row with every field taken as given, including a null catId.
	 */
	private long insertRecordInCategoryInfo(DocumentResourceItem documentResourceItems) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_CATEGORY_ID, documentResourceItems.catId);
		values.put(DatabaseHelper.KEY_CREATED_TIME, documentResourceItems.createdTime);
		values.put(DatabaseHelper.KEY_UPDATED_TIME,
				documentResourceItems.updatedTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,
				documentResourceItems.status);
		long insertid = db.insert(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO,
				null, values);

		return insertid;
	}

	/**
	 * Here only the category id gets the null-to-"" conversion; artId is stored as given.
	 */
	private long insertRecordInArticleInfo(DocumentResourceItem documentResourceItems) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_CATEGORY_ID, documentResourceItems.catId!=null?documentResourceItems.catId:"");
		values.put(DatabaseHelper.KEY_ARTICLE_ID, documentResourceItems.artId);
		values.put(DatabaseHelper.KEY_CREATED_TIME, documentResourceItems.createdTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,documentResourceItems.status);
		long insertid = db.insert(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO,
				null, values);

		return insertid;
	}
	
	/**
	 * Routes the item to the table's update routine and returns the number of rows changed. A
	 * result of 0 covers both no matching row and an unknown table name.
	 */
	public int update(DocumentResourceItem documentResourceItem, String tableName)
	{

		int updateID=0;
		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO))
			updateID = updateRecordInFileInfo(documentResourceItem);

		else if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO))
			updateID = updateRecordInCategoryInfo(documentResourceItem);
		
		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO))
			updateID = updatdeRecordInArticleInfo(documentResourceItem);

		return updateID;
			
	}
	/**
	 * Matches rows on URL, category id and article id and rewrites them. The key columns are set
	 * to the same values used in the match, so only path, size, created time and status actually
	 * change.
	 */
	private int updateRecordInFileInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_FILE_URL, downloadedFileInfo.fileUrl);
		values.put(DatabaseHelper.KEY_CATEGORY_ID, downloadedFileInfo.catId!=null?downloadedFileInfo.catId:"");
		values.put(DatabaseHelper.KEY_ARTICLE_ID, downloadedFileInfo.artId!=null?downloadedFileInfo.artId:"");
		values.put(DatabaseHelper.KEY_FILE_PATH, downloadedFileInfo.filePath);
		values.put(DatabaseHelper.KEY_FILE_SIZE, downloadedFileInfo.fileSize);
		values.put(DatabaseHelper.KEY_CREATED_TIME, downloadedFileInfo.createdTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,downloadedFileInfo.status);
		// The where arguments repeat the null-to-"" conversion used at insert time, so an item
		// saved with null ids updates the row stored with "".
		int updateID = db.update(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO,
				values, 
				DatabaseHelper.KEY_FILE_URL + " = ? AND "
				+ DatabaseHelper.KEY_CATEGORY_ID + " = ? AND "
				+ DatabaseHelper.KEY_ARTICLE_ID + " = ? " ,
				new String[] { downloadedFileInfo.fileUrl,downloadedFileInfo.catId!=null?downloadedFileInfo.catId:"",downloadedFileInfo.artId!=null?downloadedFileInfo.artId:"" });

		return updateID;
	}
	
	/**
	 * Updates the article row matching both ids, using the ids as given with no conversion of
	 * nulls.
	 */
	private int updatdeRecordInArticleInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_CATEGORY_ID, downloadedFileInfo.catId);
		values.put(DatabaseHelper.KEY_ARTICLE_ID, downloadedFileInfo.artId);
		values.put(DatabaseHelper.KEY_CREATED_TIME, downloadedFileInfo.createdTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,downloadedFileInfo.status);
		int updateID = db.update(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO,
				values, 
				DatabaseHelper.KEY_CATEGORY_ID + " = ? AND "
				+ DatabaseHelper.KEY_ARTICLE_ID + " = ? " ,
				new String[] { downloadedFileInfo.catId, downloadedFileInfo.artId });

		return updateID;
	}
	
	/**
	 * Updates every category row with the item's catId, rewriting created time, status and updated
	 * time.
	 */
	private int updateRecordInCategoryInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.KEY_CATEGORY_ID, downloadedFileInfo.catId);
		values.put(DatabaseHelper.KEY_CREATED_TIME, downloadedFileInfo.createdTime);
		values.put(DatabaseHelper.KEY_DOWNLOADED_STATUS,downloadedFileInfo.status);
		values.put(DatabaseHelper.KEY_UPDATED_TIME,downloadedFileInfo.updatedTime);
		int updateID = db.update(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO,
				values, 
				DatabaseHelper.KEY_CATEGORY_ID + " = ? " ,
				new String[] { downloadedFileInfo.catId });

		return updateID;
	}
	
	
	
	/**
	 * Routes to the table's delete routine and returns the count of rows removed: 0 for no match
	 * or an unknown table name.
	 */
	public int delete(DocumentResourceItem documentResourceItem, String tableName) 
	{

		int deleteID=0;
		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO))
			deleteID = deleteRecordInFileInfo(documentResourceItem);

		else if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO))
			deleteID = deleteRecordInCategoryInfo(documentResourceItem);

		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO))
			deleteID = deleteRecordInArticleInfo(documentResourceItem);
		
		
		return deleteID;
			
	}
	
	/**
	 * Public, unlike the other per-table routines, so callers can reach it directly. Deletes only
	 * rows where URL, article id and category id all match, with null ids taken as "".
	 */
	public int deleteRecordInFileInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		
		
		String catId="",artId="";
		if(downloadedFileInfo.catId!=null)
			catId=downloadedFileInfo.catId;
		if(downloadedFileInfo.artId!=null)
			artId=downloadedFileInfo.artId;
		
		int deleteID = db.delete(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO, 
				DatabaseHelper.KEY_FILE_URL + " = ? AND "
				+ DatabaseHelper.KEY_ARTICLE_ID + " = ? AND "
				+ DatabaseHelper.KEY_CATEGORY_ID + " = ? ",
				new String[] { downloadedFileInfo.fileUrl, artId, catId });

		return deleteID;
	}
	
	/**
	 * Removes every category row with the item's catId.
	 */
	private int deleteRecordInCategoryInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		int deleteID = db.delete(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO, 
				DatabaseHelper.KEY_CATEGORY_ID + " = ?",
				new String[] { downloadedFileInfo.catId });

		return deleteID;
	}
	
	/**
	 * Removes the article rows matching both ids, with null ids taken as "" as in getArticle.
	 */
	private int deleteRecordInArticleInfo(DocumentResourceItem downloadedFileInfo) 
	{
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

		String catId="",artId="";
		if(downloadedFileInfo.catId!=null)
			catId=downloadedFileInfo.catId;
		if(downloadedFileInfo.artId!=null)
			artId=downloadedFileInfo.artId;
		
		int deleteID = db.delete(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO, 
				DatabaseHelper.KEY_ARTICLE_ID + " = ? AND "
						+ DatabaseHelper.KEY_CATEGORY_ID + " = ? ",
				new String[] { artId, catId });

		return deleteID;
	}
	/**
	 * Reports whether a matching row exists by running that table's exact lookup: getExactFile for
	 * files, getArticle for articles and getCategory for categories. Any other table name gives
	 * false.
	 */
	public boolean isExist(DocumentResourceItem documentResourceItem, String tableName) 
	{
		DocumentResourceItem entry=null;
		
		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOAD_FILE_INFO))
			entry = getExactFile(documentResourceItem);
		
		else if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_ARTICLE_INFO))
			entry = getArticle(documentResourceItem);

		if(tableName.equals(DatabaseHelper.TABLE_DOWNLOADED_CATEGORY_INFO))
			entry = getCategory(documentResourceItem);

		return (entry!=null);
	}
	
	/**
	 * Obtains the helper's database handle through getReadableDatabase and closes it if it is
	 * open. destroy calls this before dropping the shared instance.
	 */
	public void closeDB() 
	{

		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		if (db != null && db.isOpen())
			db.close();
	}

}
