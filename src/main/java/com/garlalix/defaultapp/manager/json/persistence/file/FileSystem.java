/*
 * Stores the JSON data in files of one directory, resolved from the current Activity on each
 * access. The skeleton and the full JSON are cached in memory after the first read and replaced on
 * each set, while category objects are read from disk on every call. Every public method is
 * synchronized on the single instance, so file writes and the caches never interleave between
 * threads. restore drops both caches, reloads the skeleton at once and leaves the full JSON to
 * load on its next read.
 */
package com.garlalix.defaultapp.manager.json.persistence.file;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.manager.json.JsonManager;
import com.garlalix.defaultapp.manager.json.persistence.Persistence;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.douglascrockford.JSONArray;
import org.json.douglascrockford.JSONException;
import org.json.douglascrockford.JSONObject;

/**
 * Keeps the JSON data as files of the JsonData directory: "skeleton", "full"
 * and one file per category, named by the category id.
 */
public class FileSystem implements Persistence {
	private static FileSystem sFileSystem;

	private WeakReference<Activity> mActivity;

	/**
	 * Null means not yet read from disk; once loaded it is never null.
	 */
	private JSONArray mSkeleton;

	/**
	 * Null means not yet read; also stays null when the file is missing.
	 */
	private String mFullJson;

	private FileSystem(Activity activity) {
		mActivity = new WeakReference<Activity>(activity);
	}

	public static synchronized FileSystem getInstance(Activity activity) {
		if (sFileSystem == null) {
			sFileSystem = new FileSystem(activity);
		} else {
			sFileSystem.mActivity = new WeakReference<Activity>(activity);
		}
		return sFileSystem;
	}

	/**
	 * Resolved anew each time, so it follows the Activity set by the latest getInstance.
	 */
	private File getDirectory() {
		return FileManager.getJsonDataDirectory(mActivity.get());
	}

	@Override
	public synchronized void setCategoryData(String catId, JSONArray data, boolean incremental) {
		try {
			// The articles are kept under a key equal to the category id: with stored {"5":[a]}
			// and data [b,c], category 5 becomes {"5":[a,b,c]}.
			if (incremental) {
				JSONObject category = getCategory(catId);
				if (category == null) {
					// Incremental data for a category with no stored file is dropped.
					return;
				}
				JSONArray articles = category.optJSONArray(catId);
				if (articles == null) {
					articles = new JSONArray();
					category.put(catId, articles);
				}
				for (int i = 0; i < data.length(); i++) {
					articles.put(data.get(i));
				}
				setCategory(catId, category);
			} else if (data.length() > 0) {
				setCategory(catId, data.getJSONObject(0));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void setCategory(String catId, JSONObject category) {
		if (category != null) {
			FileManager.saveJsonFile(getDirectory(), catId, category);
		}
	}

	@Override
	public synchronized void restore(Handler handler) {
		// Clearing first forces both values to come from disk again, not from memory.
		mSkeleton = null;
		mFullJson = null;
		getSkeleton();
		if (handler != null) {
			handler.sendEmptyMessage(JsonManager.MSG_JSON_ARRAY_RESTORED);
		}
	}

	@Override
	public synchronized void setSkeleton(JSONArray skeleton) {
		mSkeleton = skeleton;
		FileManager.saveJsonArrayToFile(getDirectory(), JsonManager.SKELETON, skeleton);
	}

	@Override
	public synchronized JSONArray getSkeleton() {
		if (mSkeleton == null) {
			String skeleton = FileManager.getFileFromCache(new File(getDirectory(), JsonManager.SKELETON));
			try {
				// A missing, empty or unparsable file all give an empty array, so getSkeleton
				// never returns null.
				mSkeleton = TextUtils.isEmpty(skeleton) ? new JSONArray() : new JSONArray(skeleton);
			} catch (JSONException e) {
				e.printStackTrace();
				mSkeleton = new JSONArray();
			}
		}
		return mSkeleton;
	}

	/**
	 * Stores the full JSON and each of its categories.
	 */
	@Override
	public synchronized void setFullJson(JSONArray json) {
		// The cache is set before the file is written, so readers in this process see the new
		// value at once.
		mFullJson = json.toString();
		FileManager.saveJsonArrayToFile(getDirectory(), JsonManager.FULL_JSON, json);
		for (int i = 0; i < json.length(); i++) {
			JSONObject category = json.optJSONObject(i);
			// Only elements carrying a CID get a category file of their own; others live only in
			// the full file.
			if (category != null && category.has(JsonManager.CID)) {
				setCategory(category.optString(JsonManager.CID), category);
			}
		}
	}

	@Override
	public synchronized String getFullJson() {
		if (mFullJson == null) {
			mFullJson = FileManager.getFileFromCache(new File(getDirectory(), JsonManager.FULL_JSON));
		}
		// A missing file is answered as "[]" but left uncached, so the next call tries the disk
		// again.
		return mFullJson != null ? mFullJson : new JSONArray().toString();
	}

	/**
	 * A category file holds the category object, or an array with the
	 * category object first (as JsonManager saves a single category download).
	 */
	@Override
	public synchronized JSONObject getCategory(String catId) {
		if (!isCategoryExist(catId)) {
			return null;
		}
		String category = FileManager.getFileFromCache(new File(getDirectory(), catId));
		if (TextUtils.isEmpty(category)) {
			return null;
		}
		try {
			// The first non-blank character tells the two stored shapes apart.
			if (category.trim().startsWith("[")) {
				return new JSONArray(category).optJSONObject(0);
			}
			return new JSONObject(category);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public synchronized String getCategoryString(String catId) {
		JSONObject category = getCategory(catId);
		return category != null ? category.toString() : null;
	}

	/** The skeleton and full JSON files are no categories. */
	@Override
	public synchronized boolean isCategoryExist(String catId) {
		return !TextUtils.isEmpty(catId) && !JsonManager.SKELETON.equals(catId)
				&& !JsonManager.FULL_JSON.equals(catId) && new File(getDirectory(), catId).exists();
	}

	@Override
	public synchronized void delete(String catId) {
		// Any name in the directory is removed, skeleton and full files included, and a missing
		// file is ignored.
		new File(getDirectory(), catId).delete();
	}
}
