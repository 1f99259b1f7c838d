package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.fragments.VirtualChapterGridFragment;

/**
 * A virtual chapter's screen: hosts VirtualChapterGridFragment, the places of the chapter's
 * whitelisted types. Its extras are the grid's arguments (SscFragment.newArguments).
 */
public class VirtualChapterGridActivity extends SscActivity {

	public static Intent newIntent(Activity activity, Bundle gridArguments) {
		return new Intent(activity, VirtualChapterGridActivity.class).putExtras(gridArguments);
	}

	@Override
	protected SscFragment newFragment() {
		return new VirtualChapterGridFragment();
	}
}
