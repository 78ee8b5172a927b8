/*
 * Records microphone audio on a background thread, encodes each 20 ms PCM chunk to AMR in memory,
 * and writes the result with an AMR header to a path the caller gives. startRecoding sets the
 * shared volatile flags and launches a RecordingThread. stopRecoding clears the recording flag and
 * may mark the take cancelled, and the thread's loop sees this on its next pass. The thread also
 * stops itself at mMaxDuration and mutes STREAM_MUSIC while it runs. Except on cancel, it reports
 * the outcome through VoiceJNIHelp.finishedRecordVoice with the duration in whole seconds. Static
 * and private helpers convert byte pairs and compute a peak level.
 */
package org.cocos2dx.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import fentario.h5.chat.core.ptt.AmrEncoder;

import org.apache.http.util.ByteArrayBuffer;
import org.cocos2dx.lib.Cocos2dxActivity;

public class RecordVoiceManager {

    static public final String TAG = "RecordVoiceManager";

    /**
     * Consecutive message codes, running from 3500 up to 3506 for MSG_END_TRANSCODING.
     */
    public static final int MSG_START_RECODING = 3500;
    public static final int MSG_STOP_RECODING = MSG_START_RECODING + 1;
    public static final int MSG_UPDATE_VOLUME = MSG_STOP_RECODING + 1;
    public static final int MSG_CANCELED = MSG_UPDATE_VOLUME + 1;
    public static final int MSG_DURATION_TOO_SHORT = MSG_CANCELED + 1;
    public static final int MSG_START_TRANSCODING = MSG_DURATION_TOO_SHORT + 1;
    public static final int MSG_END_TRANSCODING = MSG_START_TRANSCODING + 1;

    public static final long DURATION_ONE_MINUTE = 60 * 1000;//ms
    public static final long DURATION_15_SECOND = 15 * 1000;
    public static final long DURATION_1_SECOND = 1 * 1000;
    /**
     * At 8000 Hz, mono, 16-bit, capture is 16000 bytes per second, so 320 bytes covers 20 ms.
     */
    private static final int DEFAULT_PCM_RATE_IN_HZ = 8000;

    /**
     * Volatile because the caller's thread writes it in startRecoding and stopRecoding, while the
     * recording thread reads it and also clears it at the maximum duration.
     */
    private volatile boolean isRecoding;
    private String mfilePath;
    private long mFileKey;
    private RecordingThread mRecordingThread;
    private ITaskHandler mTaskHander;
    private volatile boolean isCanceled;
    /**
     * Set by the recording thread just after capture begins, and used to measure elapsed time.
     */
    private long mStartTime;
    private long mMaxDuration = DURATION_ONE_MINUTE;
    private long mMinDuration = DURATION_1_SECOND;

    /**
     * Platform minimum buffer for the capture format. It sizes the AudioRecord buffer and the
     * starting capacity of the AMR buffer.
     */
    private int mMinBufferSize = AudioRecord.getMinBufferSize(DEFAULT_PCM_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT

    );
    private static RecordVoiceManager instance;


    /**
     * The field initializers build the AudioRecord and encoder when the thread object is created,
     * which happens on the caller's thread inside startRecoding. A failure there therefore throws
     * out of startRecoding and not from run.
     */
    class RecordingThread extends Thread {
        AudioRecord audioRecord =
                new AudioRecord(MediaRecorder.AudioSource.MIC,
                        DEFAULT_PCM_RATE_IN_HZ,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        mMinBufferSize);
        /**
         * Grows as frames are appended; it holds the whole encoded take until it is saved.
         */
        ByteArrayBuffer amrBuffer = new ByteArrayBuffer(mMinBufferSize);
        AmrEncoder amrEncoder = new AmrEncoder();

        public RecordingThread() {
        }

