/*
 * Main game activity: it loads the native libraries, screens running processes against a list of
 * blocked process names, and runs a background loop that drives the network Communicator. It also
 * exposes static helpers for device identifiers, URLs, crash reports and restarts. onCreate must
 * run first, because it fills the blocked-name list and sets the static tm, me and act used by the
 * helpers. Each onResume either shows a dialog that ends the process when a listed process is
 * running, or clears isPause and starts the loop thread if none is running. The blocked list comes
 * from an encoded config file, taken from external storage if present and otherwise from the app
 * assets; decryptConfig verifies and decodes it.
 */
package org.cocos2dx.invader;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.KeyGenerator;

import org.cocos2dx.Utils.MD5;
import org.cocos2dx.androidPush.PushService;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.net.Communicator;
import org.cocos2dx.voice.PlayVoiceManager;
import org.json.JSONObject;

public class Invader extends Cocos2dxActivity implements Runnable  {
	/**
	 * True means no loop thread is running; onResume clears it before starting one, and run sets
	 * it to end the loop.
	 */
	private volatile boolean isExitThread = true;
	/**
	 * Counts 50 ms sleeps while paused; at 200 (about 10 s) the loop ends.
	 */
	private int threadSleepCount = 0;

	static {
		// The libraries load when the class is initialised, before any native method can be
		// called.
		System.loadLibrary("OpenCoreAmr");
		System.loadLibrary("invader");
		System.loadLibrary("Bugly");
	}
	
