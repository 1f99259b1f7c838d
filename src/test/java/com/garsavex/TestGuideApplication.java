package com.garsavex;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The app under test (robolectric.properties): each test starts once the start's migrations are
 * done, as the screens do, so that none runs on into another test's database.
 */
public class TestGuideApplication extends GuideApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
		awaitMigrations();
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
	}
}
