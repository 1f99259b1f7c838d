package com.skobbler.ngx.versioning;

/**
 * Stands in for the Skobbler map SDK's versioning manager (com.skobbler.ngx.versioning), which no
 * registry serves: keeps the version of the offline maps, whose packages SKPackageManager installs
 * into that version's map folder.
 */
public class SKVersioningManager {

	private static final SKVersioningManager sInstance = new SKVersioningManager();

	/** The maps version the SDK starts with. */
	private int mMapsVersion = 20170306;

	public static SKVersioningManager getInstance() {
		return sInstance;
	}

	public int getLocalMapVersion() {
		return mMapsVersion;
	}

	/** Switches to the maps of the given version, e.g. 20161212. */
	public void updateMapsVersion(int version) {
		mMapsVersion = version;
	}
}
