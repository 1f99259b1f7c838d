package com.garsavex.preview;

/**
 * How a restricted guide shows the places beyond its preview (GuideMetaData
 * pgr_restricted_poi_list_display_mode): locked, or visible with the upgrade offered.
 */
public enum RestrictedPoiDisplayMode {
	LOCKED,
	VISIBLE
}
