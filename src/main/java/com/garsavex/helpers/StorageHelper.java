package com.garsavex.helpers;

import android.content.Context;
import android.os.Handler;

import com.garsavex.network.api.ImageFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for downloads: writing a stream to a file with progress messages, and the media
 * cache's files.
 */
public final class StorageHelper {

	/**
	 * Asked while a long task runs whether it should stop.
	 */
	public interface TaskKillSwitch {

		boolean shouldKill();

		String getExceptionMessage();
	}

	private static final int BUFFER_SIZE = 16 * 1024;

	private StorageHelper() {
	}

	/**
	 * Sends a message with arg1 = progress, arg2 = max and obj = payload; a null handler gets none.
	 */
	public static void sendProgressMessage(Handler handler, int what, int progress, int max, Object payload) {
		if (handler != null) {
			handler.obtainMessage(what, progress, max, payload).sendToTarget();
		}
	}

	/**
	 * Writes the stream to the file and closes it, sending the percentage written (of size bytes)
	 * each time it grows. Stops early, leaving the file short, when the kill switch says so.
	 */
	public static void writeInputStreamToFile(InputStream in, File file, long size, Handler handler, int what,
			Object payload, TaskKillSwitch killSwitch) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long written = 0;
		int lastPercent = -1;
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			int read;
			while ((read = input.read(buffer)) != -1) {
				if (killSwitch != null && killSwitch.shouldKill()) {
					return;
				}
				out.write(buffer, 0, read);
				written += read;
				int percent = size > 0 ? (int) Math.min(100, written * 100 / size) : 0;
				if (percent != lastPercent) {
					sendProgressMessage(handler, what, percent, 100, payload);
					lastPercent = percent;
				}
			}
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String inputStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		try (InputStream input = in) {
			int read;
			while ((read = input.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		return out.toString("UTF-8");
	}

	/**
	 * Copies the file's bytes to the target file, replacing what it held.
	 */
	public static void copyFile(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/**
	 * The media cache's file of the image with the media id in the format (null: as uploaded).
	 */
	public static File getMediaPath(Context context, int mediaId, ImageFormat format) {
		return new File(new File(context.getCacheDir(), "media"), mediaId + (format == null ? "" : "_" + format) + ".jpg");
	}

	/**
	 * The media cache's file of the image at the URL in the format, named by the URL's SHA-1 hash;
	 * its folder is made.
	 */
	public static File preparePhotoPath(Context context, String mediaUrl, ImageFormat format)
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash = MessageDigest.getInstance("SHA-1").digest(mediaUrl.getBytes("UTF-8"));
		File folder = new File(context.getCacheDir(), "media");
		folder.mkdirs();
		return new File(folder, String.format("%040x", new BigInteger(1, hash)) + (format == null ? "" : "_" + format) + ".jpg");
	}

	/**
	 * Deletes the file, or the folder with all it holds; false when something stayed.
	 */
	public static boolean deleteFileOrDir(File file) {
		File[] children = file.listFiles();
		for (File child : children == null ? new File[0] : children) {
			deleteFileOrDir(child);
		}
		return file.delete();
	}
}
