/*
 * Captures recent system log output, writes it to a text file on external storage and posts it
 * with a device header to a server. Starting the service runs onCreate, which stores the instance
 * in the static me and launches a CrashThread. The thread waits 2 s and acts only if IsReportCrash
 * is still true, clearing it first so the flag cannot trigger a second report in the same process.
 * The static helpers read me, so getDeviceInfo and the thread depend on onCreate having run first.
 */
package org.cocos2dx.invader;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class CrashService extends Service{

	/**
	 * Set in onCreate and read by the worker thread and the static helpers for context calls such
	 * as getString and getPackageManager.
	 */
	private static Service me;
	class CrashThread implements Runnable{
		@Override
		public void run() {
			try{
				Thread.sleep(2000);
				// The flag is read only after the 2 s wait, so any change made to it during that
				// window decides whether anything is reported.
				if(IsReportCrash){
					IsReportCrash = false;
					byte[] logStr = createCrashLog();
					sendLog2SDCard(logStr);
					sendLog2Server(logStr, me.getString(com.clashpharaoh.lansavel.R.string.crash_server));

					// stopSelf runs only inside the reporting branch, after the upload attempt
					// returns, whether or not it succeeded.
					me.stopSelf();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("test","---------CrashService onCreate report="+IsReportCrash);
		me = this;
		new Thread(new CrashThread()).start();
	}

	/**
	 * Shared by CrashThread and Invader.CrashReport; only a true value at the moment CrashThread
	 * checks it leads to a report.
	 */
	public static boolean IsReportCrash = true;
	/**
	 * 10 s, used for both the connect and the read timeout.
	 */
	private static final int TIME_OUT = 10*1000;   
    private static final String CHARSET = "utf-8";   
    private static final String TAG = "uploadFile"; 

	/**
	 * Runs logcat in dump mode (-d, exit after printing) for the last 250 lines with timestamps,
	 * filtered to Info level and above, and copies its stdout into a byte array. Returns null if
	 * the command or a read fails; the process is destroyed in every case.
	 */
	public static byte[] createCrashLog(){
		Process exceProc = null;
		ByteArrayOutputStream cos = null;
		byte[] ret = null;
		try {
			exceProc = Runtime.getRuntime().exec(" logcat  -d -t 250   -v time *:I");
			InputStream in = exceProc.getInputStream();
			byte buf[] = new byte[1024];
			// Cap of 5 MiB (1024 * 5 * 1024 = 5,242,880 bytes); each read asks for at most the
			// remaining budget, so the result never exceeds it.
			int size = 1024 * 5 * 1024;
			int read;
			cos = new ByteArrayOutputStream(1024);

			while (size > 0) {
				read = in.read(buf, 0, Math.min(size, buf.length));

				if (read == -1) {
					break;
				}
				cos.write(buf, 0, read);
				size -= read;
			}

			ret = cos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (exceProc != null)
				exceProc.destroy();
			if (cos != null)
				try {
					cos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return ret;
	}
	
	/**
	 * Builds a one-line header such as "-------------model=M,sdk=28,version=1.0,\r\n"; if the
	 * package lookup fails, the version field is left out. Needs me to be set.
	 */
	public static String getDeviceInfo(){
		String ret = "-------------";
		ret+= "model=" +Build.MODEL + ",";
		ret+= "sdk=" +Build.VERSION.SDK_INT + ",";
		try {
		PackageManager manager = me.getPackageManager();

			PackageInfo info = manager.getPackageInfo(me.getPackageName(), 0);
			String version = info.versionName;
			ret+= "version=" +version + ",";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		ret+="\r\n";
		return ret;
	}
	/**
	 * Sends a raw POST whose body is the device header followed by the log bytes, with no
	 * multipart framing. Returns the response body as a string, or null when logBytes is null, the
	 * URL is malformed or any I/O fails, including an error status for which getInputStream
	 * throws.
	 */
	public static String sendLog2Server(byte[] logBytes,String addressStr) {
		Log.d("test","---------sendLog2Server");
		String result = null;
        try {   
        	URL url = new URL("http://"+addressStr);
        	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(TIME_OUT);   
            conn.setConnectTimeout(TIME_OUT);   
            conn.setDoInput(true);   
            conn.setDoOutput(true);   
            conn.setUseCaches(false);   
            conn.setRequestMethod("POST");   
            conn.setRequestProperty("Charset", CHARSET);   
            conn.setRequestProperty("connection", "keep-alive");   
            if (null != logBytes) {   
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());   
                dos.write(getDeviceInfo().getBytes());
                dos.write(logBytes);
                dos.flush();   
                dos.close();
                conn.getResponseCode();      
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;   
                // Each response byte becomes one char, so multi-byte UTF-8 text is not
                // reassembled.
                while ((ss = input.read()) != -1) {   
                	sb1.append((char)ss);   
                }   
                result=sb1.toString();   
                conn.disconnect();
            }   
        } catch (MalformedURLException e) {   
            e.printStackTrace();   
        } catch (IOException e) {   
            e.printStackTrace();   
        }   
        return result;   
    }  
	/**
	 * Replaces the contents of InvaderLog.txt in the external storage root with logBytes, since
	 * FileOutputStream truncates the file. Nothing is written unless the storage state is
	 * MEDIA_MOUNTED.
	 */
	public static void sendLog2SDCard(byte[] logBytes){
		Log.d("test","------------sendLog2SDCard");
		String fileName = "InvaderLog.txt";
		FileOutputStream outputStream = null;
		BufferedReader reader = null;
		try {
			File file = null;
			String sdStatus = Environment.getExternalStorageState();
			if(sdStatus.equals(Environment.MEDIA_MOUNTED)) {  
				file =  new File(Environment.getExternalStorageDirectory(),fileName);
				if(!file.exists()){
					file.createNewFile();
				}
				outputStream = new FileOutputStream(file);
				outputStream.write(logBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			if(outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
}
