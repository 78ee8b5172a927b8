/*
 * Static bridge for the native side. Its start and stop calls delegate to the recording and
 * playback singletons, and the managers call back through it. Each callback builds a JSON payload
 * and posts it by name through LibFuns.sendNotificationSafe.
 */
package org.cocos2dx.voice;

import android.util.Log;

import org.cocos2dx.nativelib.LibFuns;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceJNIHelp {

    private static String TAG = VoiceJNIHelp.class.getCanonicalName();
    /**
     * The errorCode values sent in notifications: 0 for success, 1 for failure.
     */
    enum RECORDERROR{
        RECORD_SUCESS(0),
        RECORD_FAIL(1);

        private int index;
        RECORDERROR(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }
    }

    /**
     * Returns false when a take is already running, or when the thread cannot be created; that
     * exception is only logged.
     */
    public static boolean startRecordVoice(String filePath){
        boolean isSucess = false;
        try {
            isSucess = RecordVoiceManager.getInstance().startRecoding(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "start record fail");

        }
        return isSucess;
    }

    /**
     * true discards the take and no record callback is sent; false saves it and reports.
     */
    public static void stopRecordVoice(boolean isCancle){
        RecordVoiceManager.getInstance().stopRecoding(isCancle);
    }


    public static boolean startPlayVoice(String filePath){
        return PlayVoiceManager.getInstance().start(filePath);
    }

    public static void stopPlayVoice(){
        PlayVoiceManager.getInstance().stop();
    }

    public static native void saveRecordFile(byte[] buffer,String filePath);

    /**
     * Posts NOTIFICATION_RECORD_CALLBACK with duration in seconds and errorCode. It is called from
     * the recording thread, not the caller's thread.
     */
    public static void finishedRecordVoice(float time,int index){
        Log.i(TAG, "start send NOTIFICATION_RECORD_CALLBACK");

        JSONObject object = new JSONObject();
        try {
            object.put("duration",time);
            object.put("errorCode",index);
        } catch (JSONException e) {

            e.printStackTrace();
            Log.e(TAG, " finished record object fail");
        }
        LibFuns.sendNotificationSafe("NOTIFICATION_RECORD_CALLBACK",object.toString());

        Log.i(TAG, "end send NOTIFICATION_RECORD_CALLBACK  value :" + object.toString() );
    }

    /**
     * Posts NOTIFICATION_PLAY_VOICE_FINISHED carrying only errorCode.
     */
    public static void finishedPlayVoice(int index){
        Log.i(TAG, "start send NOTIFICATION_PLAY_VOICE_FINISHED");

        JSONObject object = new JSONObject();
        try {
            object.put("errorCode",index);
        } catch (JSONException e) {

            e.printStackTrace();
            Log.e(TAG, " finished play object fail");

        }
        LibFuns.sendNotificationSafe("NOTIFICATION_PLAY_VOICE_FINISHED",object.toString());

        Log.i(TAG, "end send NOTIFICATION_PLAY_VOICE_FINISHED  value :" + object.toString() );

    }


}
