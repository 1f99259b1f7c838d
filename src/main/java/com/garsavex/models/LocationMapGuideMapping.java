package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Links a downloaded offline map area to a guide that uses it.
 */
@DatabaseTable(tableName = "LocationMapGuideMapping")
public class LocationMapGuideMapping {

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "locationId")
	private int mLocationId;

	LocationMapGuideMapping() {
	}

	public LocationMapGuideMapping(int guideId, int locationId) {
		mGuideId = guideId;
		mLocationId = locationId;
	}

	public int getLocationId() {
		return mLocationId;
	}
}
