package com.lansavel.gamesdk;

import android.app.Activity;
import android.os.Bundle;

/** Registers an account; while a tourist is signed in, binds that tourist to it. */
public class RegActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LansavelUtil.showForm(this, "lansavel_register", "accountField", "\\w{6,14}", "passwdField", "regBtn",
				"request_refused", fields -> LansavelUtil.backendRegister(this, fields[0], fields[1]));
	}
}
