/*
 * A facility group row holds one group in one language. Equality uses the group id and the
 * language, not the generated row id.
 */
package com.garsavex.models;

import com.garsavex.database.dao.FacilityTypeGroupDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A group of facility types (public transport, services, ...) in one language.
 */
@DatabaseTable(tableName = "FacilityTypeGroup", daoClass = FacilityTypeGroupDao.class)
public class FacilityTypeGroup {

	/**
	 * A generated row key, separate from the group id that is shared across languages.
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private Integer mId;

	@DatabaseField(columnName = "facilityGroupId")
	private int mFacilityGroupId;

	/**
	 * Stored as the language key through Language.toString.
	 */
	@DatabaseField(columnName = "language", dataType = DataType.ENUM_TO_STRING)
	private Language mLanguage;

	@DatabaseField(columnName = "name")
	private String mName;

	@DatabaseField(columnName = "seqOrder")
	private int mSeqOrder;

	public int getFacilityGroupId() {
		return mFacilityGroupId;
	}

	public String getName() {
		return mName;
	}

	@Override
	public boolean equals(Object o) {
		// Equal only when both the group id and the language match.
		return o instanceof FacilityTypeGroup && ((FacilityTypeGroup) o).mFacilityGroupId == mFacilityGroupId
				&& ((FacilityTypeGroup) o).mLanguage == mLanguage;
	}

	@Override
	public int hashCode() {
		// Hashes the group id alone, which is consistent with equals because equal groups share
		// it.
		return mFacilityGroupId;
	}
}
