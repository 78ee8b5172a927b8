/*
 * Stand-in for the Facebook SDK's login (a sign-in service outside this project), with only the
 * members that GameMainActivity calls.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
