package com.garsavex.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Java-serialized objects in files.
 */
public final class FileHelper {

	private FileHelper() {
	}

	/**
	 * @return the object stored in the file, or null if there is none or it cannot be read
	 */
	public static Object loadObject(File file) {
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return in.readObject();
		} catch (Exception e) {
			TwLog.e(FileHelper.class, "Could not read " + file, e);
			return null;
		}
	}

	public static void writeObject(Serializable object, File file) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(object);
		} catch (Exception e) {
			TwLog.e(FileHelper.class, "Could not write " + file, e);
		}
	}
}
