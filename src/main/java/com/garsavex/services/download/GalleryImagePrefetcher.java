package com.garsavex.services.download;

import com.garsavex.models.Guide;

/**
 * Fetches a guide's gallery images ahead of use, once the guide is installed.
 */
public interface GalleryImagePrefetcher {

	void fetch(Guide guide);
}
