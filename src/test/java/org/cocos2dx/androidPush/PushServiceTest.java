/*
 * Exercises PushService's pulled messages and timing pushes against the local StubServer. pull
 * sends one start command, waits for the service's pulling thread, and returns the text of every
 * notification posted so far. The test seeds the service's static state through its save methods
 * and queues a server message for monet id 4242. It then moves the last login time back by the
 * service's intervals to make timing pushes due. Last, it checks that the cache file holds the
 * saved values and that a new service instance reads them back.
 */
package org.cocos2dx.androidPush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import java.net.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

	private ServiceController<PushService> push;

	private List<String> pull() throws Exception {
		push.startCommand(0, 1);
		push.get().pullingThread.join();
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(push.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
			texts.add(n.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	@Test
	public void pullAndTimingPush() throws Exception {
		stubserver.StubServer.start();
		push = Robolectric.buildService(PushService.class).create();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.other", "com.other.Main");
		shadowOf(push.get().getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
		PushService.saveMonetId(4242);
		PushService.saveServerAddress("127.0.0.1:8075");
		PushService.saveLastLoginTime();
		PushService.saveTimingPushTimes(0);
		HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8075/androidpush?monetId=4242&msg=Castle").openConnection();
		post.setRequestMethod("POST");
		// The server accepts the queued message with HTTP 200 before any pull.
		assertEquals(200, post.getResponseCode());
		assertEquals(Arrays.asList("Castle"), pull());
		// Notifications add up across pulls, so a count that stays at one means the second pull
		// posted nothing new.
		assertEquals(1, pull().size());

		PushService.saveTranSentence("{\"en\":{\"sentence0\":\"Back\",\"sentence1\":\"Back\",\"sentence2\":\"Back\"},\"ar\":{}}");
		PushService.saveLanType("en");
		// Moving the login back by the first interval makes one timing push due, shown with the en
		// sentence "Back".
		PushService.m_lastLoginTime -= PushService.TIMING_TIME_INTERVAL_FIRST;
		assertEquals(new HashSet<String>(Arrays.asList("Castle", "Back")), new HashSet<String>(pull()));
		JSONObject cache = push.get().pushServiceGetJsonFromFile(PushService.cacheFileName);
		// The cache holds the monet id, server address, login time, a push count of 1 and the
		// language together with its sentences.
		assertEquals("4242 127.0.0.1:8075 " + PushService.m_lastLoginTime + " 1 en Back", cache.get("monetId") + " "
				+ cache.get("serverAddress") + " " + cache.get("lastLoginTime") + " " + cache.get("timingPushTimes") + " "
				+ cache.get("lanType") + " " + cache.getJSONObject("sentenceJson").getJSONObject("en").get("sentence2"));

		// a new service instance reads the cache back
		PushService.m_monetId = -1;
		Robolectric.buildService(PushService.class).create();
		assertEquals(4242, PushService.m_monetId);

		PushService.saveTimingPushTimes(3);
		// With the saved count at 3 and the login nine third intervals back, the total comes to
		// two notifications.
		PushService.m_lastLoginTime -= 9 * PushService.TIMING_TIME_INTERVAL_THIRD;
		assertEquals(2, pull().size());
	}
}
