package com.garsavex;

import com.garsavex.stubs.server.FileServer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The app's start as the host runs it (README): starts the API server stand-in on a free port and
 * points the app's setting at it, launches the manifest's launcher activity,
 * lets it settle, prints the texts on screen and writes target/start-0.png. Each text given in
 * -Dtaps (comma-separated; "back" presses Back, "type:some text" types into the shown text field)
 * is then tapped in turn, with a print and a PNG after each. -Dlocation=latitude,longitude gives
 * the device a location.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		// The start's database migrations ran before the test: their log so far.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
		setDeviceLocation(System.getProperty("location", ""));
		FileServer server = FileServer.start(new File("stubs/server-files"), 0);
		DataController.getInstance().getUserSharedPreferences().setApiServerUrl(server.getUrl());
		try {
			AppDriver app = AppDriver.launch();
			show(app, 0, "start");
			String taps = System.getProperty("taps", "");
			int step = 1;
			for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
				if ("back".equals(tap)) {
					app.back();
				} else if (tap.startsWith("type:")) {
					app.type(tap.substring("type:".length()));
				} else {
					app.tap(tap);
				}
				show(app, step++, tap);
			}
		} finally {
			server.stop();
		}
	}

	/** Gives the device a GPS fix at "latitude,longitude", with the permission to read it. */
	private static void setDeviceLocation(String latitudeLongitude) {
		if (latitudeLongitude.isEmpty()) {
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(latitudeLongitude.split(",")[0]));
		fix.setLongitude(Double.parseDouble(latitudeLongitude.split(",")[1]));
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private static void show(AppDriver app, int step, String what) throws Exception {
		File png = app.screenshot(new File("target/start-" + step + ".png"));
		System.out.println("== " + what + ": " + app.current().getClass().getSimpleName() + " " + png);
		for (String text : app.texts()) {
			System.out.println("   " + text);
		}
	}
}
