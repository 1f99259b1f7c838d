/*
 * Shows the pictures of a parent chapter's child chapters one at a time in a zoomable image view,
 * with a sliding drawer of thumbnails when there is more than one child. onCreateView reads the
 * parent and selected chapters from the arguments and starts an ImageFetcherThread. That thread
 * fetches each child's media file in the background and hands each file to onImageReady on the UI
 * thread. onImageReady decodes a small thumbnail, adds it to the drawer, and loads the full image
 * when the child matches mCurrentChapter. A preview-restriction overlay is decided in onResume and
 * again on GuideRestrictedEvent, which arrives only while the fragment is registered between
 * onResume and onPause.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server side chapter gallery allows to page through all pictures belonging to a chapter, for example an album
 */
public class ServerSideChapterGalleryFragment extends AbstractFragment
		implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {
	/**
	 * Thumbnails are decoded at 1/8 of each dimension, so a 4000x3000 photo becomes a 500x375
	 * bitmap.
	 */
	private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 8;
	/**
	 * The selected child chapter is read from the arguments under this key and written back to
	 * both the arguments and the activity intent.
	 */
	public static final String INTENT_KEY_SELECTEDCHAPTER = "SSC_Gallery__SelectedChapter";
	/**
	 * The parent chapter whose children make up the gallery; onCreateView reads it from the
	 * arguments and calls it unchecked, so it must be present.
	 */
	public static final String INTENT_KEY_PARENTCHAPTER = "SSC_Gallery__ParentChapter";
	/**
	 * The drawer is shown only when this list holds more than one chapter, and the default fetcher
	 * iterates over it.
	 */
	private List<? extends ServerSideChapter> mChildChapters;
	/**
	 * Stays null when there is a single child, which makes onImageReady skip building thumbnails.
	 */
	private ViewGroup mThumbsContainer;
	/**
	 * Compared with fetched children and thumbnail tags by location id rather than by object
	 * identity.
	 */
	private ServerSideChapter mCurrentChapter;
	/**
	 * Replaced in onCreateView when missing or finished, and interrupted in onDestroyView.
	 */
	private ImageFetcherThread mImageFetcherThread;
	private TextView mHandleText;
	private int mSelectedThumb;
	private int mRegularThumb;
	private SubsamplingScaleImageView mImageView;
	private View mPreviewRestrictionContainer;
	private View mPreviewRestrictionUpgradeButton;
	private Guide mCurrentGuide;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentGuide = DataController.getInstance().getCurrentGuide();

		mSelectedThumb = getResources().getColor(R.color.color_accent);

		//transparent version
		mRegularThumb = getResources().getColor(android.R.color.transparent);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.ssc_gallery_layout;
	}

	/**
	 * Returns null when the children can't be loaded, after queueing an error dialog; onResume
	 * relies on getView() being null in that case.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		findViewById(R.id.ssc_gallery_picture_info_button).setVisibility(View.INVISIBLE);
		Bundle extras = getArguments();
		ServerSideChapter parentChapter = (ServerSideChapter) extras.getSerializable(INTENT_KEY_PARENTCHAPTER);
		try {
			mChildChapters = parentChapter.getChildChapters();
			setTitle(parentChapter.getTitle());
			// A chapter kept from an earlier tap survives view re-creation and wins over the
			// arguments; the first child is only the last fallback.
			if (mCurrentChapter == null) {
				mCurrentChapter = (ServerSideChapter) extras.getSerializable(INTENT_KEY_SELECTEDCHAPTER);
			}
			if (mCurrentChapter == null) {
				mCurrentChapter = mChildChapters.get(0);
			}
			// Writing the choice into both the intent and the arguments means a later read of
			// either key yields the chapter now shown.
			getActivity().getIntent().putExtra(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
			extras.putSerializable(INTENT_KEY_SELECTEDCHAPTER, mCurrentChapter);
		} catch (SQLException e) {
			TwLog.e(getClass(), "Error loading child chapters!", e);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getDialogManager().showError(getString(R.string.common_error));
				}
			});
			return null;
		}

		mImageView = (SubsamplingScaleImageView) findViewById(R.id.scc_gallery__content);

		SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.ssc_gallery_drawer);
		if (mChildChapters.size() > 1) {
			drawer.setVisibility(View.VISIBLE);
			mThumbsContainer = (ViewGroup) drawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
		} else {
			drawer.setVisibility(View.INVISIBLE);
		}

		// Looked up even when the drawer is invisible, so the open and close listeners always have
		// a label to change.
		mHandleText = (TextView) drawer.findViewById(R.id.ssc_gallery__drawer_handle_label);

		//preview restrictions
		mPreviewRestrictionContainer = mContentView.findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
		mPreviewRestrictionUpgradeButton = mPreviewRestrictionContainer.findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);

		ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton, getResources().getColor(R.color.color_accent));

		//block touch events
		mPreviewRestrictionContainer.setOnTouchListener(ViewHelper.newBlockingTouchListener());
		// Clicks on the button are routed to onClick, which opens the purchase screen.
		mPreviewRestrictionUpgradeButton.setOnClickListener(this);

		//add image loader; an ended thread may not report its interrupt, so it is replaced too
		if (mImageFetcherThread == null || mImageFetcherThread.isInterrupted() || !mImageFetcherThread.isAlive()) {
			mImageFetcherThread = new ImageFetcherThread();
			mImageFetcherThread.start();
		}
		return mContentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without its chapters onCreateView gave no view, so there is nothing to show or lock.
		if (getView() == null) {
			return;
		}

		boolean showPreviewOverlay;
		try {
			// The overlay is shown only when the chapter's view id equals 1000000112, the guide is
			// restricted, and the signed-in user has not bought it. Missing restriction data
			// instead logs, reports and restarts the main activity, and EventBus registration is
			// skipped.
			showPreviewOverlay = mCurrentChapter.getCurrentViewId() == 1000000112
					&& PreviewRestrictionManager.getInstance().isGuideRestricted()
					&& !GuideManager.getInstance().getCurrentGuideList().isPurchased(mCurrentGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());

		} catch (MissingPreviewRestrictionInformationException e) {
			TwLog.e(getClass(), "Failed to load preview restrictions!", e);
			CrashLogger.getInstance().logException(e);
			MainActivity.restartMainActivity(getActivity());
			return;
		}
		showPreviewRestrictionOverlay(showPreviewOverlay);

		// Registering after the overlay decision keeps events from arriving before the overlay
		// state is set; onPause undoes it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	private void showPreviewRestrictionOverlay(boolean showPreviewOverlay) {
		mPreviewRestrictionContainer.setVisibility(showPreviewOverlay ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroyView() {
		EventBus.getDefault().unregister(this);
		if (mImageFetcherThread != null) {
			// The fetch loop notices the interrupt only after its current fetchMedia call returns.
			mImageFetcherThread.interrupt();
		}

		// Cancels any Glide request bound to the image view before the reference is dropped.
		Glide.clear(mImageView);
		mThumbsContainer = null;

		mImageView = null;
		mHandleText = null;
		mPreviewRestrictionContainer = null;
		mPreviewRestrictionUpgradeButton = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		//log to analytics
		AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
	}

	/**
	 * Thumbnails carry their ServerSideChapter as a tag, and a tap makes that chapter current. The
	 * upgrade button opens PurchaseActivity with the current guide. Any other view falls through
	 * to the base class.
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		if (tag != null && tag instanceof ServerSideChapter) {
			mCurrentChapter = (ServerSideChapter) tag;
			loadCurrentImage(null);
			updateSelectedThumb();
		} else if (v.getId() == R.id.PreviewRestrictionOverlay_FullScreen_Upgrade) {
			//open shop
			if (mCurrentGuide != null) {
				Intent intent = new Intent(getApplicationContext(), PurchaseActivity.class);
				intent.putExtra(PurchaseActivity.KEY_PURCHASABLE_ITEM, mCurrentGuide);
				startActivity(intent);
			}
		} else {
			super.onClick(v);
		}
	}

	/**
	 * With a null path, the file comes from the current chapter's location id minus 1600000000;
	 * for example, 1600000042 gives media id 42. The image starts transparent with the progress
	 * indicator showing. After 1000 ms it fades in over 400 ms, whether or not decoding has
	 * finished.
	 */
	private void loadCurrentImage(File path) {
		if (isViewDestroyed()) {
			return;
		}
		if (path == null) {
			int mediaId = mCurrentChapter.getLocationId() - 1600000000;
			path = StorageHelper.getMediaPath(getApplicationContext(), mediaId, null);
		}
		findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.VISIBLE);
		mImageView.setAlpha(0f);
		mImageView.setImage(ImageSource.uri(path.getAbsolutePath()));

		//fade the image in after a fixed delay
		mImageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!isViewDestroyed()) {
					mImageView.animate().alpha(1f).setDuration(400).start();

					//only hide when image is really visible
					findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
				}
			}
		}, 1_000);
	}

	/**
	 * Runs on the UI thread for each fetched file. A file that doesn't decode is deleted and
	 * fetched once more by a one-off fetcher whose callback passes false, so a second failure just
	 * returns.
	 */
	private void onImageReady(ServerSideChapter child, File path, boolean fetchAgainOnError) {

		//get a thumb before doing anything else
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565; // Decrease quality
		opts.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
		Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), opts);
		// A null bitmap or zero height is treated as a corrupt file.
		if (bitmap == null || bitmap.getHeight() <= 0) {
			if (fetchAgainOnError) {
				//file might be corrupt, remove file
				path.delete();
				//fetch again, but don't try it once again on error, so we don't end up in an endless loop
				new ImageFetcherThread() {
					@Override
					protected Iterable<? extends ServerSideChapter> getIterable() {
						List<ServerSideChapter> ret = new ArrayList<>(1);
						ret.add(child);
						return ret;
					}

					@Override
					protected int getMediaId(ServerSideChapter mediaObject) {
						return mediaObject.getLocationId() - 1600000000;
					}

					@Override
					protected void onImageFetched(final ServerSideChapter mediaObject, int mediaId, final File path) {
						ServerSideChapterGalleryFragment.this.onImageReady(mediaObject, path, false);
					}
				}.start();
			}
			return;
		}

		// Matching by location id loads the full image only for the chapter currently chosen, even
		// though every child passes through here.
		boolean isCurrentChapter = false;
		if (child.getLocationId() == mCurrentChapter.getLocationId()) {
			//this is the current chapter, update image
			loadCurrentImage(path);
			isCurrentChapter = true;
		}
		// Thumbnails are appended in the order their fetches finish, so a refetched child may land
		// after later children.
		if (mThumbsContainer != null) {
			ViewGroup thumbContainer = (ViewGroup) inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
			ImageView thumb = (ImageView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);

			thumb.setImageBitmap(bitmap);
			mThumbsContainer.addView(thumbContainer);
			thumbContainer.setClickable(true);
			thumbContainer.setOnClickListener(this);
			thumbContainer.setTag(child);
			TextView tag = (TextView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag);
			tag.setText(child.getTitle());
			// Only the matching thumbnail gets the accent frame here; the others keep the layout's
			// default frame until updateSelectedThumb runs.
			if (isCurrentChapter) {
				thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame).setBackgroundColor(mSelectedThumb);
			}
			mThumbsContainer.invalidate();
		}
	}

	/**
	 * Walks the drawer's children and skips any without a ServerSideChapter tag. It sets the
	 * accent colour on the frame whose chapter matches the current one by location id, and
	 * transparent on the rest.
	 */
	private void updateSelectedThumb() {
		View child;
		final int count = mThumbsContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			child = mThumbsContainer.getChildAt(i);
			if (child == null) {
				continue;
			}
			Object tag = child.getTag();
			if (tag == null || !(tag instanceof ServerSideChapter)) {
				continue;
			}
			View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
			if (((ServerSideChapter) tag).getLocationId() == mCurrentChapter.getLocationId()) {
				frame.setBackgroundColor(mSelectedThumb);
				continue;
			}
			frame.setBackgroundColor(mRegularThumb);
		}
	}

	/**
	 * Back always closes this screen and reports the press as consumed.
	 */
	@Override
	public boolean onBackPressed() {
		finish();
		return true;
	}

	@Override
	public void onDrawerClosed() {
		mHandleText.setText(getString(R.string.common_more));
	}

	@Override
	public void onDrawerOpened() {
		mHandleText.setText(getString(R.string.common_less));
	}

	/**
	 * EventBus delivers this on the main thread because of the onEventMainThread method name. The
	 * overlay and info dialog appear only when the event's guide and trip ids match the current
	 * guide and the shown chapter has view id 1000000112.
	 */
	public void onEventMainThread(GuideRestrictedEvent event) {
		if (mCurrentChapter.getCurrentViewId() == 1000000112 && mCurrentGuide != null
				&& mCurrentGuide.getLocationId() == event.getGuideId() && mCurrentGuide.getTripId() == event.getTripId()) {
			//we're currently showing the protected chapter, show restriction immediately
			showPreviewRestrictionOverlay(true);
			showPreviewRestrictionInfoDialog(mCurrentGuide, true, false);
		}
	}

	/**
	 * thread that loads missing images in background
	 */
	private class ImageFetcherThread extends Thread {
		/**
		 * These three hooks let the one-off refetch in onImageReady swap in a single-item list,
		 * the same media-id mapping and a callback that disables further retries.
		 */
		protected Iterable<? extends ServerSideChapter> getIterable() {
			return mChildChapters;
		}

		protected int getMediaId(ServerSideChapter mediaObject) {
			return mediaObject.getLocationId() - 1600000000;
		}

		protected void onImageFetched(final ServerSideChapter mediaObject, int mediaId, final File path) {
			ServerSideChapterGalleryFragment.this.onImageReady(mediaObject, path, true);
		}

		@Override
		public void run() {
			// fetchMedia blocks on this thread; each result is posted to the UI thread only when a
			// file came back. Interrupts are checked both before and after posting, and an
			// exception for one item is logged without stopping the remaining items.
			for (final ServerSideChapter item : getIterable()) {
				final int mediaId = getMediaId(item);
				try {
					final File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaId, null);
					if (isInterrupted()) {
						break;
					}
					if (path != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onImageFetched(item, mediaId, path);
							}
						});
					}
					if (isInterrupted()) {
						break;
					}
				} catch (Exception e) {
					TwLog.e(getClass(), "cannot fetch images", e);
				}
			}
		}
	}
}
