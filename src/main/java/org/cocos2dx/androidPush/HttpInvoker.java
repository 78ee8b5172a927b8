/*
 * Performs a blocking HTTP GET for one monetId against the given server address and the
 * pushJettyPort path, collects the body line by line and parses it as a JSON object. Invalid URLs
 * and connection or read failures are logged and return null, while a body that is not valid JSON
 * throws JSONException to the caller.
 */
package org.cocos2dx.androidPush;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpInvoker {

	public static String LOG_TAG = "cocos2dx-androidpush ";
	public static String pushJettyPort = "/androidpush";

    /**
     * Fetches the push JSON for the given monetId from the push server.
     *
     * @param serverAddress
     * @param monetId
     * @throws JSONException 
     */
    public static JSONObject getPushJsonFromServer(String serverAddress,int monetId) throws JSONException {
        URL url = null;
        HttpURLConnection connection = null;
        InputStreamReader in = null;
        try {
			// serverAddress is inserted unescaped and may carry a port, since only the scheme and
			// path are added around it.
			url = new URL("http://"+serverAddress+pushJettyPort+"?monetId="+monetId);
        } catch(MalformedURLException e) {
        	Log.d(LOG_TAG, "MalformedURLException");
        	return null;
        } 
        
        try {
                connection = (HttpURLConnection)url.openConnection();
                in = new InputStreamReader(connection.getInputStream());
                BufferedReader buffer = new BufferedReader(in);
                String inputLine = null;
                String resultDataTemp = "";
                while ((inputLine = buffer.readLine()) != null) {
                        resultDataTemp += inputLine + "\n";
                }
                // Encodes with the platform default charset and decodes as UTF-8, which leaves the
                // text unchanged where the default is UTF-8, as on Android.
                byte[] resultDataByte = resultDataTemp.getBytes();
                String resultData = new String(resultDataByte, "utf-8");
                return new JSONObject(resultData);
        } catch(IOException e) {
            Log.d(LOG_TAG, "connect push server Exception:", e);
        }  catch(NullPointerException e) {
    		Log.d(LOG_TAG, "connect push server Exception:", e);
        } finally {
                // Runs on every exit, including the successful return and a propagating
                // JSONException, and closes the reader before disconnecting.
                try {
                        if (in != null)
                                in.close();
                        if (connection != null)
                                connection.disconnect();
                } catch(IOException e) {
                	Log.d(LOG_TAG, "Disconnect Exception");
                }
        }
        return null;
	}

}
