package b.b.a.a.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The QR scanner's inactivity timer, under the name that MipcaActivityCapture calls: it finishes
 * the scanner after some idle minutes.
 */
public final class f {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finisher;

	public f(final Activity activity) {
		finisher = new Runnable() {
			public void run() {
				activity.finish();
			}
		};
		b();
	}

	/** Starts the idle count again. */
	public void b() {
		handler.removeCallbacks(finisher);
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	/** Shuts the timer down. */
	public void c() {
		handler.removeCallbacks(finisher);
	}
}
