package com.skobbler.ngx.packages;

import com.skobbler.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the Skobbler map SDK's package manager (com.skobbler.ngx.packages), which no
 * registry serves: installs an offline map package by copying its files (named after the package,
 * e.g. "3002.skm") into the map folder of the current maps version,
 * &lt;map resources&gt;/MapResources/Maps/v1/&lt;version&gt;/package, and deletes them again.
 */
public class SKPackageManager {

	private static final SKPackageManager sInstance = new SKPackageManager();

	private String mMapResourcesPath;

	public static SKPackageManager getInstance() {
		return sInstance;
	}

	/** The folder the SDK keeps its map resources in; set when the app starts. */
	public void setMapResourcesPath(String path) {
		mMapResourcesPath = path;
	}

	private File getPackagesFolder() {
		return new File(mMapResourcesPath, "MapResources" + File.separator + "Maps" + File.separator + "v1" + File.separator
			+ SKVersioningManager.getInstance().getLocalMapVersion() + File.separator + "package");
	}

	/**
	 * Installs the package whose files lie in the folder; false when it holds none of them or a copy fails.
	 */
	public boolean addOfflinePackage(String folderPath, String packageName) {
		File target = getPackagesFolder();
		target.mkdirs();
		boolean added = false;
		for (File file : new File(folderPath).listFiles()) {
			if (file.getName().startsWith(packageName + ".")) {
				try (InputStream in = new FileInputStream(file);
						OutputStream out = new FileOutputStream(new File(target, file.getName()))) {
					byte[] buffer = new byte[16 * 1024];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} catch (IOException e) {
					return false;
				}
				added = true;
			}
		}
		return added;
	}

	/** Deletes the installed files of the package; false when none was installed. */
	public boolean deleteOfflinePackage(String packageName) {
		boolean deleted = false;
		File[] files = getPackagesFolder().listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith(packageName + ".")) {
				deleted |= file.delete();
			}
		}
		return deleted;
	}
}
