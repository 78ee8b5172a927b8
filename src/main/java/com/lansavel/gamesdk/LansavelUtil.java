package com.lansavel.gamesdk;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class LansavelUtil {
	public static void init(Activity activity, String appId, String appKey) {}
	public static void showLogin(Activity activity) {}
	public static void showBind(Activity activity) {}
	public static void markLogout(Activity activity) {}
	public static String getLocalAccount(Activity activity) { return ""; }
	public static boolean isTouristSignin(Activity activity) { return false; }
	public static String backendSignin(Activity activity, String account, String password) { return null; }
	public static void backendOauthSignup(Activity activity, String id, String platform) {}
}
