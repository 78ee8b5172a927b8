/*
 * Stand-in for the Java bridge into the native game (libinvader, outside this project): the game
 * receives each notification; here each one is logged (tag LibFuns) so that a run can read it.
 */
package org.cocos2dx.nativelib;

import android.util.Log;

public class LibFuns {

	public static void sendNotificationSafe(String name, String value) {
		Log.i("LibFuns", name + " " + value);
	}
}
