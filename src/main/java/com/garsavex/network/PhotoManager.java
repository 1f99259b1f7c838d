package com.garsavex.network;

import android.content.Context;

import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * Fetches images from the media server (ApiManager's server URL) into the media cache of
 * StorageHelper, and answers from that cache once an image is there. Its calls block: run them
 * off the main thread.
 */
public class PhotoManager {

	private static final PhotoManager sInstance = new PhotoManager();

	public static PhotoManager getInstance() {
		return sInstance;
	}

	/**
	 * The cached file of the image with the media id (at media/&lt;id&gt;.jpg on the server) in the
	 * format (null: as uploaded); null when the server has none.
	 */
	public File fetchMedia(Context context, int mediaId, ImageFormat format) throws IOException {
		return fetch(StorageHelper.getMediaPath(context, mediaId, format), "media/" + mediaId + ".jpg", format);
	}

	/**
	 * The cached file of the image at the media URL (relative to the server) in the format; null
	 * when the server has none.
	 */
	public File fetchMedia(Context context, String mediaUrl, ImageFormat format) throws IOException, NoSuchAlgorithmException {
		return fetch(StorageHelper.preparePhotoPath(context, mediaUrl, format), mediaUrl, format);
	}

	private File fetch(File file, String mediaUrl, ImageFormat format) throws IOException {
		if (file.isFile()) {
			return file;
		}
		URL url = new URL(ApiManager.getInstance().getServerUrl() + "/" + mediaUrl + (format == null ? "" : "?format=" + format));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				TwLog.e(PhotoManager.class, "No image at " + url + ": HTTP " + connection.getResponseCode());
				return null;
			}
			file.getParentFile().mkdirs();
			// Written aside and renamed when complete, so the cache never holds part of an image.
			File download = new File(file.getPath() + ".part");
			StorageHelper.writeInputStreamToFile(connection.getInputStream(), download, connection.getContentLength(), null, 0, null, null);
			return download.renameTo(file) ? file : null;
		} finally {
			connection.disconnect();
		}
	}
}
