package com.garsavex.models;

import android.os.Build;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {

	/** Android apps on Chrome OS run on devices named "..._cheets". */
	public static final boolean IS_CHROME_OS = Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");

	private DeviceInfo() {
	}
}
