package com.garsavex.activities;

import static org.junit.Assert.assertTrue;

import com.garsavex.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherActivityFromTheManifestStarts() {
		AppDriver app = AppDriver.launch();
		assertTrue(app.current() instanceof MainActivity);
		assertTrue(app.current().getWindow().getDecorView().isShown());
	}
}
