/*
 * Shared Robolectric harness for the app's tests. Before each test it points the stored
 * configuration file at that test's files folder and drops the cached TokenManager, so each test
 * starts from an empty configuration. Helpers seed users, grant the camera and storage
 * permissions, launch MainActivity through the launcher intent and drive the main looper.
 * waitUntil covers work done on background threads such as the token timer and the decoder. Every
 * launched activity is recorded so that its token timer can be cancelled after the test.
 */
package com.daldatec.zhaotoken;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.daldatec.zhaotoken.use.R;
import com.daldatec.zhaotoken.util.PropertiesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app as the phone does, and gives each test a fresh config and TokenManager. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String KEY_A = "KEY-ALICE-0001";

    protected Application app;
    private final List<MainActivity> launched = new ArrayList<>();

    @Before
    public void freshState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // PropertiesUtil keeps the path of the first test's files folder: point it at this test's
        Field path = PropertiesUtil.class.getDeclaredField("confPath");
        path.setAccessible(true);
        path.set(null, app.getFilesDir().getPath() + "/zhaotoken.conf");
        restart();
    }

    @After
    public void stopTimers() {
        for (MainActivity activity : launched) {
            activity.tokenTimer.cancel();
        }
    }

    /** As a new process would: TokenManager reads zhaotoken.conf again. */
    protected static void restart() {
        TokenManager.instance = null;
    }

    /**
     * Takes names and keys in pairs, name first, so the count must be even; the final restart
     * makes the test see the stored values as a new process would, not the in-memory ones.
     */
    protected static void storeUsers(String selected, String... namesAndKeys) {
        for (int i = 0; i < namesAndKeys.length; i += 2) {
            TokenManager.getInstance().putToken(namesAndKeys[i], namesAndKeys[i + 1]);
        }
        TokenManager.getInstance().setSelectedUser(selected);
        restart();
    }

    protected void grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The launcher's intent for this package, started as the phone starts it. */
    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // Recorded before setup runs, so stopTimers reaches every activity a test created.
        launched.add(controller.get());
        MainActivity activity = controller.setup().get();
        // Runs what the lifecycle callbacks posted to the main looper before the test inspects the
        // screen.
        idle();
        return activity;
    }

    /**
     * Launches with a stored user and waits for the timer's first tick to show the token; then stops
     * the timer, so that a period ending mid-test can't change what the test checks.
     */
    protected MainActivity launchShowingToken() {
        grantPermissions();
        final MainActivity activity = launch();
        // The sixth digit image and the countdown text are both filled by the first timer tick, so
        // having both means a full code is on screen.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.tk_6)).getDrawable() != null
                && activity.countdownText.getText().length() > 0);
        activity.tokenTimer.cancel();
        return activity;
    }

    protected static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test if the next started intent names another class; getNextStartedActivity
        // also removes that intent from the queue.
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String shownCode(Activity activity) {
        int[] ids = {R.id.tk_1, R.id.tk_2, R.id.tk_3, R.id.tk_4, R.id.tk_5, R.id.tk_6};
        StringBuilder code = new StringBuilder();
        for (int id : ids) {
            int res = shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
            // Each digit is read back from its drawable's resource entry name; for example, an
            // entry named tk_7 yields the digit 7.
            code.append(activity.getResources().getResourceEntryName(res).substring("tk_".length()));
        }
        return code.toString();
    }

    protected static void click(View view) {
        // performClick returns false when the view has no click listener, so an unwired control
        // fails here.
        assertTrue(view.performClick());
        idle();
    }

    protected static void click(AlertDialog dialog, int button) {
        click(dialog.getButton(button));
    }

    protected static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background threads (the timer, the decoder) post to the main looper until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives up after five seconds of wall time; each round runs the main looper first, so
        // posted work lands before the condition is checked.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping lets the background threads run and post before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
