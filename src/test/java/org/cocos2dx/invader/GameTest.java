/*
 * Runs the Invader activity and its helper services under Robolectric. The tests cover the cheat
 * check that a listed running process triggers, cheat-list files that cannot be read, the static
 * device-information and intent helpers, and crash reporting through CrashService and restarting
 * through RestartService. field reads private Invader fields by reflection, with a null owner for
 * static ones. The crash and restart tests poll, because that work finishes on other threads.
 */
package org.cocos2dx.invader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.*;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private static Object field(Object owner, String name) throws Exception {
		// Always looks the field up on Invader, whatever the owner; a null owner works only for a
		// static field.
		Field f = Invader.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void cheatCheck() throws Exception {
		ActivityController<Invader> game = Robolectric.buildActivity(Invader.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A clean start shows no dialog and leaves isExitThread false.
		assertEquals(false, field(game.get(), "isExitThread"));

		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
		proc.processName = "com.cheat.speed";
		shadowOf(game.get().getSystemService(ActivityManager.class)).setProcesses(Arrays.asList(proc));
		List<String> list = (List<String>) field(null, "cheatingProc");
		// The listed name is upper case while the process name is lower case, so the dialog below
		// shows that the match ignores case.
		list.add("COM.CHEAT.SPEED");
		// Pausing and resuming runs the check again with the fake process in place.
		game.pause().resume();
		// cheatingProc is static, so it is emptied for the tests that follow.
		list.clear();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.get().getString(com.clashpharaoh.lansavel.R.string.you_are_hacker), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog kills the app's own process; ShadowProcess records the kill
		// instead of carrying it out.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void unreadableCheatListOnStorage() throws Exception {
		File list = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.clashpharaoh.lansavel/files/com.clashpharaoh.lansavel/resource0/config/BULIDING_13");
		list.getParentFile().mkdirs();
		// An empty file and plain text are both tried, and neither may finish the activity.
		for (byte[] bytes : new byte[][] { {}, "not a cheat list".getBytes() }) {
			Files.write(list.toPath(), bytes);
			assertFalse(Robolectric.buildActivity(Invader.class).setup().get().isFinishing());
		}
	}

	@Test
	public void deviceCalls() throws Exception {
		Invader game = Robolectric.buildActivity(Invader.class).setup().get();
		ShadowTelephonyManager tm = shadowOf(game.getSystemService(TelephonyManager.class));
		// Fake telephony, Wi-Fi and settings values that the static getters must return unchanged.
		tm.setDeviceId("3569380");
		tm.setSubscriberId("6020201");
		tm.setSimCountryIso("eg");
		shadowOf(game.getSystemService(WifiManager.class).getConnectionInfo()).setMacAddress("02:11:22:33:44:55");
		// The value is set in Settings.System, where getAndroidId must find it.
		Settings.System.putString(game.getContentResolver(), Settings.System.ANDROID_ID, "a1b2");
		assertEquals("3569380", Invader.getIMEI());
		assertEquals("6020201", Invader.getIMSI());
		assertEquals("02:11:22:33:44:55", Invader.getMACAddress());
		assertEquals("a1b2", Invader.getAndroidId());
		// getPhoneStatus must end with the SIM country and Invader.ip, joined by commas.
		assertTrue(Invader.getPhoneStatus().endsWith(",eg," + Invader.ip));

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Invader.openURL("http://127.0.0.1/news");
		// openURL starts an intent whose data is the URL.
		assertEquals("http://127.0.0.1/news", app.getNextStartedActivity().getDataString());
		game.installApk(File.createTempFile("update", ".apk").getPath());
		Intent install = app.getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent carries the package-archive type and FLAG_ACTIVITY_NEW_TASK as its
		// only flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());

		Invader.CrashReport();
		assertEquals(CrashService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		Invader.ReStartGame();
		assertEquals(RestartService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// ReStartGame starts RestartService and then kills the app's own process.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void crashReport() throws Exception {
		stubserver.StubServer.start();
		// Mounted storage lets the service write InvaderLog.txt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String mark = "crash-" + System.nanoTime();
		android.util.Log.e("Invader", mark);
		// CrashService runs in its own process (:crash), where IsReportCrash starts true
		CrashService.IsReportCrash = true;
		// Creating the service starts the report, which reaches the server on another thread.
		Robolectric.buildService(CrashService.class).create();
		String reports = "";
		// Polls the server's /crash listing up to 100 times, 100 ms apart, which is about ten
		// seconds, until the mark appears.
		for (int i = 0; i < 100 && !reports.contains(mark); i++) {
			Thread.sleep(100);
			reports = new String(new URL("http://127.0.0.1:8075/crash").openStream().readAllBytes());
		}
		// Besides the logged lines, the report carries device details, such as the model.
		assertTrue(reports.contains("model=") && reports.contains(mark));
		File log = new File(Environment.getExternalStorageDirectory(), "InvaderLog.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(mark));
	}

	@Test
	public void restart() throws Exception {
		Robolectric.buildService(RestartService.class).create();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Invader is started some time after create returns, so the test polls up to 50 times, 50
		// ms apart.
		for (int i = 0; i < 50 && app.peekNextStartedActivity() == null; i++) {
			Thread.sleep(50);
		}
		Intent intent = app.getNextStartedActivity();
		assertEquals(Invader.class.getName(), intent.getComponent().getClassName());
		// A service has no activity task to join, so FLAG_ACTIVITY_NEW_TASK must be set, and it is
		// the only flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}
}
