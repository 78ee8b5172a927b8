/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {

	/** The stand-in keeps no state, so there is nothing to set up. */
	public static void sdkInitialize(Context context) {
	}
}
