/*
 * Shows the password-change form and hands the old and new password to backendModifyPassword on a
 * BackendTask; the rule ".*" accepts any old password, while the new one must still be six
 * characters or more.
 */
package com.lansavel.gamesdk;

import android.app.Activity;
import android.os.Bundle;

/** Changes the signed-in account's password; success means logging in again. */
public class ModifyPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LansavelUtil.showForm(this, "lansavel_modify_password", "oldPasswdField", ".*", "newPasswdField", "modifyBtn",
				"account_password_verify_fail", fields -> LansavelUtil.backendModifyPassword(this, fields[0], fields[1]));
	}
}
