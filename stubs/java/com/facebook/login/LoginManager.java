/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

public class LoginManager {

	/** The request code of the login screen's result. */
	public static final int REQUEST_CODE = 64206;

	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	/**
	 * A RESULT_OK whose Intent carries the user's id (extra "id") becomes the current Profile and
	 * onSuccess; RESULT_CANCELED, onCancel; anything else, onError.
	 */
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
			@Override
			public void onActivityResult(int resultCode, Intent data) {
				String id = data == null ? null : data.getStringExtra("id");
				if (resultCode == Activity.RESULT_OK && id != null) {
					Profile.setCurrentProfile(new Profile(id));
					callback.onSuccess(new LoginResult());
				} else if (resultCode == Activity.RESULT_CANCELED) {
					callback.onCancel();
				} else {
					callback.onError(new FacebookException("login failed"));
				}
			}
		});
	}
}
