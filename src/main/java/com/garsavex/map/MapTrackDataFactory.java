/*
 * Static parsers for the track and way point JSON of a guide's facts; the class has no instances.
 * Coordinates are read with getJSONArray and getDouble, which throw JSONException when a key is
 * missing or not numeric, aborting the whole parse. Names, titles and descriptions use optString
 * and come out as "" when absent. Points keep their array order.
 */
package com.garsavex.map;

import com.garsavex.models.MapPoint;
import com.garsavex.models.MapTrack;
import com.garsavex.models.MapWayPoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the map tracks and way points of a guide's facts: a track is
 * {"name":…,"points":[{"latitude":…,"longitude":…},…]}, way points are
 * [{"title":…,"description":…,"latitude":…,"longitude":…},…].
 */
public final class MapTrackDataFactory {

	private MapTrackDataFactory() {
	}

	public static MapTrack getTrackFromJson(String json) throws JSONException {
		JSONObject track = new JSONObject(json);
		JSONArray points = track.getJSONArray("points");
		List<MapPoint> result = new ArrayList<>(points.length());
		for (int i = 0; i < points.length(); i++) {
			JSONObject point = points.getJSONObject(i);
			// A point without a numeric latitude or longitude fails the whole track, not just that
			// point.
			result.add(new MapPoint(point.getDouble("latitude"), point.getDouble("longitude")));
		}
		return new MapTrack(track.optString("name"), result);
	}

	public static List<MapWayPoint> getWayPointsFromJson(String json) throws JSONException {
		JSONArray wayPoints = new JSONArray(json);
		List<MapWayPoint> result = new ArrayList<>(wayPoints.length());
		for (int i = 0; i < wayPoints.length(); i++) {
			JSONObject point = wayPoints.getJSONObject(i);
			// The constructor takes coordinates first, then title and description.
			result.add(new MapWayPoint(point.getDouble("latitude"), point.getDouble("longitude"), point.optString("title"),
					point.optString("description")));
		}
		return result;
	}
}
