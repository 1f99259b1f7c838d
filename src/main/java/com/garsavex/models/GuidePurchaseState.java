/*
 * A purchase-state row from the old guide list model exposes only getters. Its rows are read as
 * they are stored.
 */
package com.garsavex.models;

import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A guide language of the old guide list model, read once by the guide sync migration.
 */
@DatabaseTable(tableName = "GuidePurchaseStates", daoClass = GuidePurchaseStateDao.class)
public class GuidePurchaseState {

	/**
	 * Stored by its constant name, for example "PURCHASED".
	 */
	public enum PurchaseState {
		NOT_PURCHASED,
		PURCHASED
	}

	@DatabaseField(columnName = "guideId")
	private Integer mGuideId;

	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	/**
	 * ENUM_STRING stores the constant name, while the language column stores the language key.
	 */
	@DatabaseField(columnName = "state", dataType = DataType.ENUM_STRING)
	private PurchaseState mState;

	/**
	 * The time the photos were last updated; it is null when the column is empty.
	 */
	@DatabaseField(columnName = "timestampPhotos")
	private Date mTimestampPhotos;

	/**
	 * The time the guide content was last updated; it is null when the column is empty.
	 */
	@DatabaseField(columnName = "timestampGuide")
	private Date mTimestampGuide;

	/**
	 * Read together with mState, so a free guide can exist without a PURCHASED state.
	 */
	@DatabaseField(columnName = "free")
	private boolean mFree;

	@DatabaseField(columnName = "productType")
	private String mProductType;

	public Integer getGuideId() {
		return mGuideId;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public PurchaseState getState() {
		return mState;
	}

	public Date getTimestampPhotos() {
		return mTimestampPhotos;
	}

	public Date getTimestampGuide() {
		return mTimestampGuide;
	}

	public boolean isFree() {
		return mFree;
	}

	public String getProductType() {
		return mProductType;
	}
}
