/*
 * Checks the password typed into the delete prompt and, on a match, removes the token of the user
 * picked in the switch dialog. It reports success or failure with a toast and always closes the
 * prompt, so a wrong password ends the attempt instead of letting the user type again.
 */
package com.daldatec.zhaotoken;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;
import com.daldatec.zhaotoken.util.CommonUtil;

class DeleteConfirmListener implements View.OnClickListener {

    final DeleteUserListener deleteListener;
    final EditText passwordInput;
    final AlertDialog dialog;

    DeleteConfirmListener(DeleteUserListener deleteListener, EditText passwordInput, AlertDialog dialog){

        this.deleteListener = deleteListener;
        this.passwordInput = passwordInput;
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {

        String password = passwordInput.getText().toString();
        String hash = TokenManager.getInstance().getLoginPassword();
        boolean ok ;
        // The typed text is MD5-hashed with CommonUtil before the comparison, so the stored login
        // password has to be kept in that same hashed form.
        if( password != null && CommonUtil.md5(password).equals(hash)){
            ok = true;

            // The user to remove is read from the shared selectedIndex cell at click time, so it
            // is the last row chosen in the switch dialog.
            TokenManager.getInstance().removeToken(this.deleteListener.userNames[this.deleteListener.selectedIndex[0]]);

        }else{
            ok = false;

        }
        Toast.makeText(this.deleteListener.switchListener.activity, this.deleteListener.switchListener.activity.getString(ok?R.string.info_delete_success: R.string.info_delete_failed), Toast.LENGTH_SHORT).show();
        this.dialog.dismiss();

    }
}