	public static TelephonyManager tm;
	private static final List<String> cheatingProc = new ArrayList<String>();
	/**
	 * Kept as is when onCreate finds no other address.
	 */
	public static String ip = "1.1.1.1";
	private static Activity me = null;

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 updateCheatingProcList();
		 Invader.tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		 me = this;
		 act = this;
		 // After voice setup, a repeating RTC_WAKEUP alarm starts PushService now and again every
		 // PULLING_INTERVAL ms.
		 PlayVoiceManager.getInstance().onInitApp();
		 ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				 PushService.PULLING_INTERVAL, PendingIntent.getService(this, 0, new Intent(this, PushService.class), 0));

		 //reset logcat
		 try {
			// Clears the log buffer, so a later CrashService dump of the last 250 lines holds only
			// output from this run.
			Runtime.getRuntime().exec(" logcat -c ");
		} catch (IOException e) {
			e.printStackTrace();
		}

		 WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);  
		 // When Wi-Fi is off, it is switched on and the address is read from the current
		 // connection info. Otherwise every non-loopback address of every interface overwrites ip
		 // in turn, so the last one enumerated wins, which may be an IPv6 address.
		 if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			 wifiManager.setWifiEnabled(true);  
			 WifiInfo wifiInfo=wifiManager.getConnectionInfo();
			 int ipAddress=wifiInfo.getIpAddress();
			 ip = intToIp(ipAddress);  
		 }else{
			 try{
				 for (Enumeration<NetworkInterface> en =
						 NetworkInterface.getNetworkInterfaces();
						 en.hasMoreElements();){
						 NetworkInterface intf=en.nextElement();
						 for(Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();enumIpAddr.hasMoreElements();){
							 InetAddress inetAddress=enumIpAddr.nextElement();
						 if (!inetAddress.isLoopbackAddress()){
							 ip=inetAddress.getHostAddress();
						 }
					 }
				 }
			 }
			 catch(SocketException ex){
			Log.e("WifiPreferenceIpAddress",ex.toString());
			 }
		 }
	}
	 
	private String intToIp(int i) {  
		// The int holds the first octet in its low byte: 0x0100A8C0 gives 192.168.0.1.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);  
	} 
    protected void onResume() {
		super.onResume();

		// A match shows a non-cancelable dialog whose only button terminates the process, and sets
		// isPause so a running loop stops processing.
		if (checkCheating()) {
			Log.d(Cocos2dxHelper.class.getSimpleName(), "cheating app found and exiting");
			final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
			dlgAlert.setMessage(com.clashpharaoh.lansavel.R.string.you_are_hacker);
			dlgAlert.setCancelable(false);
			dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Cocos2dxHelper.terminateProcess();
				}
			});
			dlgAlert.create().show();
			isPause = true;
		} else {
			isPause = false;
			// Keeps a second loop thread from starting while one is still running.
			if(isExitThread){
				isExitThread = false;
				
				new Thread(this).start();
			}
		}
	}

    protected void onPause() {
		super.onPause();
	}

    public void installApk(String apkName){
    	  Intent intent = new Intent(Intent.ACTION_VIEW);    
    	   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
    	   File file = new File(apkName);
    	   // Nothing happens unless the path names an existing regular file.
    	   if(file.isFile()){    
    		   intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");    
    		   startActivity(intent);    
    		   }    
    	}
    private void doSleep(int time){
    	try {
			Thread.sleep(time);
		} catch (Exception t) {
			t.printStackTrace();
		}
    }
    public void onClick(View v){
  	  
    }
    private volatile boolean isPause = false;
	@Override
	public void run() {
		// Each active pass handles incoming messages and then disconnections; exceptions are
		// printed so that one failure does not end the loop.
		while (isExitThread==false) {
			if(isPause ==false){
				long start = System.currentTimeMillis();
					try {
						Communicator.getInstance().processInMessage();
						Communicator.getInstance().processDisconnection();
					} catch (Exception t) {
						t.printStackTrace();
					}
					long endTime = System.currentTimeMillis();
				int diffTime = (int)(endTime - start);
				// Passes of 30 ms or less are padded, so a 12 ms pass sleeps about 18 ms; longer
				// passes start the next one at once.
				if(diffTime <= 30){
					// pad each pass to about 30 ms
					diffTime = (int)(System.currentTimeMillis() - start);
					doSleep(Math.max(0, 30 - diffTime));
				}
			}else{
				// While paused, the thread polls every 50 ms and exits after 200 polls, leaving
				// isExitThread true so the next onResume starts a fresh thread.
				if(threadSleepCount <200){
					doSleep(50);
					threadSleepCount++;
				}else{
					isExitThread = true;
				}
			}
		}
	}
	
	public static Invader act;
	public MyHandler handler = new MyHandler();
	
	/**
	 * Refills cheatingProc with one process name per decoded line. The version from the JSON asset
	 * desc picks the resource folder on external storage. If that file exists and reads fully, its
	 * lines are used and the method returns without touching the assets. If it is missing, or
	 * reading or the check fails, the copy under config in the assets is used.
	 */
	private void updateCheatingProcList() {
		cheatingProc.clear();

		final String fileName = "BULIDING_13";
		final File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard != null) {
			int version = 0;
			try {
				final byte[] descFileBytes = getAssetFileBytes("desc");
				final JSONObject descJson = new JSONObject(new String(descFileBytes));
				// Any failure reading or parsing desc leaves version at 0, so the path uses
				// resource0.
				version = descJson.optInt("version", 0);
			} catch (Exception ex) {
				Log.d(Cocos2dxHelper.class.getSimpleName(), "get desc file bytes failed", ex);
			}
			final File target = new File(sdcard,
					"Android/data/" + getPackageName() + "/files/" + getPackageName() + "/resource" + version + "/config/" + fileName);
			if (target.exists()) {
				try {
					final byte[] fileBytes = new byte[(int) target.length()];
					final FileInputStream fis = new FileInputStream(target);
					final int actualRead = fis.read(fileBytes, 0, fileBytes.length);
					fis.close();
					// On a short read the list stays empty, and the return below still skips the
					// asset copy.
					if (actualRead == fileBytes.length) {
						final BufferedReader br = new BufferedReader(new StringReader(decryptConfig(fileBytes, fileName)));
						while (true) {
							final String line = br.readLine();
							if (line == null) {
								break;
							}
							cheatingProc.add(line);
						}
						br.close();
					}

					return;
				} catch (IOException e) {
					Log.d(Cocos2dxHelper.class.getSimpleName(), "read process list failed, target path:" + target.getAbsolutePath(), e);
				}
			} else {
				Log.d(Cocos2dxHelper.class.getSimpleName(),
						"process list does not exist, target path:" + target.getAbsolutePath());
			}
		}

		try {
			final byte[] fileBytes = getAssetFileBytes("config/" + fileName);
			final BufferedReader br = new BufferedReader(new StringReader(decryptConfig(fileBytes, fileName)));
			while (true) {
				final String line = br.readLine();
				if (line == null) {
					break;
				}
				cheatingProc.add(line);
			}
			br.close();
		} catch (IOException e) {
			Log.d(Cocos2dxHelper.class.getSimpleName(), "read process list from assets failed", e);
		}
	}
	/**
	 * Reads a whole asset in 1 KB chunks into one array.
	 */
	private byte[] getAssetFileBytes(final String filename) throws IOException {
		final InputStream is = getAssets().open(filename);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		final byte[] bs = new byte[1024];

		while (true) {
			final int len = is.read(bs);
			if (len == -1) {
				break;
			}
			bos.write(bs, 0, len);
		}

		final byte[] fileBytes = bos.toByteArray();
		bos.close();

		is.close();
		return fileBytes;
	}

	/**
	 * Compares each running process name, ignoring case, against every listed name. Returns false
	 * when the system gives no process list or when cheatingProc is empty.
	 */
	private boolean checkCheating() {
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
		if (procInfos != null) {
			for (final ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
				for (final String cheatingName : cheatingProc) {
					if (cheatingName.equalsIgnoreCase(procInfo.processName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The input is an encoded payload followed by a 16-byte MD5 check. Input shorter than 16 bytes
	 * throws, and input of exactly 16 bytes yields an empty string.
	 */
	private static String decryptConfig(byte[] content, String fileName) throws IOException {
		int checkSize = 16;
		int keySize = fileName.length();
		int fileSize = content.length - checkSize;
		if (fileSize < 0) {
			throw new IOException("process list is shorter than its check");
		}
		byte[] check = new byte[checkSize];
		for (int i = 0; i < checkSize; i++) {
			check[i] = 0;
		}

		// XOR-folds the payload into 16 slots, with byte i going to slot i % 16. Each slot is then
		// written as unpadded hex, so 0x0a becomes "a", and the MD5 of that text between two fixed
		// words must equal the trailing 16 bytes.
		for (int i = 0; i < fileSize; i++) {
			check[i % checkSize] ^= content[i];
		}

		String checked = "";
		for (int i = 0; i < checkSize; i++) {
			checked = checked + Integer.toHexString(check[i] & 0xFF);
		}

		MD5 md5 = new MD5();
		byte[] hash = md5.getHash("studio" + checked + "invader");
		byte[] hash2 = new byte[checkSize];
		System.arraycopy(content, fileSize, hash2, 0, checkSize);
		// An MD5 digest is 16 bytes, matching checkSize, so every trailing byte is compared.
		for (int i = 0; i < hash.length; i++) {
			if (hash2[i] != hash[i]) {
				throw new IOException("process list fails its check");
			}
		}
		byte[] decrypt = new byte[fileSize];
		for (int i = 0; i < fileSize; i++) {
			// Subtracts the char code of fileName at i % keySize; for an 11-character name, the
			// key repeats every 11 bytes.
			decrypt[i] = (byte) ((int) content[i] - (int) fileName.charAt(i % keySize));
		}
		// The bytes are decoded with the platform default charset.
		return new String(decrypt);
	}
	
	/**
	 * Uses act, so onCreate must have run.
	 */
	public static String getIMEI(){
		return ((TelephonyManager)act.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}
	
	/**
	 * Returns null if the lookup throws.
	 */
	public static String getIMSI(){
		String imsi = null;
		try {
			imsi = ((TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE))
					.getSubscriberId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imsi;
	}
	
	/**
	 * Switches Wi-Fi on if it is off, then returns the MAC from the current connection info.
	 */
	public static String getMACAddress(){
		KeyGenerator kg;
		try {
			kg = KeyGenerator.getInstance("AES");
			kg.init(256);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		WifiManager wifiManager = (WifiManager)act.getSystemService(Context.WIFI_SERVICE);  
		if (!wifiManager.isWifiEnabled()){
		      wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo=wifiManager.getConnectionInfo();
		return wifiInfo.getMacAddress();
	}

	/**
	 * Opens url with whatever app handles ACTION_VIEW, started from me.
	 */
	public static void openURL(String url){
		Intent i = new Intent(Intent.ACTION_VIEW); 
		i.setData(Uri.parse(url));  
		me.startActivity(i); 
	}
	/**
	 * Reads ANDROID_ID through Settings.System and returns null if that throws.
	 */
	public static String getAndroidId(){
		String androidID=null;
		try {
			ContentResolver cr = act.getContentResolver();
			androidID = Settings.System.getString(cr, Settings.System.ANDROID_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return androidID;
	}
	public static String getPhoneStatus()
	{
		String simcountry = tm.getSimCountryIso();
		if (simcountry == null || simcountry.equals(""))
		{
			simcountry = "Unknown";
		}
		return Build.MODEL + ",android " + Build.VERSION.RELEASE + "," + simcountry + ","+ ip;
	}
	
	public static void CrashReport(){
		CrashService.IsReportCrash = false;
		Intent intent = new Intent ( me ,CrashService.class);
		me.startService(intent);
	}
	/**
	 * RestartService is started before the process is terminated; its thread opens this activity
	 * in a new task.
	 */
	public static void ReStartGame(){
		Intent intent = new Intent ( me ,RestartService.class);
		me.startService(intent);

		Cocos2dxHelper.terminateProcess();
	}
}
