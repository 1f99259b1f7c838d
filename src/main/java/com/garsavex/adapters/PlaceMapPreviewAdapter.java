package com.garsavex.adapters;

import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;

import java.sql.SQLException;

/**
 * Fills the map's preview card: a guide place (name and type), or anything else by title, text
 * and subtitle; each in the colour of its marker. Below the card, the route's transport types can
 * show.
 */
public class PlaceMapPreviewAdapter {

	private final Guide mGuide;
	private final ViewGroup mPreviewContainer;
	private final View mColor;
	private final TextView mTitle;
	private final TextView mText;
	private final TextView mSubtitle;
	private final View mSaveIcon;
	private final View mTransportTypes;
	private GuideLocation mCurrentLocation;

	public PlaceMapPreviewAdapter(Guide guide, ViewGroup previewContainer) {
		mGuide = guide;
		mPreviewContainer = previewContainer;
		mColor = previewContainer.findViewById(R.id.MapLocationPreview_Color);
		mTitle = (TextView) previewContainer.findViewById(R.id.MapLocationPreview_Title);
		mText = (TextView) previewContainer.findViewById(R.id.MapLocationPreview_Text);
		mSubtitle = (TextView) previewContainer.findViewById(R.id.MapLocationPreview_Subtitle);
		mSaveIcon = previewContainer.findViewById(R.id.MapLocationPreview_SaveIcon);
		mTransportTypes = previewContainer.findViewById(R.id.Routing_TransportTypeContainer);
	}

	public boolean isShowing() {
		return mPreviewContainer.getVisibility() == View.VISIBLE;
	}

	/** The guide place shown; null when the card shows something else. */
	public GuideLocation getCurrentLocation() {
		return mCurrentLocation;
	}

	/** Shows the guide place of the id. */
	public void showPreview(int locationId, @ColorInt int color) throws SQLException {
		GuideLocation location = DBHelperFactory.getHelper().getGuideLocationDao().getGuideLocationWithId(mGuide, locationId);
		show(location.getName(), location.getCategorySubName(), null, color, false);
		mCurrentLocation = location;
	}

	/**
	 * @param savable whether a tap on the card saves what it shows
	 */
	public void showGeneralPreview(String title, String text, String subtitle, @ColorInt int color, boolean savable) {
		show(title, text, subtitle, color, savable);
	}

	private void show(String title, String text, String subtitle, @ColorInt int color, boolean savable) {
		mCurrentLocation = null;
		mColor.setBackgroundColor(color);
		setText(mTitle, title);
		setText(mText, text);
		setText(mSubtitle, subtitle);
		mSaveIcon.setVisibility(savable ? View.VISIBLE : View.GONE);
		mPreviewContainer.setVisibility(View.VISIBLE);
	}

	private static void setText(TextView view, String text) {
		view.setText(text);
		view.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public void hidePreview() {
		mCurrentLocation = null;
		hideRoutingTransportTypes();
		mPreviewContainer.setVisibility(View.GONE);
	}

	public boolean isShowingTransportTypes() {
		return mTransportTypes.getVisibility() == View.VISIBLE;
	}

	public void showRoutingTransportTypes() {
		mTransportTypes.setVisibility(View.VISIBLE);
	}

	public void hideRoutingTransportTypes() {
		mTransportTypes.setVisibility(View.GONE);
	}
}
