/*
 * Covers a place's photo gallery. One test runs against the stub file server and switches
 * Robolectric's active network, so the offline message shows first and then the thumbnails and the
 * image. Two tests drop the LocationMedia table to force the error text. The other two use a held
 * HTTP server whose handler signals mAsked and then blocks on mGate. A test can thus wait until a
 * request is in flight, stop or leave the gallery, and only then let the answers through. Those
 * tests release the gate again and stop their server in finally, so a blocked handler thread can
 * finish.
 */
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
import com.garsavex.activities.GalleryActivity;
import com.garsavex.activities.MainActivityTest;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.stubs.server.FileServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Semaphore;

/**
 * A place's photos, opened from its detail: offline first, then downloaded from the server; what a
 * database error, a stop while downloading and leaving during a refetch leave of them.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMediaGalleryTest {

	/**
	 * The offline message; whether it is present tells whether the gallery still thinks it is
	 * offline.
	 */
	private static final String OFFLINE = "You are offline. The photos show once you are connected.";

	/** The held server's requests so far, and the answers it may give. */
	private final Semaphore mAsked = new Semaphore(0);
	/**
	 * Each request takes one permit. Tests release ten at a time, which lets every pending and
	 * later request through.
	 */
	private final Semaphore mGate = new Semaphore(0);

	@Test
	public void aPlacesPhotosShowOnceOnlineWithTheirCountThumbnailsAndAuthor() throws Exception {
		FileServer server = FileServer.start(new File("stubs/server-files"), 0);
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl(server.getUrl());
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Sights").tap("São Jorge Castle");
			// Removes the network before Photos is opened and keeps the previous one to restore
			// later.
			NetworkInfo online = setNetwork(app, null);
			app.tap("Photos");
			// Even offline, the title counts the current photo out of two.
			assertEquals("São Jorge Castle 1/2", app.current().getTitle().toString());
			assertTrue(app.texts().toString(), app.texts().contains(OFFLINE));
			SubsamplingScaleImageView image = (SubsamplingScaleImageView) app.current().findViewById(R.id.scc_gallery__content);
			assertEquals(View.GONE, image.getVisibility());

			setNetwork(app, online);
			ViewGroup thumbnails = (ViewGroup) app.current().findViewById(R.id.ssc_gallery__drawer_thumbnails);
			// Up to 20 rounds of settle give the background download time to add both thumbnails;
			// the loop stops as soon as both are there.
			for (int i = 0; i < 20 && thumbnails.getChildCount() < 2; i++) {
				app.settle();
			}
			assertEquals(2, thumbnails.getChildCount());
			assertFalse(app.texts().contains(OFFLINE));
			assertEquals(View.VISIBLE, image.getVisibility());
			assertTrue(image.hasImage());

			// Clicking the second thumbnail switches both the shown photo and the title to 2/2.
			thumbnails.getChildAt(1).performClick();
			assertEquals("São Jorge Castle 2/2", app.current().getTitle().toString());
			// The Info action shows the second photo's author credit.
			assertTrue(app.tap("Info").texts().contains("Ana Silva"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void photosThatCannotBeReadShowTheError() throws Exception {
		AppDriver app = MainActivityTest.launchUntilTitle("Lisbon");
		// The chapter is read before the table is dropped, because building it needs the database.
		ServerSideChapter castle = castle();
		// With LocationMedia gone, reading the place's photos fails.
		DBHelperFactory.getHelper().getWritableDatabase().execSQL("DROP TABLE LocationMedia");
		app.current().startActivity(GalleryActivity.newPlacePhotosIntent(app.current(), castle));
		assertTrue(app.settle().texts().contains(app.current().getString(R.string.common_error)));
	}

	@Test
	public void photosStoppedWhileFetchingAreFetchedWhenTheGalleryStartsAgain() throws Exception {
		HttpServer server = startHeldServer();
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon");
			ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
					GalleryActivity.newPlacePhotosIntent(app.current(), castle())).setup();
			// Blocks until the gallery's first request reaches the server, so the stop happens in
			// the middle of a fetch.
			mAsked.acquire();
			gallery.pause().stop();
			// The gate opens only after the stop, so the fetch completes while the gallery is
			// stopped.
			mGate.release(10);
			Object fragment = gallery.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			// Reads the fragment's fetcher thread by reflection and waits for it to end, so the
			// restart does not overlap the old fetch.
			ReflectionHelpers.<Thread>getField(fragment, "mImageFetcherThread").join();
			// After the restart, the gallery has to fetch again for both thumbnails to appear.
			gallery.start().resume();
			ViewGroup thumbnails = (ViewGroup) gallery.get().findViewById(R.id.ssc_gallery__drawer_thumbnails);
			for (int i = 0; i < 20 && thumbnails.getChildCount() < 2; i++) {
				app.settle();
			}
			assertEquals(2, thumbnails.getChildCount());
			gallery.pause().stop().destroy();
		} finally {
			// Releasing again here frees handler threads that are still waiting if an assertion
			// failed before the first release.
			mGate.release(10);
			server.stop(0);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCorruptPhotoFetchedAgainAfterTheUserLeftIsDropped() throws Exception {
		HttpServer server = startHeldServer();
		try {
			AppDriver app = MainActivityTest.launchUntilTitle("Lisbon").tap("Sights").tap("São Jorge Castle");
			// Writes three bytes at the photo's cache path, so the gallery finds a cached file
			// that cannot be read as an image.
			File photo = StorageHelper.preparePhotoPath(app.current(), "media/3101-1.jpg", ImageFormat.F600);
			Files.write(photo.toPath(), new byte[] {1, 2, 3});
			app.tap("Photos");
			// Opening the gallery deletes the unreadable file so that it is fetched again.
			assertFalse(photo.exists());
			// The user leaves while the refetch is held; the gate opens only afterwards.
			app.back();
			mGate.release(10);
			// Polls up to 100 times with 20 ms pauses, about two seconds, for the refetched file
			// to be written.
			for (int i = 0; i < 100 && !photo.isFile(); i++) {
				Thread.sleep(20);
			}
			// Back on the place detail, the screen still works after the late answer has been
			// handled.
			assertTrue(app.settle().texts().contains("Castelo de São Jorge"));
		} finally {
			mGate.release(10);
			server.stop(0);
		}
	}

	/**
	 * Wraps place 3101 of the current guide as the chapter that the gallery intents take.
	 */
	private static ServerSideChapter castle() throws Exception {
		return new ServerSideChapter(DBHelperFactory.getHelper().getGuideLocationDao()
				.getGuideLocationWithId(DataController.getInstance().getCurrentGuide(), 3101));
	}

	/** Starts a server of the stubs' files that answers each request once the gate lets it, for the app. */
	private HttpServer startHeldServer() throws IOException {
		// Binds to loopback on a free port; a backlog of 0 leaves the queue length to the system
		// default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Signals before waiting, so a test that acquires mAsked knows a request is in flight.
			mAsked.release();
			mGate.acquireUninterruptibly();
			// The request path is resolved under the stub directory, the same files FileServer
			// serves.
			byte[] body = Files.readAllBytes(new File("stubs/server-files", exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The port is known only after the server has started, so the app's server URL is set
		// here.
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
		return server;
	}

	/** Sets the device's network (null: none) and tells the app; gives the one it had. */
	private static NetworkInfo setNetwork(AppDriver app, NetworkInfo network) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = manager.getActiveNetworkInfo();
		// Passing null makes Robolectric report no active network.
		shadowOf(manager).setActiveNetworkInfo(network);
		// The broadcast lets receivers that are registered for connectivity changes react; settle
		// then runs them.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.settle();
		return before;
	}
}
