/*
 * Launches the game and demo activities under Robolectric, with the local stub servers started
 * before every test. Each test checks what the start set up and prints the screen. printScreen
 * walks the window's view tree depth-first through collect, so the printed lines follow layout
 * order; the returned text is also what demo's assertion searches.
 */
package org.cocos2dx.invader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.app.Application;
import android.content.pm.Signature;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lansavel.gamesdk.Utils;
import com.lansavel.gamesdk.demo.MainActivity;

import org.cocos2dx.androidPush.PushService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/**
 * Starts each program as its user does and prints what its screen shows (each visible view's id
 * name and text): README's start commands run these.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void startServer() throws Exception {
		// Runs before each test, ahead of the activity launch, so requests from the started
		// screens find the stub servers already started.
		StubServer.start();
	}

	@Test
	public void game() throws Exception {
		Invader invader = Robolectric.buildActivity(Invader.class).setup().get();
		Thread loop = null;
		// Polls up to 50 times at 20 ms, about one second, for any thread whose stack is inside
		// Invader.run. That thread may appear only after setup returns, hence the wait.
		for (int i = 0; i < 50 && loop == null; i++) {
			Thread.sleep(20);
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement frame : e.getValue()) {
					if (frame.getClassName().equals(Invader.class.getName()) && frame.getMethodName().equals("run")) {
						loop = e.getKey();
					}
				}
			}
		}
		assertTrue("message loop running", loop != null && loop.isAlive());
		// The next scheduled alarm must repeat at PushService.PULLING_INTERVAL and start
		// PushService, showing the launch set up push polling.
		ShadowAlarmManager.ScheduledAlarm pull = shadowOf((AlarmManager) invader.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(PushService.PULLING_INTERVAL, pull.getIntervalMs());
		assertEquals(PushService.class.getName(),
				shadowOf(pull.operation).getSavedIntent().getComponent().getClassName());
		printScreen(invader);
		System.out.println("ip=" + Invader.ip + " phone=" + Invader.getPhoneStatus());
	}

	@Test
	public void demo() {
		Application app = RuntimeEnvironment.getApplication();
		// an installed app is signed; the demo logs its key hash
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		// Stored before the launch, so MainActivity finds this ticket when it builds its screen.
		Utils.storageTicket(app, "ticket", "T-stored");
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		String text = printScreen(demo);
		assertTrue(text, text.contains("textView1: 启动游戏：ticket=T-stored"));
	}

	/** Prints and returns the visible views with an id, one "idName: text" line each. */
	static String printScreen(Activity activity) {
		StringBuilder screen = new StringBuilder();
		collect(activity.getWindow().getDecorView(), screen);
		System.out.println("== " + activity.getClass().getName() + "\n" + screen);
		return screen.toString();
	}

	private static void collect(View view, StringBuilder screen) {
		// Returning here also skips the hidden view's children, so nothing inside an invisible or
		// gone container is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Keeps only ids whose top byte is 0x7f, the app package's resource ids under Android's id
		// layout, so unnamed and framework decor views are left out.
		if (view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f) {
			screen.append(view.getResources().getResourceEntryName(view.getId()));
			screen.append(view instanceof TextView ? ": " + ((TextView) view).getText() : "").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), screen);
			}
		}
	}
}
