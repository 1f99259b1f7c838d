/*
 * Opens the demo guide's photo album against the stub server. Its three images load behind the
 * full-screen lock overlay, and the buy flow reports that the store is unavailable and leaves the
 * lock in place. A purchase added directly to BillingStore.sPurchases lifts the lock once the
 * album is reopened. The static purchase set is cleared in finally together with the server stop.
 * A second test drops the GuideLocation view to make the album gallery show its error.
 */
package com.garsavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GalleryActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.stubs.server.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The album chapter's gallery on the restricted demo guide: its images come from the server under
 * the purchase lock until the guide is bought (which only test code can record); an album whose
 * images cannot be read shows the error.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPurchaseLockTest {

	@Test
	public void theAlbumShowsItsImagesLockedUntilTheGuideIsBought() throws Exception {
		FileServer server = FileServer.start(new File("stubs/server-files"), 0);
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl(server.getUrl());
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Photo album");
			ViewGroup thumbnails = (ViewGroup) app.current().findViewById(R.id.ssc_gallery__drawer_thumbnails);
			// Settles up to 20 times until all three thumbnails have been added.
			for (int i = 0; i < 20 && thumbnails.getChildCount() < 3; i++) {
				app.settle();
			}
			assertEquals("Photo album", app.current().getTitle().toString());
			assertEquals(3, thumbnails.getChildCount());
			assertTrue(((SubsamplingScaleImageView) app.current().findViewById(R.id.scc_gallery__content)).hasImage());
			View lock = app.current().findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
			assertEquals(View.VISIBLE, lock.getVisibility());

			app.tap("Upgrade").tap("Buy");
			assertTrue(app.current() instanceof PurchaseActivity);
			assertTrue(app.texts().toString(), app.texts().contains("The purchase did not go through: the store is not available."));
			app.tap("OK").back();
			// The same overlay view, still held from the first opening, stays visible after the
			// failed purchase.
			assertEquals(View.VISIBLE, lock.getVisibility());

			// The key is the guide id, a slash, then the signed-in user's id.
			BillingStore.sPurchases.add(MainActivity.DEMO_GUIDE_ID + "/" + UserAccountManager.getInstance().getSignedInUserId());
			// Leaving and reopening the album lets a new gallery read the purchase, so the overlay
			// is looked up again rather than reused.
			app.back().tap("Photo album");
			assertEquals(View.GONE, app.current().findViewById(R.id.PreviewRestrictionOverlay_FullScreen).getVisibility());
		} finally {
			// sPurchases is static, so it is cleared here to keep the purchase from reaching other
			// tests.
			BillingStore.sPurchases.clear();
			server.stop();
		}
	}

	@Test
	public void anAlbumWhoseImagesCannotBeReadShowsTheError() throws Exception {
		AppDriver app = MainActivityTest.launchUntilTitle("Lisbon");
		// The album chapter is built before the view is dropped, because building it reads
		// GuideLocation.
		ServerSideChapter album = new ServerSideChapter(DBHelperFactory.getHelper().getGuideLocationDao()
				.getGuideLocationWithId(DataController.getInstance().getCurrentGuide(), 1000000112));
		// With the GuideLocation view gone, reading the album's images fails.
		DBHelperFactory.getHelper().getWritableDatabase().execSQL("DROP VIEW GuideLocation");
		app.current().startActivity(GalleryActivity.newAlbumIntent(app.current(), album));
		assertTrue(app.settle().texts().contains(app.current().getString(R.string.common_error)));
	}
}
