/*
 * Handles the delete button of the user-switch dialog. It refuses when only one user is left;
 * otherwise it opens a password prompt and hands the prompt's OK button to DeleteConfirmListener,
 * which checks the password and removes the token. userNames and selectedIndex are the same
 * objects that the switch dialog and its other buttons use, so the deletion target is whichever
 * row was chosen last.
 */
package com.daldatec.zhaotoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;

class DeleteUserListener implements DialogInterface.OnClickListener {


    final UserSwitchListener switchListener;
    final String[] userNames;
    final int[] selectedIndex;

    DeleteUserListener(UserSwitchListener switchListener,final String[] userNames, final int[] selectedIndex){
        this.switchListener = switchListener;
        this.userNames = userNames;
        this.selectedIndex = selectedIndex;

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With one name, or none, the request is refused, so this path never deletes the last
        // stored token.
        if( this.userNames.length <= 1){
            Toast.makeText(this.switchListener.activity, this.switchListener.activity.getString(R.string.info_delete_limit_one), Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            final EditText passwordInput = new EditText(this.switchListener.activity);


            AlertDialog passwordDialog = new AlertDialog.Builder(this.switchListener.activity).setTitle(this.switchListener.activity.getString(R.string.info_input_password))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(passwordInput)
                    .setPositiveButton(this.switchListener.activity.getString(R.string.btn_ok), null)
                    .setNegativeButton(this.switchListener.activity.getString(R.string.btn_cancel), null)
                    .show();
            // The OK listener is replaced after show() because a listener given to
            // setPositiveButton closes the dialog on every click, and getButton only returns the
            // button once the dialog is shown.
            Button okButton = passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE) ;
            okButton.setOnClickListener(new DeleteConfirmListener(this,  passwordInput, passwordDialog));
        }catch(Exception ee){
        }

    }
}
