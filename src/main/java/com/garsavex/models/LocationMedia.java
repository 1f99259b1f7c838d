package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A photo of a location. mediaUrl is relative to the media server the app is set to.
 */
@DatabaseTable(tableName = "LocationMedia")
public class LocationMedia implements Serializable {

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "mediaId")
	private int mMediaId;

	@DatabaseField(columnName = "mediaUrl")
	private String mMediaUrl;

	@DatabaseField(columnName = "mediaAuthor")
	private String mMediaAuthor;

	@DatabaseField(columnName = "seqOrder")
	private int mSeqOrder;

	public String getMediaUrl() {
		return mMediaUrl;
	}

	public String getMediaAuthor() {
		return mMediaAuthor;
	}
}
