/*
 * Shows the media of one location as a zoomable main image with a sliding drawer of thumbnails,
 * fetched in the background only while the network is connected. onCreateView reads the location
 * from the arguments, loads its media list, and builds the title and drawer. onStart registers for
 * network status and applies the current status at once. A connected status starts an
 * ImageFetcherThread that fetches each item off the UI thread and posts it to onImageReady, which
 * adds a thumbnail and loads the main image when the item is the current one. Thumbnail clicks
 * change the current item, and onStop halts the fetcher between items.
 */
package com.garsavex.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationMediaGalleryFragment extends AbstractFragment implements SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, NetworkStatusListener {
    public static final String INTENT_KEY_PARENT_CHAPTER = "LocationMediaGallery__ParentChapter";
    public static final String INTENT_KEY_LOCATION = "LocationMediaGallery__Location";
    /**
     * Tag set on the info button so onClick can tell it apart from thumbnails, which carry a
     * LocationMedia tag.
     */
    public static final String BTN_PICTURE_INFO = "LocationMediaGallery__PictureInfo";
    /**
     * Thumbnails decode at a quarter of the width and height: a 1200x800 file becomes 300x200, a
     * sixteenth of the pixels.
     */
    private static final int BITMAP_PREVIEW_SAMPLE_SIZE = 4;
    private SlidingDrawer mDrawer;
    private List<? extends LocationMedia> mLocationMedia = null;
    private ServerSideChapter mLocation = null;
    private LocationMedia mCurrentLocationMedia = null;
    private ViewGroup mThumbsContainer = null;
    private SubsamplingScaleImageView mImageView = null;
    private TextView mHandleText = null;
    private ProgressBar mProgressIndicator;
    private View mInfoButton;
    private TextView mOfflineText;
    /**
     * Frame colours for the selected and other thumbnails, set in onCreate from a resource flag.
     */
    private int mSelectedThumb = 0;
    private int mRegularThumb = 0;
    /**
     * Zero-based position of the current item in mLocationMedia; the title shows it plus one.
     */
    private int mCurrentMediaIndex = 0;
    /**
     * Created but not started here; handleNetworkStatus starts it once connected and replaces it
     * after it has been halted.
     */
    private ImageFetcherThread<LocationMedia> mImageFetcherThread = newImageFetcherThread();

    /**
     * A thread that walks all media of the location in list order and hands each fetched file to
     * onImageReady, which may refetch a file that does not decode.
     */
    private ImageFetcherThread<LocationMedia> newImageFetcherThread() {
        return new ImageFetcherThread<LocationMedia>() {

            @Override
            protected Iterable<? extends LocationMedia> getIterable() {
                // Read when run begins, so the thread walks whatever list retrieveLocationMedia
                // stored last.
                return mLocationMedia;
            }

            @Override
            protected String getMediaUrl(LocationMedia mediaObject) {
                return mediaObject.getMediaUrl();
            }

            @Override
            protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
                // True allows one refetch if the file does not decode.
                onImageReady(mediaObject, path, true);
            }
        };
    }

    //region Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the flag is set the colours swap: the selected frame is transparent and the others
        // get the accent colour.
        if (getResources().getBoolean(R.bool.poi_gallery_change_colors)) {
            mSelectedThumb = getResources().getColor(android.R.color.transparent);
            mRegularThumb = getResources().getColor(R.color.color_accent);
        }
        else {
            mSelectedThumb = getResources().getColor(R.color.color_accent);
            mRegularThumb = getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.ssc_gallery_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The caller must put the location under INTENT_KEY_LOCATION; everything else in this
        // fragment reads from it.
        mLocation = (ServerSideChapter) getArguments().getSerializable(INTENT_KEY_LOCATION);

        findViewById(R.id.PreviewRestrictionOverlay_FullScreen).setVisibility(View.GONE);
        mImageView = (SubsamplingScaleImageView)findViewById(R.id.scc_gallery__content);

        mProgressIndicator = (ProgressBar)findViewById(R.id.ssc_gallery_progress_indicator);
        mOfflineText = (TextView) findViewById(R.id.scc_gallery__offline);

        // On a database error no view is returned, and handleNetworkStatus later returns early
        // because getView is null.
        if (!retrieveLocationMedia()) {
            return null;
        }
        else {
            updateTitleBar();
            setupDrawer();
            // Must follow setupDrawer, which assigns mDrawer.
            mHandleText = (TextView) mDrawer.findViewById(R.id.ssc_gallery__drawer_handle_label);
        }
        return mContentView;
    }

    private void updateTitleBar() {
        ActionBar appBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // For item index 1 of 5 in a location titled "Castle" this gives "Castle 2/5".
        setTitle(String.format("%s %d/%d", mLocation.getTitle(), mCurrentMediaIndex +1, mLocationMedia.size()));
        appBar.setSubtitle(mLocation.getCategorySubName());
    }

    @Override
    public void onDestroyView() {
        // The view references are nulled after this; callbacks posted earlier check
        // isViewDestroyed before touching them.
        Glide.clear(mImageView);
        mThumbsContainer = null;
        mImageView = null;
        mHandleText = null;
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        getNetworkManager().addStatusListener(this);
        // Applies the status now, since onStatusChanged only reacts to later changes.
        handleNetworkStatus(getNetworkManager().getStatus());
        AnalyticsManager.getInstance().onViewChange(getActivity(), getActivity().getClass().getName(), null, null);
    }

    @Override
    public void onStop() {
        // halt only clears a flag: the thread finishes its current fetch, posts nothing more and
        // exits.
        if (mImageFetcherThread.isAlive() && mImageFetcherThread.running) {
            mImageFetcherThread.halt();
        }
        getNetworkManager().removeStatusListener(this);
        super.onStop();
    }

    //endregion
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag != null && tag instanceof LocationMedia) {
            mCurrentLocationMedia = (LocationMedia)tag;
            // A null path makes loadCurrentImage derive the cached file path from the item's URL.
            loadCurrentImage(null);
            // Runs before updateTitleBar because it recomputes mCurrentMediaIndex, which the title
            // reads.
            updateSelectedThumb();
            updateTitleBar();
        }
        else if (tag instanceof String) {
            if (((String)tag).equals(BTN_PICTURE_INFO)) {
                getDialogManager().showInfo(getString(R.string.common_copyright), mCurrentLocationMedia.getMediaAuthor());
            }
        }
        else {
            super.onClick(v);
        }
    }

    /**
     * Shows the progress indicator, sets the image fully transparent, then after one second fades
     * it in over 400 ms and hides the indicator. With a null path the file location is derived
     * from the current item's URL in the F600 format; if that fails nothing changes.
     */
    private void loadCurrentImage(File path) {
        if (path == null) {
            String mediaUrl = mCurrentLocationMedia.getMediaUrl();
            try {
                path = StorageHelper.preparePhotoPath(getApplicationContext(), mediaUrl, ImageFormat.F600);
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                TwLog.e(getClass(), "Could not determine media URL!", e);
                return;
            }
        }
        Glide.clear(mImageView);
        findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.VISIBLE);
        mImageView.setAlpha(0.f);
        mImageView.setImage(ImageSource.uri(path.getAbsolutePath()));
        mImageView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task may run after onDestroyView has nulled mImageView.
                if (!isViewDestroyed()) {
                    mImageView.animate().alpha(1.f).setDuration(400).start();
                    findViewById(R.id.ssc_gallery_progress_indicator).setVisibility(View.GONE);
                }
            }
        }, 1000);
    }

    /**
     * Runs on the UI thread. A file that decodes becomes a thumbnail, and the main image too if it
     * is the current item. A file that does not decode is deleted and fetched once more with
     * fetchAgainOnError false, so a second failure stops there. A file that arrives after the view
     * is destroyed, as a refetch's may, is dropped.
     */
    private void onImageReady(final LocationMedia child, File path, final boolean fetchAgainOnError) {
        if (isViewDestroyed()) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // RGB_565 stores two bytes per pixel, so a 300x200 thumbnail needs about 120 KB.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = BITMAP_PREVIEW_SAMPLE_SIZE;
        Bitmap bitmap = BitmapFactory.decodeFile(path.getAbsolutePath(), options);
        // decodeFile returns null for a missing or unreadable file, which takes the refetch
        // branch.
        if (bitmap != null && bitmap.getHeight() > 0) {
            boolean isCurrent = false;
            // Items are matched by URL, not by object identity.
            if (child.getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
                loadCurrentImage(path);
                isCurrent = true;
            }
            // mThumbsContainer is null with a single item. In that case only the main image can
            // change.
            if (mThumbsContainer != null) {
                ViewGroup thumbContainer = (ViewGroup) inflate(getLayoutInflater(), R.layout.ssc_gallery_thumbnail, null);
                ImageView thumb = (ImageView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__img);
                thumb.setImageBitmap(bitmap);
                mThumbsContainer.addView(thumbContainer);
                thumbContainer.setClickable(true);
                thumbContainer.setOnClickListener(this);
                // The tag lets onClick and updateSelectedThumb map a thumbnail back to its item;
                // thumbnails appear in arrival order.
                thumbContainer.setTag(child);
                ((TextView) thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__tag)).setText("");
                if (isCurrent) {
                    // Other thumbnails keep the layout's frame background until
                    // updateSelectedThumb runs after a click.
                    thumbContainer.findViewById(R.id.ssc_gallery_thumbnail__frame).setBackgroundColor(mSelectedThumb);
                }
                mThumbsContainer.invalidate();
            }
        }
        else if (fetchAgainOnError) {
            // delete the file and fetch it again.
            //noinspection ResultOfMethodCallIgnored
            path.delete();
            // A one-item fetcher for just this child, whose result comes back with
            // fetchAgainOnError false.
            new ImageFetcherThread<LocationMedia>() {
                @Override
                protected Iterable<? extends LocationMedia> getIterable() {
                    List<LocationMedia> ret = new ArrayList<>(1);
                    ret.add(child);
                    return ret;
                }

                @Override
                protected String getMediaUrl(LocationMedia mediaObject) {
                    return mediaObject.getMediaUrl();
                }

                @Override
                protected void onImageFetched(LocationMedia mediaObject, String mediaUrl, File path) {
                    onImageReady(mediaObject, path, false);
                }
            }.start();
        }
    }

    /**
     * Only called from a thumbnail click, and thumbnails exist only when mThumbsContainer was set,
     * so the container is not null here. Children without a LocationMedia tag are skipped.
     */
    private void updateSelectedThumb() {
        int count = mThumbsContainer.getChildCount();
        for (int index = 0; index < count; index++) {
            View child = mThumbsContainer.getChildAt(index);
            if (child == null) { continue; }
            Object tag = child.getTag();
            if (tag == null || !(tag instanceof LocationMedia)) { continue; }
            View frame = child.findViewById(R.id.ssc_gallery_thumbnail__frame);
            if (((LocationMedia)tag).getMediaUrl().equals(mCurrentLocationMedia.getMediaUrl())) {
                // The index is the item's position in the list, which the title counter shows;
                // thumbnails may arrive out of that order.
                mCurrentMediaIndex = mLocationMedia.indexOf(tag);
                frame.setBackgroundColor(mSelectedThumb);
            }
            else {
                frame.setBackgroundColor(mRegularThumb);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes the screen and reports the press as handled.
        finish();
        return true;
    }

    @Override
    public void onDrawerClosed() {
        // The drawer listeners are registered only with more than one item, and only then do these
        // label changes run.
        mHandleText.setText(getString(R.string.common_more));
    }

    @Override
    public void onDrawerOpened() {
        mHandleText.setText(getString(R.string.common_less));
    }

    @Override
    public void onStatusChanged(NetworkManagerInterface.Status newStatus) {
        // Statuses other than CONNECTED are ignored here; the offline layout is applied only from
        // onStart.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED) {
            handleNetworkStatus(newStatus);
        }
    }

    private void handleNetworkStatus(NetworkManagerInterface.Status status) {
        // Without media onCreateView gave no view, so there is nothing to show or hide.
        if (getView() == null) {
            return;
        }
        if (status == NetworkManagerInterface.Status.CONNECTED) {
            // Retries loading the media and the drawer if they were missing when the view was
            // built.
            if (mLocationMedia == null) {
                retrieveLocationMedia();
            }
            if (mDrawer == null) {
                setupDrawer();
            }
            mImageView.setVisibility(View.VISIBLE);
            if (mThumbsContainer != null) {
                mThumbsContainer.setVisibility(View.VISIBLE);
            }
            mHandleText.setVisibility(View.VISIBLE);
            mInfoButton.setVisibility(View.VISIBLE);
            mOfflineText.setVisibility(View.GONE);
            // A thread never started is in state NEW and starts as is. One that ran its list to
            // the end keeps running true, so it is neither restarted nor replaced.
            if (!mImageFetcherThread.isAlive() && !mImageFetcherThread.running) {
                // A halted thread cannot start again: a new one fetches all items, thumbnails anew.
                if (mImageFetcherThread.getState() == Thread.State.TERMINATED) {
                    mImageFetcherThread = newImageFetcherThread();
                    if (mThumbsContainer != null) {
                        mThumbsContainer.removeAllViews();
                    }
                }
                // Only a fetch loads the current image, which hides the indicator again.
                mProgressIndicator.setVisibility(View.VISIBLE);
                mImageFetcherThread.start();
            }
            mContentView.invalidate();
        }
        else {
            // Offline: all gallery content is hidden and only the offline text is shown.
            mImageView.setVisibility(View.GONE);
            if (mThumbsContainer != null) {
                mThumbsContainer.setVisibility(View.GONE);
            }
            mHandleText.setVisibility(View.GONE);
            mProgressIndicator.setVisibility(View.GONE);
            mInfoButton.setVisibility(View.GONE);
            mOfflineText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the grouped media of the location and defaults the current item to the first one,
     * keeping any earlier choice on later calls. On an SQLException it logs, posts an error dialog
     * to the UI thread and returns false.
     */
    private boolean retrieveLocationMedia() {
        try {
            mLocationMedia = mLocation.getLocationImagesGrouped();
            if (mCurrentLocationMedia == null) {
                mCurrentLocationMedia = mLocationMedia.get(0);
            }
        } catch (SQLException e) {
            TwLog.e(getClass(), "cannot get location media", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getDialogManager().showError(getString(R.string.common_error));
                }
            });
            return false;
        }
        return true;
    }

    private void setupDrawer() {
        // The info button shows the current item's author in a dialog through onClick.
        mInfoButton = findViewById(R.id.ssc_gallery_picture_info_button);
        mInfoButton.setVisibility(View.VISIBLE);
        mInfoButton.setTag(BTN_PICTURE_INFO);
        mInfoButton.setOnClickListener(this);
        mDrawer = (SlidingDrawer)findViewById(R.id.ssc_gallery_drawer);
        // With a single item the drawer is hidden and mThumbsContainer stays null, so no
        // thumbnails are built.
        if (mLocationMedia.size() > 1) {
            mDrawer.setVisibility(View.VISIBLE);
            mThumbsContainer = (ViewGroup) mDrawer.findViewById(R.id.ssc_gallery__drawer_thumbnails);
            mDrawer.setOnDrawerOpenListener(this);
            mDrawer.setOnDrawerCloseListener(this);
        } else {
            mDrawer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches each item from getIterable in order on its own thread and hands each file to
     * onImageFetched on the UI thread. A failed item is logged and the loop moves on to the next.
     */
    private abstract class ImageFetcherThread<T> extends Thread {
        /**
         * Set true when run begins and cleared only by halt; volatile so the UI thread's halt is
         * seen by the fetch loop.
         */
        private volatile boolean running = false;

        public void halt() {
            running = false;
        }

        @Override
        public void run() {
            running = true;
            for (final T item : getIterable()) {
                final String mediaUrl = getMediaUrl(item);
                try {
                    // Blocking fetch on this background thread.
                    File path = getPhotoManager().fetchMedia(getApplicationContext(), mediaUrl, ImageFormat.F600);
                    // After a halt, or when no file came back, nothing is posted to the UI.
                    if (running && path != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onImageFetched(item, mediaUrl, path);
                            }
                        });
                    }
                    // The halt takes effect only between items, once the fetch in progress
                    // returns.
                    if (!running) {
                        break;
                    }
                }
                catch (Exception e) {
                    TwLog.e(getClass(), "cannot fetch images", e);
                }
            }
        }

        protected abstract Iterable< ? extends T> getIterable();

        protected abstract String getMediaUrl(T mediaObject);

        protected abstract void onImageFetched(T mediaObject, String mediaUrl, File path);
    }
}