        /**
         * Flow: mute music, start capture, then read, encode and append until the flag clears.
         * After that it releases the recorder and saves the take or reports the outcome; the
         * finally block unmutes.
         */
        public void run() {
            byte[] pcmBuffer;
            byte[] amrData;
            AudioManager audioManager = (AudioManager) Cocos2dxActivity.getActivity().getSystemService(Context.AUDIO_SERVICE);
            // The finally block at the end unmutes this on every exit path, including failures.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            try {
                audioRecord.startRecording();
                // Taken after startRecording returns, so the time spent starting the device is not
                // counted.
                mStartTime = System.currentTimeMillis();
                long duration = 0;
                // 320 bytes is 160 samples of 2 bytes each, the 20 ms of 8 kHz audio fed to each
                // encode call.
                int unitBufferSize = 320;//=20ms；8khz，16bit，单通道
                pcmBuffer = new byte[unitBufferSize];
                // Output buffer for one encoded frame; its length is passed to encode as the
                // limit.
                amrData = new byte[200];

                amrEncoder.init();

                Log.i(TAG, "startRecording : " + mStartTime);
                try {
                    while (isRecoding) {

                        // Checked before each read. Once elapsed time reaches the limit, the flag
                        // clears so this becomes the last read, and duration is clamped. For
                        // example, 60003 ms becomes 60000.
                        duration = System.currentTimeMillis() - mStartTime;
                        if (duration >= mMaxDuration) {
                            isRecoding = false;
                            duration = mMaxDuration;
                        }
                        //从麦克风取数据(是pcm编码的数据)
                        int bufferReadResult = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                        if (bufferReadResult > 0) {
                            byte volume = getVolume(bufferReadResult, pcmBuffer);

                            //pcm数据进行amr编码
                            int amrlen = amrEncoder.encode(pcmBuffer, AmrEncoder.Mode.MR515.ordinal(), amrData,
                                    amrData.length);
                            // Non-positive results are dropped, so a chunk that fails to encode
                            // leaves no gap marker.
                            if (amrlen > 0) {
                                amrBuffer.append(amrData, 0, amrlen);//amr数据记录
                            }
                        }

                    }
                } catch (Exception e) {
                    // An error while reading or encoding ends the loop, but frames already
                    // buffered are still saved below.
                    e.printStackTrace();
                }
                audioRecord.release();
                // Nulled so the outer catch does not release it a second time.
                audioRecord = null;

                Log.i(TAG, "record fnished duration : " + duration);
                Log.i(TAG, "record fnished amrBuffer length : " + amrBuffer.length());
                // 判断录音文件是否保存并回调
                if (isCanceled) {

                    // A cancelled take is thrown away with no callback, and the flag is reset for
                    // the next session.
                    Log.i(TAG, "cancel record ");
                    isCanceled = false;

                } else if (amrBuffer.length() > 0) {
                    boolean saveSucess = saveVoiceFile(amrBuffer.toByteArray());
                    Log.i(TAG, "after save sucess :" + saveSucess);
                    if (saveSucess) {
                        // Whole seconds, because the long division happens before the float
                        // conversion: 2999 ms reports 2.
                        VoiceJNIHelp.finishedRecordVoice(duration / 1000, VoiceJNIHelp.RECORDERROR.RECORD_SUCESS.getIndex());
                    } else {
                        VoiceJNIHelp.finishedRecordVoice(0, VoiceJNIHelp.RECORDERROR.RECORD_FAIL.getIndex());
                    }

                } else {
                    // Nothing was encoded, so the take is reported as a failure with zero
                    // duration.
                    VoiceJNIHelp.finishedRecordVoice(0, VoiceJNIHelp.RECORDERROR.RECORD_FAIL.getIndex());
                }

            } catch (Exception e) {

                // Reached when capture start or encoder setup throws. Clearing the flag lets
                // isRecording turn false once the thread ends.
                isRecoding = false;
                if (audioRecord != null) {
                    audioRecord.release();
                }
                VoiceJNIHelp.finishedRecordVoice(0, VoiceJNIHelp.RECORDERROR.RECORD_FAIL.getIndex());

            } finally {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }

        }

