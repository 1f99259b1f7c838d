/*
 * A facility type row holds one type in one language, so one type id occurs once per language.
 * Equality uses the type id and the language, not the generated row id.
 */
package com.garsavex.models;

import com.garsavex.database.dao.FacilityTypeDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A kind of facility in one language, belonging to a facility group.
 */
@DatabaseTable(tableName = "FacilityType", daoClass = FacilityTypeDao.class)
public class FacilityType implements Serializable {

	/**
	 * A generated row key that differs from mFacilityTypeId, which is shared across languages.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "facilityTypeId")
	private int mFacilityTypeId;

	@DatabaseField(columnName = "facilityGroupId")
	private int mFacilityGroupId;

	/**
	 * The language is stored through Language.toString, which gives its key, for example "de".
	 */
	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "seqOrder")
	private int mSeqOrder;

	public int getTypeId() {
		return mFacilityTypeId;
	}

	public int getFacilityGroupId() {
		return mFacilityGroupId;
	}

	public Language getLanguage() {
		return mLanguage;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		// The same type in English and German is two unequal objects.
		return o instanceof FacilityType && ((FacilityType) o).mFacilityTypeId == mFacilityTypeId
				&& ((FacilityType) o).mLanguage == mLanguage;
	}

	@Override
	public int hashCode() {
		// Only the type id is hashed, so the language variants of one type share a bucket; this
		// stays consistent with equals.
		return mFacilityTypeId;
	}
}
