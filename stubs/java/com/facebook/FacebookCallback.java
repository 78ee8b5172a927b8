/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
