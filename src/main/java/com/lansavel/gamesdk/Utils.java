/*
 * Holds the account server's base URL and one private SharedPreferences file, where LansavelUtil
 * keeps the app id, key, ticket and account under fixed keys. It also reports whether a network is
 * connected, and hands a text to a Handler both as a toast and as a Message.
 */
package com.lansavel.gamesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class Utils {

	// the account server; the server program listens here on this machine
	public static String baseURL = "http://127.0.0.1:8075";

	public static String facebookUserID = "";

	private static final String PREFERENCES = "lansavel";

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Toasts the text on the handler's thread and hands it to the handler under "value". */
	public static void showMessage(Handler handler, final Context context, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}
		});
		// The toast Runnable is queued first and the Message second, so the handler shows the
		// toast before its handleMessage gets the text under "value".
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("value", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public static void storageTicket(Context context, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// commit writes synchronously, so a takeTicket call made right after reads the new value.
		preferences.edit().putString(key, value).commit();
	}

	public static String takeTicket(Context context, String key) {
		// A key that was never stored gives null; getLocalAccount turns that null into an empty
		// string.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
	}
}
