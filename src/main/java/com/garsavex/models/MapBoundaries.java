/*
 * A map bounds row gives the rectangle a guide's map covers through two corners, plus the deepest
 * zoom level. toBoundingBox converts the corners into a BoundingBox.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The area a guide's map covers, with the deepest zoom level its offline map offers.
 */
@DatabaseTable(tableName = "MapBoundaries")
public class MapBoundaries implements Serializable {

	/**
	 * Rows are selected by guideId, as in Guide.getMapBoundaries; no column is a key.
	 */
	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "upperLeftLatitude")
	private double mUpperLeftLatitude;

	@DatabaseField(columnName = "upperLeftLongitude")
	private double mUpperLeftLongitude;

	@DatabaseField(columnName = "bottomRightLatitude")
	private double mBottomRightLatitude;

	@DatabaseField(columnName = "bottomRightLongitude")
	private double mBottomRightLongitude;

	/**
	 * The deepest zoom level the offline map offers for this area.
	 */
	@DatabaseField(columnName = "maxZoomLevel")
	private int mMaxZoomLevel;

	public double getUpperLeftLatitude() {
		return mUpperLeftLatitude;
	}

	public double getUpperLeftLongitude() {
		return mUpperLeftLongitude;
	}

	public double getBottomRightLatitude() {
		return mBottomRightLatitude;
	}

	public double getBottomRightLongitude() {
		return mBottomRightLongitude;
	}

	public int getMaxZoomLevel() {
		return mMaxZoomLevel;
	}

	public BoundingBox toBoundingBox() {
		// The arguments are passed in this order: bottom latitude, top latitude, left longitude,
		// right longitude.
		return new BoundingBox(mBottomRightLatitude, mUpperLeftLatitude, mUpperLeftLongitude, mBottomRightLongitude);
	}
}
