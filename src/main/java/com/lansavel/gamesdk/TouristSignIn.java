package com.lansavel.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/** Signs in this device's tourist account; no layout of its own, the ProgressDialog shows. */
public class TouristSignIn extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		new LansavelUtil.BackendTask(this, "request_refused", true,
				fields -> LansavelUtil.backendTouristSignin(this)).execute();
	}
}
