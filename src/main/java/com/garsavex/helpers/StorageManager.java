package com.garsavex.helpers;

import android.content.Context;

import java.io.File;

/**
 * Knows where the app keeps its files. Set up by the application at start.
 */
public class StorageManager {

	private static StorageManager sInstance;

	private final Context mContext;

	private StorageManager(Context context) {
		mContext = context;
	}

	public static void initialize(Context context) {
		sInstance = new StorageManager(context.getApplicationContext());
	}

	public static StorageManager getInstance() {
		return sInstance;
	}

	/**
	 * The folder of the app's downloaded and generated files.
	 */
	public File getFilesDir() {
		return mContext.getFilesDir();
	}

	/**
	 * The app's private folder for its own settings files, which no download replaces.
	 */
	public File getInternalFilesDir() {
		return mContext.getDir("internal", Context.MODE_PRIVATE);
	}
}
