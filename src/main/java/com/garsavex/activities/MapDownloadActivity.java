/*
 * Starts and hosts the offline map downloads of one guide. start puts the guide under
 * AbstractDownloadFragment.ARG_GUIDE, and onCreate hands all the extras to
 * MultipleMapDownloadFragment as its arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractDownloadFragment;
import com.garsavex.activities.fragments.MultipleMapDownloadFragment;
import com.garsavex.models.Guide;

/**
 * Hosts the offline map downloads of a guide (MultipleMapDownloadFragment).
 */
public class MapDownloadActivity extends AbstractFragmentActivity {

	public static void start(Activity activity, Guide guide) {
		// The Guide goes into the intent as an extra, so it must be Parcelable or Serializable.
		activity.startActivity(new Intent(activity, MapDownloadActivity.class)
			.putExtra(AbstractDownloadFragment.ARG_GUIDE, guide));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_download);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// After a recreation, the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			MultipleMapDownloadFragment fragment = new MultipleMapDownloadFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
