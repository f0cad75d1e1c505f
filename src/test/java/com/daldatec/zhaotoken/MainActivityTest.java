/*
 * Checks MainActivity end to end under Robolectric: the permission request on first launch and
 * what follows each answer; the digits, countdown and date shown for a stored user; and the
 * next-token, pause, interval and drift controls. Expected codes are never hard-coded. Each test
 * compares the screen with TokenManager's generateCode(true) for the current settings, and
 * persistence is checked by restarting TokenManager and reading its values back.
 */
package com.daldatec.zhaotoken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldatec.zhaotoken.use.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * The order matters because assertArrayEquals compares element by element: the activity must
     * ask for storage first, then camera.
     */
    private static final String[] ASKED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    @Test
    public void firstLaunchAsksPermissionsAndOpensScannerOnceGranted() {
        MainActivity activity = launch();
        assertArrayEquals(ASKED, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // the permission request is the only thing started before the answer
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());

        grantPermissions();
        int granted = PackageManager.PERMISSION_GRANTED;
        // Calls the result callback directly, as the system would after the prompt, with the
        // request code the activity is expected to use.
        activity.onRequestPermissionsResult(R.id.id_base_activity_request_permission_code, ASKED, new int[]{granted, granted});
        idle();

        // With both permissions granted and nothing stored, the next start is the scanner and no
        // rationale dialog appears.
        assertEquals(MipcaActivityCapture.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(latestDialog());
    }

    @Test
    public void refusedPermissionIsNamedInTheRationale() {
        MainActivity activity = launch();
        // Storage is granted and camera denied, so the rationale should name only the camera.
        activity.onRequestPermissionsResult(R.id.id_base_activity_request_permission_code, ASKED,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        idle();

        String expected = activity.getString(R.string.the_following_permissions_are_required, activity.getString(R.string.camera));
        assertEquals(expected, shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void storedUserShowsTokenCountdownAndDate() {
        storeUsers("alice", "alice", KEY_A);
        TokenManager.getInstance().setPeriod("1");
        MainActivity activity = launchShowingToken();

        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(activity));
        String countdown = ((TextView) activity.findViewById(R.id.id_token_msg_timedown)).getText().toString();
        // The countdown value must be an integer from 1 to 60 inside the token_time_down format;
        // the regex group rules out 0, leading zeros and anything above 60.
        assertTrue(countdown, countdown.matches(activity.getString(R.string.token_time_down, "([1-9]|[1-5][0-9]|60)")));
        String date = ((TextView) activity.findViewById(R.id.id_token_msg_date)).getText().toString();
        // Expects a four-digit year, then two-digit month, day, hour and minute.
        assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
        // No drift has been set, so the drift line stays empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.id_token_msg_date_fix)).getText().toString());
    }

    @Test
    public void nextTokenWorksUpToItsLimitThenWaitsForTheNextStep() {
        storeUsers("alice", "alice", KEY_A);
        MainActivity activity = launchShowingToken();
        String current = shownCode(activity);
        Button next = activity.findViewById(R.id.id_btn_next_token);

        // Each click shows a different code and adds one to failCount; by the third click the
        // limit message is the latest toast and the button is no longer clickable.
        click(next);
        assertNotEquals(current, shownCode(activity));
        assertEquals(1, TokenManager.getInstance().failCount);
        click(next);
        click(next);
        assertEquals(activity.getString(R.string.info_next_reach_max), ShadowToast.getTextOfLatestToast());
        assertFalse(next.isClickable());

        // A new time step, simulated by calling onStep directly, makes the button clickable again.
        activity.onStep();
        assertTrue(next.isClickable());
    }

    @Test
    public void pauseKeepsTheDigitsAndContinueUpdatesThem() {
        storeUsers("alice", "alice", KEY_A);
        MainActivity activity = launchShowingToken();
        String shown = shownCode(activity);
        ImageView control = activity.findViewById(R.id.id_btn_control);
        TextView controlText = activity.findViewById(R.id.id_btn_control_text);

        // Pausing swaps both the label and the icon to their continue versions.
        click(control);
        assertEquals(activity.getString(R.string.btn_continue), controlText.getText().toString());
        assertEquals(R.drawable.ic_control_goon, shadowOf(control.getDrawable()).getCreatedFromResId());
        // A new time offset would change the code, so an unchanged display after onStep proves
        // that a paused screen keeps its digits.
        TokenManager.getInstance().setTimeOffset("7");
        activity.onStep();
        assertEquals(shown, shownCode(activity));

        click(control);
        assertEquals(activity.getString(R.string.btn_stop), controlText.getText().toString());
        assertEquals(R.drawable.ic_control_stop, shadowOf(control.getDrawable()).getCreatedFromResId());
        activity.onStep();
        // After continuing, onStep shows the code for the new offset, which must differ from the
        // one frozen during the pause.
        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(activity));
        assertNotEquals(shown, shownCode(activity));
    }

    @Test
    public void chosenIntervalSetsThePeriodAndIsKeptAfterRestart() {
        storeUsers("alice", "alice", KEY_A);
        MainActivity activity = launchShowingToken();

        click(activity.findViewById(R.id.id_btn_set_jiange));
        // The fourth list item is expected to set a 60-second step on both TokenManager and the
        // running timer.
        shadowOf(latestDialog()).clickOnItem(3);
        idle();

        assertEquals(60, TokenManager.getInstance().getStepSeconds());
        assertEquals(60, activity.tokenTimer.period);
        activity.onStep();
        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(activity));
        // Restarting shows the interval was written to the configuration, not just held in memory.
        restart();
        assertEquals(60, TokenManager.getInstance().getStepSeconds());
    }

    @Test
    public void driftChangesTheCodeAndShowsItsTextAfterRestartToo() {
        storeUsers("alice", "alice", KEY_A);
        MainActivity activity = launchShowingToken();
        String before = shownCode(activity);

        click(activity.findViewById(R.id.id_btn_set_piaoyi));
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("5");
        click(dialog, AlertDialog.BUTTON_POSITIVE);

        // The drift line is the prefix string, the value wrapped in single spaces, then the suffix
        // string.
        String driftText = activity.getString(R.string.info_token_piaoyi_pre) + " 5 " + activity.getString(R.string.info_token_piaoyi_tail);
        assertEquals(driftText, ((TextView) activity.findViewById(R.id.id_token_msg_date_fix)).getText().toString());
        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(activity));
        assertNotEquals(before, shownCode(activity));

        // After a restart and a fresh launch, the drift is read back from storage and shown again.
        restart();
        MainActivity again = launchShowingToken();
        assertEquals(driftText, ((TextView) again.findViewById(R.id.id_token_msg_date_fix)).getText().toString());
        assertEquals(5, TokenManager.getInstance().getTimeOffset());
    }
}
