package com.garsavex.models;

/**
 * Facility groups the app treats specially, by their facilityGroupId.
 */
public enum FacilityTypeGroupLabel {

	PUBLIC_TRANSPORT(1);

	public final int id;

	FacilityTypeGroupLabel(int id) {
		this.id = id;
	}
}
