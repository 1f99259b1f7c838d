/*
 * A user's place list row is keyed by a UUID and tied to a guide, a user and a language. The full
 * constructor creates a new list with a random id and the current time in seconds; the no-argument
 * constructor plus setPlaceListId and setCreated serve rows built elsewhere. Equality and hashing
 * use only the UUID.
 */
package com.garsavex.models;

import com.garsavex.database.dao.PlaceListDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.UUID;

/**
 * A trip of a user in a guide: a named, coloured list of places and pins.
 */
@DatabaseTable(tableName = "PlaceList", daoClass = PlaceListDao.class)
public class PlaceList implements Serializable {

	/**
	 * The UUID primary key, used by equals and hashCode.
	 */
	@DatabaseField(columnName = "placeListId", id = true)
	private UUID mPlaceListId;

	/**
	 * ENUM_STRING stores the type's constant name.
	 */
	@DatabaseField(columnName = "type", dataType = DataType.ENUM_STRING)
	private PlaceListType mType;

	@DatabaseField(columnName = "name")
	private String mName;

	/**
	 * The colour the list is shown in.
	 */
	@DatabaseField(columnName = "color")
	private int mColor;

	@DatabaseField(columnName = "guideId")
	private int mGuideId;

	@DatabaseField(columnName = "userId")
	private long mUserId;

	/**
	 * Stored as the language key through Language.toString.
	 */
	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	/** When it was made, in seconds since 1970. */
	@DatabaseField(columnName = "created")
	private long mCreated;

	/**
	 * ORMLite fills the fields after calling this constructor.
	 */
	public PlaceList() {
	}

	public PlaceList(PlaceListType type, String name, int color, int guideId, long userId, Language language) {
		// A fresh random UUID for every new list, so it needs no database-generated id.
		mPlaceListId = UUID.randomUUID();
		mType = type;
		mName = name;
		mColor = color;
		mGuideId = guideId;
		mUserId = userId;
		mLanguage = language;
		// Milliseconds divided by 1000 give whole seconds; for example, 1234567 ms becomes 1234.
		mCreated = System.currentTimeMillis() / 1000;
	}

	public UUID getPlaceListId() {
		return mPlaceListId;
	}

	public void setPlaceListId(UUID placeListId) {
		mPlaceListId = placeListId;
	}

	public void setCreated(long created) {
		mCreated = created;
	}

	public long getUserId() {
		return mUserId;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public String getName() {
		return mName;
	}

	public int getColor() {
		return mColor;
	}

	/**
	 * True only for the MY_PINS type.
	 */
	public boolean isMyPinsList() {
		return mType == PlaceListType.MY_PINS;
	}

	@Override
	public boolean equals(Object o) {
		// Two lists with the same UUID are equal even if their names or colours differ.
		return o instanceof PlaceList && mPlaceListId.equals(((PlaceList) o).mPlaceListId);
	}

	@Override
	public int hashCode() {
		return mPlaceListId.hashCode();
	}
}
