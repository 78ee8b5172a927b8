/*
 * Runs a background Android service that, when started while the app is not in the foreground,
 * posts at most one status-bar notification from a new worker thread. The text comes either from a
 * cached local sentence, for up to three timed reminders after the last login, or from a server
 * reply fetched through HttpInvoker. State lives in static fields mirrored to a private JSON cache
 * file. The static save methods update a field and rewrite its key in the file, but only once
 * onCreate has set me. onCreate reloads those fields from the file, so they survive process
 * restarts.
 */
package org.cocos2dx.androidPush;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.clashpharaoh.lansavel.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Random;

import org.cocos2dx.invader.Invader;
import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends Service{

	public static final String LOG_TAG = "cocos2dx-PushService ";
	
	// 90秒
	public static final int PULLING_INTERVAL = 1 * 1000 * 90;

	// 180秒
	public static final int ACTUAL_TIMER_INTERVAL_TIME = 30 * 6 * 1000; 

	// 10分钟
	public static final int TIMING_TIMER_INTERVAL_TIME = 10 * 60 * 1000;
	// 1天
	public static final long TIMING_TIME_INTERVAL_FIRST = 24 * 60 * 60 * 1000L;
	// 2天
	public static final long TIMING_TIME_INTERVAL_SECEND = 2 * 24 * 60 * 60 * 1000L;
	// 3天
	public static final long TIMING_TIME_INTERVAL_THIRD = 3 * 24 * 60 * 60 * 1000L;
	
	/**
	 * All cached keys are stored as one JSON object in this file in the app-private files
	 * directory.
	 */
	public static String cacheFileName = "pushCache.txt";
	// current service instance, set in onCreate
	public static PushService me = null;

	// monetId
	public static int m_monetId = -1;

	// 服务器地址
	public static String m_serverAddress = null;

	// 最后一次登录时间，以毫秒为单位
	public static long m_lastLoginTime = System.currentTimeMillis();

	// the times we push timing notification
	public static int m_timingPushTimes = 0;
	
	//数据更新
	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "onCreate");
		super.onCreate();

		// me must be set before the cache is touched, because pushServiceSaveJsonToFile, initData
		// and every static save method do nothing while it is null.
		me = this;
		
		// Read-modify-write: the whole cached object is loaded, one fixed key is added, and the
		// object is written back, so existing keys are kept.
		JSONObject tempJson = pushServiceGetJsonFromFile(cacheFileName);
		try {
			tempJson.put("fentario", "invader");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			pushServiceSaveJsonToFile(cacheFileName, tempJson);
		} catch (IOException e) {
			Log.d(LOG_TAG, "PushService create pushServiceSaveJsonToFile failed,e:" + e );
			}
		
		try {
			// Runs after the write above, so fields load from the file as just saved; keys absent
			// from the file leave the fields at their initial values.
			initData();
		} catch (IOException e) {
			Log.d(LOG_TAG, "initData, IOException:", e);
		} catch (JSONException e) {
			Log.d(LOG_TAG, "initData, JSONException:", e);
		}
	}

	//后台拉取消息
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand");

		// START_STICKY asks the system to recreate the service if its process is killed; it is
		// kept only when the app is in front, where no thread is started.
		int result = Service.START_STICKY;

		if (isRunningForeground()) {
			Log.d(LOG_TAG, "activity is running foreground");

		} else {
			
			// In the background the system is not asked to restart the service after it is killed;
			// each start command instead runs one pass of the worker thread.
			result = Service.START_NOT_STICKY;
			
			// kill old thread
			if (pullingThread != null && pullingThread.isAlive()) {
				// interrupt only sets the thread's interrupt flag; the old thread stops early only
				// if a blocking call it is in responds to that flag.
				pullingThread.interrupt();
			}

			// create a new pulling thread and run it
			pullingThread = new Thread(new Runnable() {
				public void run() {
					try {
						// Local reminders take priority, so the server is queried only when no
						// timing notification is due.
						if (canPushTimingNotification()) {
							
							// push local notification
							String tempMsg = getLongTimeWithoutPushS();
							pushNotification(tempMsg);
							// Resetting the login time restarts the wait, and raising the count
							// selects the next, longer interval: after the first push at day 1,
							// the second needs 2 more days.
							saveLastLoginTime();
							saveTimingPushTimes(m_timingPushTimes + 1);
						} else {
							// Without a stored monetId and server address there is nothing to
							// query, so the thread ends without posting.
							if (m_monetId == -1 || m_serverAddress == null) {
								Log.d(LOG_TAG, "monetId=" + m_monetId + "serverAddress=" + m_serverAddress);
								return;
							}
	
							// push notification fetched from server
							JSONObject tempJson = HttpInvoker.getPushJsonFromServer(m_serverAddress, m_monetId);
							if (tempJson == null) {
								Log.d(LOG_TAG, "get no push notification, threadId=" + Thread.currentThread().getId()
										+ ",processId=" + android.os.Process.myPid());
							} else {
								// Only a reply containing a msg key produces a notification; other
								// replies are dropped without a log line.
								if (tempJson.has("msg")) {
									String tempMsg = tempJson.getString("msg");
									if (tempMsg != null) {
										pushNotification(tempMsg);
										Log.d(LOG_TAG, "pushNotification");
									}
								}
							}
						}
						
					} catch (Exception e) {
						// Catches JSON and I/O errors from the fetch and the save calls alike, so
						// a failure ends only this pass.
						Log.d(LOG_TAG, "pullingThread Exception:",e );
					}
				}
			});

			pullingThread.start();
		}

		return result;
	}

	// thread for get push from server
	Thread pullingThread = null;

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients can only start the service.
		return null;
	}

	// 推送通知
	private void pushNotification(String showMsg) {
		NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 获取点击通知跳转至的activity的intent
		Context context = getApplicationContext();
		// Tapping opens Invader; CLEAR_TOP with SINGLE_TOP reuses a running instance and clears
		// activities above it instead of stacking another copy.
		Intent notificationIntent = new Intent(context, Invader.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
		// PendingIntent that is updated rather than recreated.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(R.drawable.icon);
        mBuilder.setTicker(showMsg);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(showMsg);
        // BigTextStyle lets long messages expand beyond the single-line content text.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(showMsg));
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setWhen(System.currentTimeMillis());

		Notification tempNotify = mBuilder.build();
		tempNotify.flags |= Notification.FLAG_AUTO_CANCEL;
		tempNotify.defaults |= Notification.DEFAULT_SOUND;

		// The id is the notification object's hash code, so separate posts normally get distinct
		// ids and stack instead of replacing each other.
		notificationMgr.notify(tempNotify.hashCode(), tempNotify);
	}
	
	// 从本地文件中获取Json数据 ，保存的数据格式必须是json格式
		public  JSONObject pushServiceGetJsonFromFile(String fileNameString) {
			JSONObject tempJsonObject = new JSONObject();	
			
			try {
				// A missing file throws an IOException subclass, which is caught below, and an
				// empty object is returned.
				FileInputStream tempFileInputStream = getBaseContext().openFileInput(fileNameString);
				InputStreamReader tempInputStreamReader = new InputStreamReader(tempFileInputStream);
				BufferedReader tempBufferedReader = new BufferedReader(tempInputStreamReader);
				
				String readString = new String();
				
				// Only the first line is parsed, matching the single-line output of
				// pushServiceSaveJsonToFile. An empty file yields null here, so the text becomes
				// null plus a newline, fails to parse, and an empty object is returned.
				String lineString = tempBufferedReader.readLine();               
				tempBufferedReader.close();
				lineString += "\n";
		        readString += lineString;
		        
		      
		        tempJsonObject = new JSONObject(readString);
				
			}catch (IOException e) {
				Log.d(LOG_TAG, "pushServiceGetJsonFromFile IOException:", e);
			}catch (JSONException e) {
				Log.d(LOG_TAG, "pushServiceGetJsonFromFile JSONException:", e);	
			}

			return tempJsonObject;
			}
		
		public void pushServiceSaveJsonToFile(String fileNameString, JSONObject jsonObject) throws IOException {
			if (me != null) {
				// MODE_PRIVATE replaces the file's contents, so callers must pass the complete
				// object, not just the changed keys.
				FileOutputStream fileOutputStream = me.getBaseContext().openFileOutput(fileNameString,Context.MODE_PRIVATE);
				fileOutputStream.write(jsonObject.toString().getBytes());
				fileOutputStream.close();
			}
		}
		private void initData() throws IOException, JSONException {
			if (me != null) {
				JSONObject tempJsonObject = me.pushServiceGetJsonFromFile(cacheFileName);
				if (tempJsonObject == null)
					Log.d(LOG_TAG, "initData, json is null, filename is " + cacheFileName);
				else {
						// isNull is true for missing keys and JSON nulls alike, leaving the field
						// unchanged; a value of the wrong type throws JSONException and skips the
						// keys after it.
						if (!tempJsonObject.isNull("monetId"))
							m_monetId = tempJsonObject.getInt("monetId");

						if (!tempJsonObject.isNull("serverAddress"))
							m_serverAddress = tempJsonObject.getString("serverAddress");

						if (!tempJsonObject.isNull("lastLoginTime"))
							m_lastLoginTime = tempJsonObject.getLong("lastLoginTime");

						if (!tempJsonObject.isNull("timingPushTimes"))
							m_timingPushTimes = tempJsonObject.getInt("timingPushTimes");
				}
			}
		}
		
		public static void saveMonetId(int monetId) throws IOException, JSONException {
			m_monetId = monetId;
			saveToCache("monetId", monetId);
		}

		public static void saveLastLoginTime() throws IOException, JSONException {
			m_lastLoginTime = System.currentTimeMillis();
			saveToCache("lastLoginTime", m_lastLoginTime);
		}

		public static void saveTimingPushTimes(int timingPushTimes) throws IOException, JSONException {
			m_timingPushTimes = timingPushTimes;
			saveToCache("timingPushTimes", timingPushTimes);
		}

		public static void saveServerAddress(String serverAddress) throws IOException, JSONException {
			m_serverAddress = serverAddress;
			saveToCache("serverAddress", serverAddress);
		}
		public static void saveTranSentence(String sentenceString) throws IOException, JSONException {
			// The string is parsed before the cache is read, so invalid JSON throws without
			// touching the file; getLongTimeWithoutPushS expects language codes mapping to objects
			// with keys sentence0 to sentence2.
			saveToCache("sentenceJson", new JSONObject(sentenceString));
		}
		public static void saveLanType(String lanType) throws IOException, JSONException{
			saveToCache("lanType", lanType);
		}
		// puts one key into the cache file; does nothing while me is null
		private static void saveToCache(String key, Object value) throws IOException, JSONException {
			if (me != null) {
				JSONObject json = me.pushServiceGetJsonFromFile(cacheFileName);
				json.put(key, value);
				me.pushServiceSaveJsonToFile(cacheFileName, json);
			}
		}
		public String getLanType() throws JSONException{
			//默认使用阿拉伯语，缓存中有lanType时使用缓存中的设置

			String lanType = "ar";
			JSONObject json = null;
			if (me != null) {
				json = me.pushServiceGetJsonFromFile(cacheFileName);
				if (!json.isNull("lanType")){
					lanType = json.getString("lanType");
				}
			}
			return lanType;
		}
		public String getLongTimeWithoutPushS() throws JSONException {

			Random rand = new Random();
			// The remainder picks sentence0, sentence1 or sentence2.
			int tempNum = Math.abs(rand.nextInt()) % 3;
			String tempString = "sentence" + tempNum;
			String ret = "";
			JSONObject json = null;
			if (me == null) {
				return ret;
			} else {
				json = me.pushServiceGetJsonFromFile(cacheFileName);
				if (json == null)
					return ret;
			}
			// getJSONObject throws when sentenceJson is absent; in the worker thread that is
			// caught and logged, so no reminder is posted and the count is not raised.
			JSONObject sentenceJson = json.getJSONObject("sentenceJson");
			if(sentenceJson == null ) {
				return ret;
			}
			String lanType = getLanType();
			// The language from getLanType selects the nested object, and a language missing there
			// throws in the same way.
			JSONObject srSentenceJson = sentenceJson.getJSONObject(lanType);
			ret = srSentenceJson.getString(tempString);

			return ret;
		}
		private boolean isRunningForeground() {

			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Requests one task, the most recent; its top activity decides whether the app counts
			// as being in front.
			List<ActivityManager.RunningTaskInfo> runningTaskInfoList = activityManager.getRunningTasks(1);
			if (runningTaskInfoList != null && runningTaskInfoList.size() >= 1) {
				ComponentName cn = runningTaskInfoList.get(0).topActivity;

				if (null == cn)
					return false;

				String currentPackgeName = cn.getPackageName();

				// Compares package names only, so any activity of this app on top counts as
				// foreground.
				if (!TextUtils.isEmpty(currentPackgeName) && currentPackgeName.equals(getPackageName()))
					return true;
			}

			return false;
		}

		// the first, second and third timing pushes wait 1, 2 and 3 days after the last login; no more after three
		private boolean canPushTimingNotification() {
			long[] intervals = {TIMING_TIME_INTERVAL_FIRST, TIMING_TIME_INTERVAL_SECEND, TIMING_TIME_INTERVAL_THIRD};
			// The count check runs first, so from count 3 on the array is never indexed; with
			// count 1, about 172,800,000 ms must pass since m_lastLoginTime.
			return m_timingPushTimes < intervals.length
					&& System.currentTimeMillis() - m_lastLoginTime >= intervals[m_timingPushTimes];
		}

}
