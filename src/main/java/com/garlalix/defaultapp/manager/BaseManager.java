package com.garlalix.defaultapp.manager;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * Base Manager class handling asyntask cleanup.
 */
public class BaseManager {

    protected ArrayList<AsyncTask> mAsyncTasks = new ArrayList<AsyncTask>();

    protected boolean mCleanup;

    public static final int LAND_SCAPE = 1;

    public static final int POTRAIT = 0;

    public static final String TRUE = "true";

    public static final String FALSE = "false";

    public static final int INVALID = -1;

    /**
     * Default constructor
     */
    public BaseManager() {
    }

    /**
     * Cancels the pending tasks and marks the manager as cleaned up.
     */
    public void cleanup() {
        mCleanup = true;
        if (mAsyncTasks != null && !mAsyncTasks.isEmpty()) {
            for (AsyncTask task : mAsyncTasks) {
                task.cancel(true);
            }
            mAsyncTasks.clear();
        }
    }
}
