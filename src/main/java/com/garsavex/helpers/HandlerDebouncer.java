package com.garsavex.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Runs only the last of quickly repeated runnables, once the delay has passed without another
 * one, on the main thread.
 */
public class HandlerDebouncer {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final long mDelayMillis;

	public HandlerDebouncer(long delay, TimeUnit unit) {
		mDelayMillis = unit.toMillis(delay);
	}

	public void debounce(Runnable runnable) {
		mHandler.removeCallbacksAndMessages(null);
		mHandler.postDelayed(runnable, mDelayMillis);
	}

	public void removeCallbacks() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
