package com.garsavex.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;

/**
 * The map screen: hosts MapFragment, whose arguments are the intent's extras (MapFragment's KEY_*
 * keys); the fragment brings its own action bar.
 */
public class MapActivity extends AbstractFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		if (savedInstanceState == null) {
			MapFragment fragment = new MapFragment();
			fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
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
