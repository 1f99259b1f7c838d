/*
 * Join row of ORMLite placing one trip item in one trip at a sequence position; the no-arg
 * constructor is for ORMLite when it reads rows.
 */
package com.garsavex.models;

import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * Puts a trip item at a position in a trip.
 */
@DatabaseTable(tableName = "PlaceListToPlaceListItem", daoClass = PlaceListToPlaceListItemDao.class)
public class PlaceListToPlaceListItem {

	@DatabaseField(columnName = "placeListId")
	private UUID mPlaceListId;

	@DatabaseField(columnName = "placeListItemId")
	private UUID mPlaceListItemId;

	/**
	 * Position of the item within the trip; nothing here keeps positions unique or gapless.
	 */
	@DatabaseField(columnName = "seqOrder")
	private int mSeqOrder;

	public PlaceListToPlaceListItem() {
	}

	public PlaceListToPlaceListItem(UUID placeListId, UUID placeListItemId, int seqOrder) {
		mPlaceListId = placeListId;
		mPlaceListItemId = placeListItemId;
		mSeqOrder = seqOrder;
	}
}