        /**
         * Replaces any existing file with the six header bytes followed by the AMR frames. It
         * returns false on an IOException, and closes the stream in both cases.
         */
        private boolean saveVoiceFile(byte[] bytes) {
            Log.i(TAG, "write file path : " + mfilePath);
            boolean ret = false;
            File file = new File(mfilePath);
            if (file.exists()) {
                file.delete();
            }
            Log.i(TAG, "amr file size : " + bytes.length);
            FileOutputStream fs = null;
            try {

                // AMR 文件头 "#!AMR\n"
                byte b[] = {35, 33, 65, 77, 82, 10};
                fs = new FileOutputStream(file);
                fs.write(b, 0, b.length);
                fs.write(bytes, 0, bytes.length);
                fs.flush();

                Log.i(TAG, "save finished : " + mfilePath);
                ret = true;
            } catch (IOException e) {

                mfilePath = null;
                e.printStackTrace();
                Log.i(TAG, "save fail : " + mfilePath);
            } finally {
                if (fs != null) {
                    try {
                        fs.close();
                    } catch (IOException ee) {
                        ee.printStackTrace();
                    }
                }
            }
            return ret;
        }


    }

    public RecordVoiceManager() {
        super();

        Log.i(TAG, "mMinBufferSize = " + mMinBufferSize);
    }

    public static synchronized RecordVoiceManager getInstance() {
        if (instance == null) {
            instance = new RecordVoiceManager();
        }
        return instance;
    }


    public void onInitApp() {

    }

    /**
     * Returns false without doing anything while a take is still running or being saved.
     */
    public boolean startRecoding(String filePath) throws Exception {
        boolean startSucess = false;
        if (!isRecording()) {
            Log.i(TAG, "yyyyy  public void startRecoding(long fileKey) {");

            Log.i(TAG, "record file path : " + mfilePath);

            mfilePath = filePath;
            isCanceled = false;
            // Must be true before the thread starts, or its loop would exit at once.
            isRecoding = true;

            try {

                mRecordingThread = new RecordingThread();
                mRecordingThread.start();
                startSucess = true;
            } catch (Exception e) {
                // Resets the flag so a later start is not blocked, then passes the error up to the
                // caller.
                isRecoding = false;
                throw e;
            }
        }
        return startSucess;
    }

    /**
     * Does not wait for the thread; the result arrives later through the thread's callback.
     * isCanceled is set first, so the thread sees it by the time its loop exits.
     */
    public void stopRecoding(boolean canceled) {
        Log.i(TAG, "yyyyy  public void stopRecoding(boolean cancel) {");
        isCanceled = canceled;
        isRecoding = false;

    }

    public boolean isRecording() {
        // Stays true after the flag clears while the thread is still alive and saving, so a new
        // take cannot overlap.
        return mRecordingThread == null ? isRecoding : isRecoding || mRecordingThread.isAlive();
    }


    public static char byteToChar(byte[] b) {
        // Big-endian pair: {0x12, 0x34} gives 0x1234. Needs at least two bytes.
        return (char) (((b[0] & 255) << 8) | (b[1] & 255));

    }

    //计算pcm数据的峰值音量等级
    private byte getVolume(int bufferReadResult, byte[] pcmBuffer) {


        // One sample per two bytes read; an odd trailing byte is ignored.
        short[] shortPcmBuffer = new short[bufferReadResult / 2];
        int byteIndex = 0;
        for (int i = 0; i < shortPcmBuffer.length; i++) {
            shortPcmBuffer[i] = getShort(new byte[]{pcmBuffer[byteIndex], pcmBuffer[byteIndex + 1]}, 0);
            byteIndex = byteIndex + 2;
        }
        return getWaveLevel(shortPcmBuffer, shortPcmBuffer.length);
    }


    private short getShort(byte[] buffer, int offset) {
        // Little-endian, as the PCM data is: {0x34, 0x12} gives 0x1234.
        return (short) (((buffer[offset + 1] & 0xff) << 8) | (buffer[offset + 0] & 0xff));
    }

    //获取当前音量的最大值与最小值
    private byte getWaveLevel(short[] pcmBuffer, int pcmFrameSize) {
        // yMax and yMin start at 0, and the one with the larger magnitude wins; its high byte is
        // then made positive. For example, a peak of 12800 gives 50, and a trough of -12800 also
        // gives 50.
        short y;
        byte result = 0;
        short yMax = 0;
        short yMin = 0;
        for (int j = 0; j < pcmFrameSize; j++) {
            y = pcmBuffer[j];
            if (y > yMax) yMax = y;
            if (y < yMin) yMin = y;
        }
        if (Math.abs(yMax) > Math.abs(yMin)) {
            result = (byte) (yMax >> 8);
        } else {
            result = (byte) (yMin >> 8);
        }
        return (byte) Math.abs(result);
    }

    /**
     * Creates the file empty if it is missing; a creation error is only printed. It then prints
     * the file's name, paths, size and modification time to standard output.
     */
    public static void createFile(String filePath) {
        File f = new File(filePath);
        // 如果文件不存在，则新建一个
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String name = f.getName();
        String path = f.getPath();
        String absPath = f.getAbsolutePath();
        String parent = f.getParent();
        long fileSize = f.length();
        long lastTime = f.lastModified();
        System.out.println("文件名:" + name);
        System.out.println("文件路径:" + path);
        System.out.println("文件的绝对路径:" + absPath);
        System.out.println("文件的父文件路径:" + parent);
        System.out.println("文件的大小:" + fileSize);
        System.out.println("文件最后一次修改时间:" + lastTime);

    }

    public static void main(String[] args) {
        createFile("/Users/someuser/Downloads/abc.text");
    }


}
