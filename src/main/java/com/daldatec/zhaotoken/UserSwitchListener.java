/*
 * Opens a dialog listing all stored user names, with the radio starting on the current selection
 * and switch, modify and delete buttons. All three button handlers get the same userNames array
 * and the same one-element selectedIndex array. Each radio click writes into that array, so every
 * button acts on the latest chosen row, or on the current user if no row was clicked.
 */
package com.daldatec.zhaotoken;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.daldatec.zhaotoken.use.R;

class UserSwitchListener  implements View.OnClickListener{

    final MainActivity activity;

    UserSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        final String[] userNames = TokenManager.getInstance().getUserNames();

        // A one-element array so the radio listener can update the index and the button listeners
        // read the new value.
        final int[] selectedIndex = new int[]{
                TokenManager.getInstance().getSelectedUserIndex()
        };
        new AlertDialog.Builder(this.activity).setTitle(this.activity.getString(R.string.info_choose_user))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setSingleChoiceItems(userNames, TokenManager.getInstance().getSelectedUserIndex(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex[0] = which;

                    }
                })
                .setNegativeButton(this.activity.getString(R.string.btn_modify), new ModifyUserListener(this, userNames, selectedIndex))
                .setPositiveButton(this.activity.getString(R.string.btn_switch), new SwitchConfirmListener(this, userNames, selectedIndex))
                .setNeutralButton(this.activity.getString(R.string.btn_delete_user), new DeleteUserListener(this, userNames, selectedIndex))
                .show();
    }
}
