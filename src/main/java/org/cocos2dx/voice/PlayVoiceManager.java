/*
 * Plays a voice file through a process-wide MediaPlayer, holding transient audio focus while it
 * plays and reporting the end to the native side through VoiceJNIHelp.finishedPlayVoice. onInitApp
 * must run before start, stop or any player callback, because they all use the AudioManager it
 * fetches. start drops any earlier player, then builds, prepares and starts a new one. Completion,
 * error and stop each release the player, clear the playing flag, abandon focus and unmute
 * STREAM_MUSIC, which recording mutes. Completion reports the success code; an error or a failed
 * start reports the failure code.
 */
package org.cocos2dx.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PlayVoiceManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final String TAG = PlayVoiceManager.class.getSimpleName();

    private static PlayVoiceManager instance;
    private boolean isPlaying = false;
    private String filePath;
    private MediaPlayer mPlayer;
    /**
     * Stream for the current player, picked in createAndStartPlayer; STREAM_RING until the first
     * playback.
     */
    private int mCurrentAudioStream = AudioManager.STREAM_RING;
    private AudioManager mAudioManager;
    private int mMaxMusicVolume;
    private int mMaxCallVolume;
    private int mCachedMusicVolume = -1;
    private int mCachedCallVolume = -1;
    /**
     * Tracks whether focus is held, so repeated requests or abandons do nothing; the focus
     * listener below also updates it.
     */
    private boolean mAudioFocus = false;

    public PlayVoiceManager() {
        super();
    }

    public static synchronized PlayVoiceManager getInstance() {
        if (instance == null) {
            instance = new PlayVoiceManager();
        }
        return instance;
    }

    /**
     * Either a Bluetooth A2DP route or a wired headset counts, and either one sends playback to
     * the call stream.
     */
    private boolean isHeadsetOn() {
        return mAudioManager.isBluetoothA2dpOn() || mAudioManager.isWiredHeadsetOn();
    }

    /**
     * Returns true once playback has begun. On failure it also posts RECORD_FAIL to the native
     * side and gives focus back, so callers get both the false result and a notification.
     */
    public boolean start(String filePath) {
        Log.i(TAG, "start play voice + path" + filePath);
        requestAudioFocus();

        boolean play = false;

        // A second start cuts off the clip that is playing without firing its completion callback.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;

        }

        try {
            mPlayer = createAndStartPlayer(true, filePath);

            isPlaying = true;

            play = true;
        } catch (Exception e) {
            Log.e(TAG, "prepare() failed");
            VoiceJNIHelp.finishedPlayVoice(VoiceJNIHelp.RECORDERROR.RECORD_FAIL.getIndex());
            abandonAudioFocus();
            play = false;
        }
        return play;

    }

    public void stop() {
        Log.i(TAG, "stop play voice");
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
                Log.i(TAG, "Stop sucess");
            }
            mPlayer.release();
            mPlayer = null;
            isPlaying = false;
        }
        abandonAudioFocus();

    }

    /**
     * start passes true, so the stream becomes STREAM_RING without a headset and STREAM_VOICE_CALL
     * with one. prepare() is synchronous and blocks the caller until the file is ready. On any
     * exception the new player is released before rethrowing, so no half-built instance is left
     * behind.
     */
    private MediaPlayer createAndStartPlayer(final boolean isLoudSpeaker, final String dataSourcePath)
            throws Exception {

        MediaPlayer mp = new MediaPlayer();

        mCurrentAudioStream = (isLoudSpeaker && !isHeadsetOn()) ?
                AudioManager.STREAM_RING : AudioManager.STREAM_VOICE_CALL;

        mp.setAudioStreamType(mCurrentAudioStream);
        try {
            mp.setDataSource(dataSourcePath);

            Log.i(TAG, "Build: Brand: " + Build.BRAND
                    + " Device: " + Build.DEVICE
                    + " Hardware: " + Build.HARDWARE
                    + " Host: " + Build.HOST
                    + " ID: " + Build.ID
                    + " Manufacturer: " + Build.MANUFACTURER
                    + " Model: " + Build.MODEL
                    + " Product: " + Build.PRODUCT);


            // These callbacks route back to onCompletion and onError below, which clear this
            // object's state.
            mp.setOnCompletionListener(this);
            mp.setOnErrorListener(this);
            mp.setVolume(1, 1);
            mp.setLooping(false);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            mp.release();
            throw e;
        }


        return mp;
    }


    /**
     * Must run before any other method, since mAudioManager is null until now; it also reads the
     * maximum music and call volumes.
     */
    public void onInitApp() {
        Log.i(TAG, "onInitApp");
        mAudioManager = (AudioManager) Cocos2dxActivity.getActivity().getSystemService(Context.AUDIO_SERVICE);
        mMaxMusicVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mMaxCallVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

    }


    /**
     * Asks for transient focus on STREAM_RING. A denial is only logged, and start goes on playing
     * anyway.
     */
    public void requestAudioFocus() {
        Log.v(TAG, "requestAudioFocus mAudioFocus = " + mAudioFocus);
        if (!mAudioFocus) {
            int result = mAudioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_RING,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocus = true;
            } else {
                Log.e(TAG, "AudioManager request Audio Focus result = " + result);
            }
        }
    }

    public void abandonAudioFocus() {
        Log.v(TAG, "abandonAudioFocus mAudioFocus = " + mAudioFocus);
        if (mAudioFocus) {
            mAudioManager.abandonAudioFocus(afChangeListener);
            mAudioFocus = false;
        }
    }

    /**
     * Keeps mAudioFocus in step with the system. Any loss clears it, so the next start asks again;
     * any gain sets it.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    mAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    mAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioFocus = false;
                    break;
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK: {
                    Log.i(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                    mAudioFocus = true;
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT: {
                    Log.i(TAG, "AudioFocusChange AUDIOFOCUS_GAIN_TRANSIENT");
                    mAudioFocus = true;
                    break;
                }
                case AudioManager.AUDIOFOCUS_GAIN: {
                    Log.i(TAG, "AudioFocusChange AUDIOFOCUS_GAIN");
                    mAudioFocus = true;
                    break;
                }
                default: {
                    Log.i(TAG, "AudioFocusChange focus = " + focusChange);
                    break;
                }
            }
        }
    };

    /**
     * Normal end of a clip: frees the player, resets the flags and focus, then tells the native
     * side with the success code.
     */
    public void onCompletion(MediaPlayer mp) {
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        Log.i(TAG, "onCompletion");
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        isPlaying = false;
        abandonAudioFocus();
        VoiceJNIHelp.finishedPlayVoice(VoiceJNIHelp.RECORDERROR.RECORD_SUCESS.getIndex());
    }

    /**
     * Cleans up the same way as completion but reports the failure code. Returning false tells
     * MediaPlayer the error was not handled here.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "onError + what :" + what + " extra : " + extra);
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        isPlaying = false;
        abandonAudioFocus();
        VoiceJNIHelp.finishedPlayVoice(VoiceJNIHelp.RECORDERROR.RECORD_FAIL.getIndex());
        return false;
    }

}
