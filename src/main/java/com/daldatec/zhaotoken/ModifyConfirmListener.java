/*
 * Confirms a rename started from the user-switch dialog. It checks the length of the typed name,
 * refuses a name already in use, keeps the selected-user setting on the renamed entry, and renames
 * the stored token. Invalid input only shows a toast and returns without dismissing, so the dialog
 * stays open for another try; only a successful rename closes it.
 */
package com.daldatec.zhaotoken;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;

class ModifyConfirmListener implements View.OnClickListener {
    final ModifyUserListener modifyListener;
    final  String[] nameHolder;
    final EditText nameInput;
    final String oldName;
    final AlertDialog renameDialog;

    ModifyConfirmListener(ModifyUserListener modifyListener, String[] nameHolder, EditText nameInput, String oldName, AlertDialog renameDialog){
        this.modifyListener = modifyListener;
        this.nameHolder = nameHolder;
        this.nameInput = nameInput;
        this.oldName = oldName;
        this.renameDialog = renameDialog;
    }

    @Override
    public void onClick(View v) {
        // nameHolder is a one-element array shared with ModifyUserListener; every click overwrites
        // it with the latest typed name.
        this.nameHolder[0]  = nameInput.getText().toString();
        // Same 3-to-10-character rule as adding a user after a scan.
        if (this.nameHolder[0].length() < 3 || this.nameHolder[0].length() > 10) {
            Toast.makeText(this.modifyListener.switchListener.activity, this.modifyListener.switchListener.activity.getString(R.string.info_user_name_length_error), Toast.LENGTH_SHORT).show();
            return;
        }
        boolean exist =   TokenManager.getInstance().hasUser(this.nameHolder[0]);
        if( exist ){
            Toast.makeText(this.modifyListener.switchListener.activity, this.modifyListener.switchListener.activity.getString(R.string.info_user_name_exist), Toast.LENGTH_SHORT).show();
            return;
        }

        // The selection is moved to the new name before the rename, and only when the renamed user
        // is the selected one, so the selection follows the entry.
        if( oldName.equals(TokenManager.getInstance().getSelectedUser())){
            TokenManager.getInstance().setSelectedUser(this.nameHolder[0]);
        }
        TokenManager.getInstance().renameToken(oldName, this.nameHolder[0]);
        Toast.makeText(this.modifyListener.switchListener.activity, "修改成功!", Toast.LENGTH_SHORT).show();
        renameDialog.dismiss();

    }
}
