package com.lansavel.gamesdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONObject;

public class LansavelUtil {
	private static String TAG = "LansavelUtil";

	public static void init(Activity activity, String appId, String appKey) {
		Utils.storageTicket(activity, "clientId", appId);
		Utils.storageTicket(activity, "Token", appKey);
	}

	public static void showLogin(Activity activity) {
		String ticket = Utils.takeTicket(activity, "ticket");
		if (ticket != null && !"".equals(ticket)) {
			activity.startActivityForResult(new Intent(activity, LansavelShowMainActivity.class), 2138);
		} else {
			activity.startActivityForResult(new Intent(activity, GameMainActivity.class), 2131);
		}
	}

	public static void showBind(Activity activity) {
		activity.startActivityForResult(new Intent(activity, RegActivity.class), 2137);
	}

	public static void markLogout(Activity activity) {
		Utils.storageTicket(activity, "ticket", "");
	}

	public static String getLocalAccount(Activity activity) {
		String account = Utils.takeTicket(activity, "account");
		return account == null ? "" : account;
	}

	public static boolean isTouristSignin(Activity activity) {
		return getLocalAccount(activity).startsWith(touristName(activity) + "@");
	}

	public static String backendSignin(Activity activity, String account, String password) {
		JSONObject answer = post("/SDK/signin.do", "account", account, "password", password);
		return answer == null ? null : answer.optString("ticket", null);
	}

	/** Signs up in the background: the running thread. */
	public static Thread backendOauthSignup(final Activity activity, final String id, final String platform) {
		Thread signup = new Thread(new Runnable() {
			@Override
			public void run() {
				keep(activity, post("/SDK/oauth.do", "platform", platform, "id", id), "");
			}
		});
		signup.start();
		return signup;
	}

	/** Signs in this device's tourist account, named "<tourist name>@<id>". */
	static boolean backendTouristSignin(Activity activity) {
		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// the server names a tourist "@<id>"
		return keep(activity, post("/SDK/tourist.do", "deviceId", deviceId), touristName(activity));
	}

	/** Registers the account; a tourist signed in is bound to it and becomes that account. */
	static boolean backendRegister(Activity activity, String account, String password) {
		String touristTicket = isTouristSignin(activity) ? Utils.takeTicket(activity, "ticket") : "";
		return keep(activity, post("/SDK/register.do", "account", account, "password", password,
				"ticket", touristTicket), "");
	}

	/** The server checks the old password and ends the account's tickets: the user logs in again. */
	static boolean backendModifyPassword(Activity activity, String oldPassword, String newPassword) {
		if (post("/SDK/modifyPassword.do", "ticket", Utils.takeTicket(activity, "ticket"),
				"oldPassword", oldPassword, "newPassword", newPassword) == null) {
			return false;
		}
		markLogout(activity);
		return true;
	}

	private static String touristName(Context context) {
		return GameResource.getStringResourceByName(context, "lansavel_viewstring_touristaccount");
	}

	/** Stores the answer's ticket and its account (after prefix); false without an answer. */
	private static boolean keep(Context context, JSONObject answer, String prefix) {
		if (answer == null) {
			return false;
		}
		Utils.storageTicket(context, "ticket", answer.optString("ticket"));
		Utils.storageTicket(context, "account", prefix + answer.optString("account"));
		return true;
	}

	/** POSTs the form (name, value, ...) to the account server: its JSON answer, or null on a refusal or no answer. */
	private static JSONObject post(String path, String... form) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(Utils.baseURL + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.i(TAG, path + " refused: " + conn.getResponseCode());
				return null;
			}
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new JSONObject(in.hasNext() ? in.next() : "");
		} catch (Exception e) {
			Log.e(TAG, path + " failed", e);
			return null;
		}
	}

	private static void toast(Activity activity, String name) {
		Toast.makeText(activity.getApplicationContext(),
				GameResource.getStringResourceByName(activity.getApplicationContext(), name), Toast.LENGTH_LONG).show();
	}

	/** A screen's call to the account server with its fields; true when the server agreed. */
	interface Call {
		boolean call(String... fields);
	}

	/**
	 * Runs a call behind a ProgressDialog. Agreed, the screen ends with RESULT_OK and the stored
	 * ticket; refused, it toasts the refusal and, when end is set, ends with RESULT_CANCELED.
	 */
	static class BackendTask extends AsyncTask<String, Integer, Boolean> {
		private Activity activity;
		private String refusal;
		private boolean end;
		private Call call;
		private ProgressDialog dialog = null;

		BackendTask(Activity activity, String refusal, boolean end, Call call) {
			this.activity = activity;
			this.refusal = refusal;
			this.end = end;
			this.call = call;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(activity, null,
					GameResource.getStringResourceByName(activity.getApplicationContext(), "lansavel_viewstring_signining"), false);
		}

		@Override
		protected Boolean doInBackground(String... fields) {
			return call.call(fields);
		}

		@Override
		protected void onPostExecute(Boolean agreed) {
			dialog.dismiss();
			if (agreed) {
				Intent intent = new Intent();
				intent.putExtra("ticket", Utils.takeTicket(activity.getApplicationContext(), "ticket"));
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			} else {
				toast(activity, refusal);
				if (end) {
					activity.setResult(Activity.RESULT_CANCELED);
					activity.finish();
				}
			}
		}
	}

	/**
	 * Shows a screen of two fields and a button; CloseBtn ends it with RESULT_CANCELED. The button
	 * sends the fields when the first matches firstRule and the second (a password) is over 5
	 * chars, LoginActivity's rules; else the account_password_verify_fail toast.
	 */
	static void showForm(final Activity activity, String layout, final String first, final String firstRule,
			final String second, String button, final String refusal, final Call call) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setContentView(GameResource.getIdByName(activity, "layout", layout));
		activity.findViewById(GameResource.getIdByName(activity, "id", "CloseBtn")).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		});
		activity.findViewById(GameResource.getIdByName(activity, "id", button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] fields = { fieldText(activity, first), fieldText(activity, second) };
				if (fields[0].matches(firstRule) && fields[1].length() > 5) {
					new BackendTask(activity, refusal, false, call).execute(fields);
				} else {
					toast(activity, "account_password_verify_fail");
				}
			}
		});
	}

	private static String fieldText(Activity activity, String field) {
		return ((EditText) activity.findViewById(GameResource.getIdByName(activity, "id", field))).getText().toString();
	}
}
