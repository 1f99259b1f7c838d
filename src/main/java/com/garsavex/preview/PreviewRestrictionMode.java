package com.garsavex.preview;

/**
 * How a guide's preview is restricted (GuideMetaData pgr_restriction_mode): to the first places of
 * its lists, or to some hours after the guide's download.
 */
public enum PreviewRestrictionMode {
	BY_POSITION_IN_POI_LIST,
	BY_HOURS_SINCE_GUIDE_DOWNLOAD
}
