package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.LocationMediaGalleryFragment;
import com.garsavex.activities.fragments.ServerSideChapterGalleryFragment;
import com.garsavex.models.ServerSideChapter;

/**
 * The galleries' screen: hosts the album of a chapter's images (ServerSideChapterGalleryFragment)
 * or the photos of a place (LocationMediaGalleryFragment), its extras being the fragment's
 * arguments.
 */
public class GalleryActivity extends AbstractFragmentActivity {

	private static final String EXTRA_FRAGMENT = "GalleryActivity_Fragment";

	/** The album of the chapter's child images, opened on the first. */
	public static Intent newAlbumIntent(Activity activity, ServerSideChapter albumChapter) {
		return new Intent(activity, GalleryActivity.class).putExtra(EXTRA_FRAGMENT, ServerSideChapterGalleryFragment.class.getName())
				.putExtra(ServerSideChapterGalleryFragment.INTENT_KEY_PARENTCHAPTER, albumChapter);
	}

	/** The photos of the place. */
	public static Intent newPlacePhotosIntent(Activity activity, ServerSideChapter place) {
		return new Intent(activity, GalleryActivity.class).putExtra(EXTRA_FRAGMENT, LocationMediaGalleryFragment.class.getName())
				.putExtra(LocationMediaGalleryFragment.INTENT_KEY_LOCATION, place);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT), getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	/** Up closes the screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
