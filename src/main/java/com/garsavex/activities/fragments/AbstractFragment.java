package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.PhotoManager;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: a fragment hosted by an AbstractFragmentActivity, its view inflated
 * from getContentViewResourceId() into mContentView, with hooks for back presses, new intents and
 * network changes, and access to the host's dialogs, colour and headers.
 */
public abstract class AbstractFragment extends Fragment implements View.OnClickListener {

	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/** The inflated content view; null before onCreateView and after onDestroyView. */
	protected View mContentView;

	private boolean mIsRecreatedAfterConfigChange;
	private NetworkManagerInterface.Status mNetworkStatus;
	private final NetworkStatusListener mNetworkStatusListener = new NetworkStatusListener() {
		@Override
		public void onStatusChanged(NetworkManagerInterface.Status newStatus) {
			NetworkManagerInterface.Status previous = mNetworkStatus;
			mNetworkStatus = newStatus;
			onNetworkStatusChanged(previous, newStatus);
		}
	};
	private final List<TutorialOverlay> mTutorialOverlays = new ArrayList<>();

	protected abstract int getContentViewResourceId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsRecreatedAfterConfigChange = savedInstanceState != null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(getContentViewResourceId(), container, false);
		return mContentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		mNetworkStatus = getNetworkManager().getStatus();
		getNetworkManager().addStatusListener(mNetworkStatusListener);
	}

	@Override
	public void onStop() {
		getNetworkManager().removeStatusListener(mNetworkStatusListener);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		removeTutorialOverlays(false);
		mContentView = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View view) {
	}

	/** Called by the host on Back; true when the fragment handled it. */
	public boolean onBackPressed() {
		return false;
	}

	/** Called by the host with the extras of an intent that reached it again. */
	public void onNewIntent(Bundle extras) {
	}

	/** Called while the fragment is started, when the device's network status changes. */
	public void onNetworkStatusChanged(NetworkManagerInterface.Status previousStatus,
			NetworkManagerInterface.Status currentStatus) {
	}

	/** The page title when the fragment is a tab; null otherwise. */
	public String getTitle(Resources resources) {
		return null;
	}

	/** The first list or scroll view of the content, which the host's headers follow. */
	public View getMainScrollableView() {
		return findScrollableView(mContentView);
	}

	private static View findScrollableView(View view) {
		if (view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findScrollableView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private AbstractFragmentActivity getFragmentActivity() {
		return (AbstractFragmentActivity) getActivity();
	}

	public View findViewById(int id) {
		return mContentView == null ? null : mContentView.findViewById(id);
	}

	public View inflate(LayoutInflater inflater, int layoutResId, ViewGroup root) {
		return inflater.inflate(layoutResId, root, false);
	}

	public boolean isViewDestroyed() {
		return mContentView == null;
	}

	/** Whether the fragment was created again from a saved state, e.g. after a rotation. */
	public boolean isRecreatedAfterConfigChange() {
		return mIsRecreatedAfterConfigChange;
	}

	public Context getApplicationContext() {
		return getActivity().getApplicationContext();
	}

	public Language getLanguage() {
		return DataController.getInstance().getLanguage();
	}

	@ColorInt
	public int getPrimaryColor() {
		return getFragmentActivity().getPrimaryColor();
	}

	public int getActivityHeaderViewsHeight() {
		return getFragmentActivity().getHeaderViewsHeight();
	}

	public IDialogManager getDialogManager() {
		return getFragmentActivity().getDialogManager();
	}

	public NetworkManagerInterface getNetworkManager() {
		return NetworkManager.getInstance();
	}

	public PhotoManager getPhotoManager() {
		return PhotoManager.getInstance();
	}

	public void showWaitingDialog() {
		getFragmentActivity().showWaitingDialog();
	}

	public void dismissWaitingDialog() {
		getFragmentActivity().dismissWaitingDialog();
	}

	protected boolean isDialogWaitCancelable() {
		return false;
	}

	public void setTitle(CharSequence title) {
		getActivity().setTitle(title);
	}

	public void finish() {
		getActivity().finish();
	}

	/** Runs the runnable on the main thread: at once when called there, else posted. */
	public void runOnUiThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			sMainHandler.post(runnable);
		}
	}

	public void showSoftTouchKeyboard(View view) {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		view.requestFocus();
		manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/** Hides the keyboard shown for the view, or for the screen when the view is null. */
	public void hideSoftTouchKeyboard(View view) {
		InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View target = view != null ? view : getActivity().getWindow().getDecorView();
		manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
	}

	public void showGenericErrorToast() {
		Toast.makeText(getActivity(), R.string.common_error, Toast.LENGTH_SHORT).show();
	}

	/** Shows the tutorial next to the anchor if its display limits allow, and counts the showing. */
	public void showTutorialOverlay(Tutorial tutorial, View anchor, Runnable onDismissed) {
		if (getActivity() == null || !tutorial.shouldDisplay(getActivity())) {
			return;
		}
		mTutorialOverlays.add(new TutorialOverlay(getActivity(), tutorial, anchor, onDismissed));
		tutorial.onDisplayed(getActivity());
	}

	public void removeTutorialOverlays(boolean animate) {
		for (TutorialOverlay overlay : mTutorialOverlays) {
			overlay.dismiss(animate);
		}
		mTutorialOverlays.clear();
	}

	/** Tells the user that the content is locked in the guide's preview. */
	public void showPreviewRestrictionInfoDialog(Guide guide, boolean offerUpgrade, boolean finishOnDismiss) {
		getDialogManager().showInfo(getString(R.string.preview_restriction_title),
			getString(R.string.preview_restriction_message));
	}

	public void showPreviewRestrictionInfoDialog(Guide guide, boolean offerUpgrade, boolean finishOnDismiss,
			boolean isInterstitial, int displayCount) {
		showPreviewRestrictionInfoDialog(guide, offerUpgrade, finishOnDismiss);
	}
}
