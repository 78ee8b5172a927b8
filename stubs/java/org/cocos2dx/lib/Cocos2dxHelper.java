/*
 * Stand-in for the cocos2d-x engine's helper (the engine is outside this project).
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

	/** Ends the app's process the Android way. */
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
