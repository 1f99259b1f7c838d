/*
 * Persists, through ORMLite, one entry of a trip as a single row whose columns are filled
 * according to its kind. One constructor makes a guide place from a ServerSideChapter, the other a
 * custom pin, and each gives the item a fresh random UUID. The typed getters pick a column by
 * PlaceListItemDataType and return null for any type that is not theirs. Equality and hashing rest
 * on the UUID alone.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

/**
 * An entry of a trip: a place of the guide, a custom pin or a separator.
 */
@DatabaseTable(tableName = "PlaceListItem")
public class PlaceListItem implements Serializable {

	/**
	 * Primary key of the row; the no-arg constructor leaves it null until ORMLite fills it from
	 * the table.
	 */
	@DatabaseField(columnName = "placeListItemId", id = true)
	private UUID mPlaceListItemId;

	@DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING)
	private PlaceListItemType mType;

	/**
	 * Set only by the pin constructor, so it stays null for guide places.
	 */
	@DatabaseField(columnName = "pinType", dataType = DataType.ENUM_STRING)
	private PlaceItemPinType mPinType;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	/**
	 * Boxed so that the column can hold null, which a pin item keeps because its constructor never
	 * sets it.
	 */
	@DatabaseField(columnName = "locationId")
	private Integer mLocationId;

	@DatabaseField(columnName = "locationTypeId")
	private Integer mLocationTypeId;

	@DatabaseField(columnName = "latitude")
	private Double mLatitude;

	@DatabaseField(columnName = "longitude")
	private Double mLongitude;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "notes")
	private String mNotes;

	@DatabaseField(columnName = "address")
	private String mAddress;

	public PlaceListItem() {
	}

	/**
	 * A guide place as a trip item.
	 */
	public PlaceListItem(ServerSideChapter poi) {
		// Random id so that an item made twice from the same place is still two distinct trip
		// entries.
		mPlaceListItemId = UUID.randomUUID();
		mType = PlaceListItemType.GARSAVEX_LOCATION;
		mGuideId = poi.getGuideId();
		mLocationId = poi.getLocationId();
		mLocationTypeId = poi.getCategorySubId();
		mLatitude = poi.getLatitude();
		mLongitude = poi.getLongitude();
		mName = poi.getTitle();
	}

	/**
	 * A custom pin; the address is null for a dropped pin.
	 */
	public PlaceListItem(PlaceItemPinType pinType, String name, double latitude, double longitude, String address,
			String notes, int guideId) {
		mPlaceListItemId = UUID.randomUUID();
		mType = PlaceListItemType.PIN;
		mPinType = pinType;
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
		mAddress = address;
		mNotes = notes;
		mGuideId = guideId;
	}

	public UUID getPlaceListItemId() {
		return mPlaceListItemId;
	}

	public int getGuideId() {
		return mGuideId;
	}

	public PlaceListItemType getType() {
		return mType;
	}

	public boolean isLocation() {
		return mType == PlaceListItemType.GARSAVEX_LOCATION;
	}

	public boolean isCustomPin() {
		return mType == PlaceListItemType.PIN;
	}

	public boolean isSeparator() {
		return mType == PlaceListItemType.SEPARATOR;
	}

	/**
	 * Returns null for any type other than the two id types, e.g. LATITUDE gives null rather than
	 * a converted value; a null type throws NullPointerException in the switch.
	 */
	public Integer getIntData(PlaceListItemDataType type) {
		switch (type) {
			case LOCATION_ID:
				return mLocationId;
			case LOCATION_TYPE_ID:
				return mLocationTypeId;
			default:
				return null;
		}
	}

	public Double getDoubleData(PlaceListItemDataType type) {
		switch (type) {
			case LATITUDE:
				return mLatitude;
			case LONGITUDE:
				return mLongitude;
			default:
				return null;
		}
	}

	public String getStringData(PlaceListItemDataType type) {
		switch (type) {
			case NAME:
				return mName;
			case NOTES:
				return mNotes;
			case ADDRESS:
				return mAddress;
			default:
				return null;
		}
	}

	/**
	 * Worked cases: (38.7, -9.1) passes; (91, 0) fails the range check; (0, 0) is rejected as if
	 * unset, although it lies in range.
	 */
	public boolean hasValidCoordinates() {
		return mLatitude != null && mLongitude != null && Math.abs(mLatitude) <= 90 && Math.abs(mLongitude) <= 180
				&& !(mLatitude == 0 && mLongitude == 0);
	}

	/**
	 * Unboxes both coordinates, so a null latitude or longitude throws; check hasValidCoordinates
	 * first.
	 */
	public android.location.Location getAndroidLocation() {
		android.location.Location location = new android.location.Location(getClass().getSimpleName());
		location.setLatitude(mLatitude);
		location.setLongitude(mLongitude);
		return location;
	}

	@Override
	public boolean equals(Object o) {
		// Two objects for the same row are equal even when their other fields differ.
		return o instanceof PlaceListItem && mPlaceListItemId.equals(((PlaceListItem) o).mPlaceListItemId);
	}

	@Override
	public int hashCode() {
		return mPlaceListItemId.hashCode();
	}
}
