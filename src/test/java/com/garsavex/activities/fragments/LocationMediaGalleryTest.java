package com.garsavex.activities.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.garsavex.AppDriver;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.stubs.server.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * A place's photos, opened from its detail: offline first, then downloaded from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMediaGalleryTest {

	private static final String OFFLINE = "You are offline. The photos show once you are connected.";

	@Test
	public void aPlacesPhotosShowOnceOnlineWithTheirCountThumbnailsAndAuthor() throws Exception {
		FileServer server = FileServer.start(new File("stubs/server-files"), 0);
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl(server.getUrl());
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Sights").tap("São Jorge Castle");
			NetworkInfo online = setNetwork(app, null);
			app.tap("Photos");
			assertEquals("São Jorge Castle 1/2", app.current().getTitle().toString());
			assertTrue(app.texts().toString(), app.texts().contains(OFFLINE));
			SubsamplingScaleImageView image = (SubsamplingScaleImageView) app.current().findViewById(R.id.scc_gallery__content);
			assertEquals(View.GONE, image.getVisibility());

			setNetwork(app, online);
			ViewGroup thumbnails = (ViewGroup) app.current().findViewById(R.id.ssc_gallery__drawer_thumbnails);
			for (int i = 0; i < 20 && thumbnails.getChildCount() < 2; i++) {
				app.settle();
			}
			assertEquals(2, thumbnails.getChildCount());
			assertFalse(app.texts().contains(OFFLINE));
			assertEquals(View.VISIBLE, image.getVisibility());
			assertTrue(image.hasImage());

			thumbnails.getChildAt(1).performClick();
			assertEquals("São Jorge Castle 2/2", app.current().getTitle().toString());
			assertTrue(app.tap("Info").texts().contains("Ana Silva"));
		} finally {
			server.stop();
		}
	}

	/** Sets the device's network (null: none) and tells the app; gives the one it had. */
	private static NetworkInfo setNetwork(AppDriver app, NetworkInfo network) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(network);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.settle();
		return before;
	}
}
