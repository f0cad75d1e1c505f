/*
 * Makes the row chosen in the switch dialog the selected user in TokenManager, shows a toast, and
 * calls refreshAll on the main activity, so the new user's code is drawn and the attempt count
 * reset; an exception at any step ends the click with nothing more shown.
 */
package com.daldatec.zhaotoken;

import android.content.DialogInterface;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;

class SwitchConfirmListener implements DialogInterface.OnClickListener {

    final UserSwitchListener switchListener;
    final String[] userNames;
    final int[] selectedIndex;

    SwitchConfirmListener(UserSwitchListener switchListener, String[] userNames, int[] selectedIndex){
        this.switchListener = switchListener;
        this.userNames = userNames;
        this.selectedIndex = selectedIndex;

    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            TokenManager.getInstance().setSelectedUser(this.userNames[selectedIndex[0]]);
            Toast.makeText(this.switchListener.activity, this.switchListener.activity.getString(R.string.info_switch_success), Toast.LENGTH_SHORT).show();
            this.switchListener.activity.refreshAll();

        }catch(Exception ee){}
    }
}
