/*
 * Resolves resource ids by type and name at run time in the calling app's own package, and reads
 * string resources through that lookup.
 */
package com.lansavel.gamesdk;

import android.content.Context;

public class GameResource {

	public static String getStringResourceByName(Context context, String name) {
		return context.getString(getIdByName(context, "string", name));
	}

	public static int getIdByName(Context context, String type, String name) {
		// getIdentifier returns 0 for an unknown name, so getStringResourceByName then fails
		// inside getString.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
