package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/**
 * Stands in for the Skobbler map SDK's map listener (com.skobbler.ngx.map.SKMapSurfaceListener),
 * which no registry serves: what the map view tells of its surface and of the user's gestures.
 */
public interface SKMapSurfaceListener {

	/** The view has its size and draws from now on. */
	void onSurfaceCreated(SKMapSurfaceView view);

	/** A tap on the annotation drawn at the screen point. */
	void onAnnotationSelected(SKAnnotation annotation, float x, float y);

	/** A tap where no annotation is. */
	void onSingleTap(SKCoordinate coordinate, float x, float y);

	void onLongPress(SKCoordinate coordinate, float x, float y);

	/** The user moved the map; zoomChanged when the zoom level changed too. */
	void onMapRegionChangeEnded(boolean zoomChanged);
}
