package com.garlalix.defaultapp.manager;

import android.content.Context;

import java.io.File;

/**
 * Files of the workspace (app list) screens, kept apart from the apps' data.
 */
public class WorkspaceFileManager {

	/**
	 * @return the directory that holds the workspace's cached images
	 */
	public static File getCacheDirectory(Context context) {
		return context.getCacheDir();
	}
}
