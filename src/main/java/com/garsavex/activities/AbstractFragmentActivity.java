package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the app's activities, each hosting one fragment in R.id.fragment_container: hands back
 * presses and new intents on to it, holds the dialog manager and the waiting dialog, the primary
 * colour (from the intent, see ActivityHelper) and header views that hide while a list scrolls.
 */
public abstract class AbstractFragmentActivity extends AppCompatActivity {

	private static final String TAG_WAITING_DIALOG = "AbstractFragmentActivity_Waiting";

	private IDialogManager mDialogManager;
	private ProgressDialogFragment mWaitingDialog;
	@ColorInt
	private int mPrimaryColor;

	/** The header views, each with whether its height counts in the headers' height. */
	private final Map<View, Boolean> mHeaderViews = new LinkedHashMap<>();
	private RecyclerView mAutoHideView;
	private final RecyclerView.OnScrollListener mAutoHideListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			if (dy != 0) {
				showHeaders(dy < 0);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDialogManager = new DialogManager(this);
		setPrimaryColor(ActivityHelper.getPrimaryColor(getIntent(), ContextCompat.getColor(this, R.color.color_primary)));
	}

	public Activity getActivity() {
		return this;
	}

	/** The fragment shown in R.id.fragment_container, if it is an AbstractFragment. */
	protected AbstractFragment getContentFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		return fragment instanceof AbstractFragment ? (AbstractFragment) fragment : null;
	}

	@Override
	public void onBackPressed() {
		AbstractFragment fragment = getContentFragment();
		if (fragment == null || !fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		AbstractFragment fragment = getContentFragment();
		if (fragment != null) {
			fragment.onNewIntent(intent.getExtras());
		}
	}

	public IDialogManager getDialogManager() {
		return mDialogManager;
	}

	public NetworkManagerInterface getNetworkManager() {
		return NetworkManager.getInstance();
	}

	public Language getLanguage() {
		return DataController.getInstance().getLanguage();
	}

	@ColorInt
	public int getPrimaryColor() {
		return mPrimaryColor;
	}

	public void setPrimaryColor(@ColorInt int color) {
		mPrimaryColor = color;
	}

	/** Shows an indeterminate "please wait" dialog that the user cannot cancel, unless one shows. */
	public void showWaitingDialog() {
		if (mWaitingDialog == null) {
			mWaitingDialog = mDialogManager.buildProgress(getString(R.string.dialog_wait_title),
				getString(R.string.dialog_wait_text), -1, null);
			mWaitingDialog.show(getSupportFragmentManager(), TAG_WAITING_DIALOG);
		}
	}

	public void dismissWaitingDialog() {
		if (mWaitingDialog != null) {
			mWaitingDialog.dismissAllowingStateLoss();
			mWaitingDialog = null;
		}
	}

	/**
	 * Adds a view that moves with the headers; its height counts in getHeaderViewsHeight when
	 * countsInHeight (a shadow below the bar does not).
	 */
	public void registerHeaderView(View view, boolean countsInHeight) {
		if (view != null) {
			mHeaderViews.put(view, countsInHeight);
		}
	}

	public int getHeaderViewsHeight() {
		int height = 0;
		for (Map.Entry<View, Boolean> header : mHeaderViews.entrySet()) {
			if (header.getValue()) {
				height += header.getKey().getHeight();
			}
		}
		return height;
	}

	/** Slides the header views in, or up out of sight. */
	public void showHeaders(boolean show) {
		int offset = show ? 0 : -getHeaderViewsHeight();
		for (View header : mHeaderViews.keySet()) {
			header.animate().translationY(offset).start();
		}
	}

	/** Hides the headers while the list scrolls down and shows them when it scrolls up. */
	public void enableNavigationAutoHide(View scrollableView) {
		disableNavigationAutoHide();
		if (scrollableView instanceof RecyclerView) {
			mAutoHideView = (RecyclerView) scrollableView;
			mAutoHideView.addOnScrollListener(mAutoHideListener);
		}
	}

	public void disableNavigationAutoHide() {
		if (mAutoHideView != null) {
			mAutoHideView.removeOnScrollListener(mAutoHideListener);
			mAutoHideView = null;
		}
	}
}
