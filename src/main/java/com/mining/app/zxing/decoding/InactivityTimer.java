/*
 * Finishes the given activity after five idle minutes, counted on the main looper; onActivity
 * restarts the count and shutdown cancels it.
 */
package com.mining.app.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The QR scanner's inactivity timer: it finishes the scanner after some idle minutes.
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		onActivity();
	}

	/** Starts the idle count again. */
	public void onActivity() {
		// Removing first keeps only one pending finish, so repeated calls postpone it rather than
		// stacking several.
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	/** Shuts the timer down. */
	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
