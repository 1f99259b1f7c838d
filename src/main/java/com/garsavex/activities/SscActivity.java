/*
 * Hosts one chapter grid fragment, chosen by newFragment, in the layout given by
 * getContentViewResourceId. Subclasses override these two methods to swap the layout or the
 * fragment, while newIntent's flat extras become the fragment's arguments.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;

/**
 * A chapter's screen: hosts its grid, ToursFilteringFragment for a chapter of tours, else
 * FilteringSscGridFragment. Its extras are the grid's arguments (SscFragment.newArguments).
 */
public class SscActivity extends AbstractFragmentActivity {

	private static final String EXTRA_TOURS = "SscActivity_Tours";

	public static Intent newIntent(Activity activity, Bundle gridArguments, boolean tours) {
		// The grid arguments and the tours flag share one flat bundle, so the fragment receives
		// the flag among its arguments.
		return new Intent(activity, SscActivity.class).putExtras(gridArguments).putExtra(EXTRA_TOURS, tours);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContentViewResourceId());
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Only on first creation; a restored activity keeps its fragment.
		if (savedInstanceState == null) {
			SscFragment fragment = newFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}

	/** A toolbar over R.id.fragment_container. */
	protected int getContentViewResourceId() {
		// Subclasses override this to use another layout that still has R.id.toolbar and
		// R.id.fragment_container.
		return R.layout.activity_main;
	}

	protected SscFragment newFragment() {
		// An intent without the flag gets the plain grid.
		return getIntent().getBooleanExtra(EXTRA_TOURS, false) ? new ToursFilteringFragment() : new FilteringSscGridFragment();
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
