/*
 * Stand-in for the cocos2d-x engine's Java activity (the engine is outside this project): an
 * Activity that knows the running instance, which getActivity() gives.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Activity sActivity;

	public static Activity getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
	}
}
