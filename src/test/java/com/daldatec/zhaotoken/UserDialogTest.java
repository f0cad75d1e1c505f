/*
 * Seeds users through storeUsers, launches MainActivity and opens the dialog from the switch
 * button. Results are read from toasts and from TokenManager, and restarts show what was written
 * to storage. In these tests the positive button switches, the negative button opens a rename
 * prompt and the neutral button opens a password prompt for deletion.
 */
package com.daldatec.zhaotoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.daldatec.zhaotoken.use.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The user dialog of MainActivity's switch button: Switch, Modify and Delete act on the checked user. */
public class UserDialogTest extends AppTestBase {

    private MainActivity main;
    private String[] names;

    /** Three users, the middle one selected, so that the checked user is not the first. */
    private void launchWithThreeUsers() {
        storeUsers("alice", "alice", KEY_A, "bob", "KEY-BOB-0002", "carol", "KEY-CAROL-0003");
        // User order comes from getUserNames, not from the order the users were stored in, so the
        // tests index into names rather than assuming where a given user sits.
        names = TokenManager.getInstance().getUserNames();
        // Passing no pairs only changes the selection, then restarts.
        storeUsers(names[1]);
        main = launchShowingToken();
    }

    private AlertDialog openUserDialog() {
        click(main.findViewById(R.id.id_btn_switch));
        return latestDialog();
    }

    /**
     * Fills the prompt opened by the last click, confirms it and returns the latest toast.
     */
    private String confirmWithText(String text) {
        AlertDialog dialog = latestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void switchSelectsTheCheckedUserAndShowsItsToken() {
        launchWithThreeUsers();
        AlertDialog dialog = openUserDialog();
        // Confirming without touching the list keeps the item checked on opening, which is the
        // selected user.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(names[1], TokenManager.getInstance().getSelectedUser());

        dialog = openUserDialog();
        // Checking index 2 before confirming selects the third user, and the screen then shows
        // that user's code.
        shadowOf(dialog).clickOnItem(2);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(names[2], TokenManager.getInstance().getSelectedUser());
        assertEquals(TokenManager.getInstance().generateCode(true), shownCode(main));
    }

    @Test
    public void modifyRenamesTheCheckedUserAndRefusesBadNames() {
        launchWithThreeUsers();
        String key = TokenManager.getInstance().tokens.get(names[1]);
        click(openUserDialog(), AlertDialog.BUTTON_NEGATIVE);

        // A two-letter name fails the length check, and an existing user's name is refused.
        assertEquals(main.getString(R.string.info_user_name_length_error), confirmWithText("dv"));
        assertEquals(main.getString(R.string.info_user_name_exist), confirmWithText(names[0]));
        confirmWithText("dave");

        // After a restart, the renamed user keeps its key and its selection, and the old name is
        // gone.
        restart();
        assertEquals("dave", TokenManager.getInstance().getSelectedUser());
        assertEquals(key, TokenManager.getInstance().tokens.get("dave"));
        assertFalse(TokenManager.getInstance().hasUser(names[1]));
    }

    @Test
    public void modifyWorksWhileNoUserIsSelected() {
        // An empty selected name means no user is selected; plain launch is used because no token
        // will be shown to wait for.
        storeUsers("", "alice", KEY_A);
        grantPermissions();
        main = launch();
        click(openUserDialog(), AlertDialog.BUTTON_NEGATIVE);
        confirmWithText("dave");
        assertTrue(TokenManager.getInstance().hasUser("dave"));
    }

    @Test
    public void deleteNeedsTheLoginPasswordAndTheUserStaysGone() {
        launchWithThreeUsers();
        AlertDialog dialog = openUserDialog();
        shadowOf(dialog).clickOnItem(2);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // A wrong password leaves the user in place; the accepted one is the fresh configuration's
        // default login password.
        assertEquals(main.getString(R.string.info_delete_failed), confirmWithText("000000"));
        assertTrue(TokenManager.getInstance().hasUser(names[2]));

        dialog = openUserDialog();
        shadowOf(dialog).clickOnItem(2);
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(main.getString(R.string.info_delete_success), confirmWithText("123456"));

        restart();
        assertFalse(TokenManager.getInstance().hasUser(names[2]));
        // Three users minus the deleted one leaves two.
        assertEquals(2, TokenManager.getInstance().getUserNames().length);
    }

    @Test
    public void theLastUserCannotBeDeleted() {
        storeUsers("alice", "alice", KEY_A);
        main = launchShowingToken();
        // With a single user, Delete is refused with the limit toast and the user stays.
        click(openUserDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(main.getString(R.string.info_delete_limit_one), ShadowToast.getTextOfLatestToast());
        assertTrue(TokenManager.getInstance().hasUser("alice"));
    }
}
