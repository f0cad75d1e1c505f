/*
 * Handles the modify button of the user-switch dialog. It looks up the name at the shared
 * selectedIndex, opens a rename dialog pre-filled with that name, and wires the dialog's OK button
 * to ModifyConfirmListener after show(), so a rejected name leaves the dialog open. Any exception
 * while building the dialog ends the click with no dialog shown.
 */
package com.daldatec.zhaotoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.daldatec.zhaotoken.use.R;

class ModifyUserListener implements DialogInterface.OnClickListener {

    final UserSwitchListener switchListener;
    final String[] userNames;
    final int[] selectedIndex ;

    ModifyUserListener(UserSwitchListener switchListener,final String[] userNames, final int[] selectedIndex){
        this.switchListener = switchListener;
        this.userNames = userNames;
        this.selectedIndex = selectedIndex;
    }


     @Override
    public void onClick(DialogInterface dialog, int which){
        try {
            // Read at click time from the shared index, so this is the last row chosen in the
            // switch dialog, or the current user if no row was clicked.
            String oldName = this.userNames[this.selectedIndex[0]] ;

            final  EditText nameInput = new EditText(this.switchListener.activity);
            nameInput.setText(oldName);
            AlertDialog renameDialog = new AlertDialog.Builder(this.switchListener.activity)
                    .setTitle(this.switchListener.activity.getString(R.string.info_input_user_name))
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setView(nameInput)
                    .setPositiveButton(this.switchListener.activity.getString(R.string.btn_ok), null)
                    .setNegativeButton(this.switchListener.activity.getString(R.string.btn_cancel), null)
                    .show();
            // One-element holder handed to ModifyConfirmListener, which writes the typed name into
            // it; it starts as an empty string.
            final String[] nameHolder = new String[]{
                    ""
            };
            // getButton only returns the button once show() has run, which is why the listener is
            // attached here and not through the builder.
            Button okButton = renameDialog.getButton(DialogInterface.BUTTON_POSITIVE) ;
            okButton.setOnClickListener(new ModifyConfirmListener(this, nameHolder,  nameInput, oldName, renameDialog));
        }catch(Exception e1){}

    }
}
