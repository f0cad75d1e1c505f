/*
 * Lets the user change the login password, which is stored only as an MD5 hash through
 * TokenManager. Clicking OK runs attemptPasswordChange, which checks the input in a fixed order
 * and stops at the first failure with a toast. On success it stores the new hash, opens
 * MainActivity and finishes, so back navigation does not return here.
 */
package com.daldatec.zhaotoken;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.daldatec.zhaotoken.use.R;
import com.daldatec.zhaotoken.util.CommonUtil;

public class SetPasswordActivity extends Activity {

	EditText oldPassword;
	EditText newPassword;
	EditText repeatPassword;
	Button okButton;
	ImageView backButton;

	/**
	 * Used after a wrong old password or a mismatched repeat; focus goes back to the old-password
	 * field so the user starts over.
	 */
	private void clearInputs() {
		oldPassword.setText("");
		newPassword.setText("");
		repeatPassword.setText("");
		oldPassword.setFocusable(true);
		oldPassword.setFocusableInTouchMode(true);
		oldPassword.requestFocus();
	}

	protected void attemptPasswordChange() {
		String oldPass = oldPassword.getText().toString();
		String newPass = newPassword.getText().toString();
		String repPass = repeatPassword.getText().toString();
		// Empty fields only show a toast and keep what the user typed, unlike the later checks
		// that clear all inputs.
		if (oldPass.isEmpty() || newPass.isEmpty() || repPass.isEmpty()) {
			Toast.makeText(this, this.getString(R.string.info_password_incomplete), Toast.LENGTH_SHORT).show();
			return;
		}
		String oldPsd = CommonUtil.md5(oldPass);
		// The length limit applies to the plain new password: 6 to 16 characters pass, so "abc12"
		// (5) is rejected and "abc123" (6) is accepted.
		if (newPass.length() < 6 || newPass.length() > 16) {
			Toast.makeText(this, this.getString(R.string.info_password_length), Toast.LENGTH_SHORT).show();
			return;
		}
		// The old password is checked by comparing MD5 hashes; if no password is stored yet,
		// getLoginPassword returns null and this check always fails.
		if (!oldPsd.equals(TokenManager.getInstance().getLoginPassword())) {
			Toast.makeText(this, this.getString(R.string.info_password_old_error), Toast.LENGTH_LONG).show();
			clearInputs();
			return;
		}
		if (!newPass.equals(repPass)) {
			Toast.makeText(this, this.getString(R.string.info_password_repeat_error), Toast.LENGTH_LONG).show();
			clearInputs();
			return;
		}
		// Only the hash of the new password is stored, through TokenManager, which writes it to
		// the config file right away.
		TokenManager.getInstance().setLoginPassword(CommonUtil.md5(newPass));
		Toast.makeText(this, this.getString(R.string.info_password_modified_succeed), Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_password);
		oldPassword = findViewById(R.id.id_et_password_old);
		newPassword = findViewById(R.id.id_et_password_new);
		repeatPassword = findViewById(R.id.id_et_password_repeat);
		okButton = findViewById(R.id.id_btn_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptPasswordChange();
			}
		});
		backButton = this.findViewById(R.id.id_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SetPasswordActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_set_password, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
