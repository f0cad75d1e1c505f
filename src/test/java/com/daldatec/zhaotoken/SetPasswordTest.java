/*
 * Checks the password-change screen reached from the main screen. A valid change is stored as
 * CommonUtil.md5 of the new password, survives a restart and leads back to MainActivity. Each kind
 * of bad input shows its own toast and leaves the stored value at the default.
 */
package com.daldatec.zhaotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.daldatec.zhaotoken.use.R;
import com.daldatec.zhaotoken.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SetPasswordTest extends AppTestBase {

    /**
     * Login password of a fresh configuration; the tests enter it whenever the old password should
     * be correct.
     */
    private static final String DEFAULT_PASSWORD = "123456";

    private SetPasswordActivity screen;

    @Before
    public void openFromMainScreen() {
        storeUsers("alice", "alice", KEY_A);
        MainActivity main = launchShowingToken();
        click(main.findViewById(R.id.id_btn_set_pwd));
        screen = startedActivity(main, SetPasswordActivity.class);
    }

    /**
     * Fills all three fields, presses OK and returns the latest toast, so each call is one
     * submission.
     */
    private String attempt(String oldPassword, String newPassword, String repeat) {
        ((EditText) screen.findViewById(R.id.id_et_password_old)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.id_et_password_new)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.id_et_password_repeat)).setText(repeat);
        click(screen.findViewById(R.id.id_btn_ok));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void newPasswordIsStoredKeptAndLeadsBackToMainScreen() {
        assertEquals(screen.getString(R.string.info_password_modified_succeed), attempt(DEFAULT_PASSWORD, "s3cret!", "s3cret!"));

        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        restart();
        assertEquals(CommonUtil.md5("s3cret!"), TokenManager.getInstance().getLoginPassword());
    }

    @Test
    public void eachMistakeHasItsOwnMessageAndStoresNothing() {
        // Each case breaks exactly one rule: an empty new password, a five-character new password,
        // a wrong old password, then a repeat that differs.
        assertEquals(screen.getString(R.string.info_password_incomplete), attempt(DEFAULT_PASSWORD, "", "abcdef"));
        assertEquals(screen.getString(R.string.info_password_length), attempt(DEFAULT_PASSWORD, "abcde", "abcde"));
        assertEquals(screen.getString(R.string.info_password_old_error), attempt("654321", "abcdef", "abcdef"));
        assertEquals(screen.getString(R.string.info_password_repeat_error), attempt(DEFAULT_PASSWORD, "abcdef", "abcdeg"));

        // Restarting shows that none of the refused attempts wrote anything.
        restart();
        assertEquals(CommonUtil.md5(DEFAULT_PASSWORD), TokenManager.getInstance().getLoginPassword());
    }

    @Test
    public void backImageClosesTheScreen() {
        click(screen.findViewById(R.id.id_btn_back));
        assertTrue(screen.isFinishing());
    }
}
