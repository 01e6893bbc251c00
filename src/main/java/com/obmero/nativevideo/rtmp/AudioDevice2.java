/*
 * Manages only audio focus and audio mode for a native engine that does its own audio I/O.
 * requestAudioFocus reads the output sample rate and burst size, then polls for focus on a timer
 * thread. Once focus is granted, gotAudioFocus switches to communication mode with speakerphone on
 * and passes the stored values to OnGotAudioFocus. Later focus changes come through
 * onAudioFocusChange: a loss abandons focus and reports OnLostAudioFocus, and a gain reports focus
 * again with the same values.
 */
package com.obmero.nativevideo.rtmp;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.spotify.jni.NativeObject;

import java.util.Timer;
import java.util.TimerTask;

public class AudioDevice2 extends NativeObject implements AudioManager.OnAudioFocusChangeListener {

    // ---------- NATIVE CALLBACKS ----------

    @Override
    public native void destroy();

    // Called when audio focus is obtained.
    public native void OnGotAudioFocus(int sampleRateHz, int framesPerBurst);

    /**
     * isTransient is true for a transient loss and false for a permanent one.
     */
    public native void OnLostAudioFocus(boolean isTransient);

    private AudioManager mAudioManager;
    private Timer mRetryTimer;
    private int mDefaultSampleRate;
    private int mDefaultFramesPerBurst;
    /**
     * True between gotAudioFocus and abandonAudioFocus; guards both against repeats.
     */
    private boolean mGotAudioFocus;

    /**
     * A gain reuses the sample rate and burst size stored by the last requestAudioFocus call.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i(LogUtils.TAG, "onAudioFocusChange() " + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            lostAudioFocus(true);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            lostAudioFocus(false);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            gotAudioFocus(mDefaultSampleRate, mDefaultFramesPerBurst);
        }
    }

    /**
     * Reads the output sample rate and burst size, then retries the focus request every 2 s until
     * it is granted. A second call while focus is held does nothing; one while the retry is still
     * pending replaces that retry.
     */
    public synchronized void requestAudioFocus() {
        if (mGotAudioFocus) return;

        this.mAudioManager = (AudioManager) NativeVideo.INSTANCE.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        String sampleRateStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBurstStr = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // parseInt throws NumberFormatException if either property is null or not a number, before
        // any retry is scheduled.
        mDefaultSampleRate = Integer.parseInt(sampleRateStr);
        mDefaultFramesPerBurst = Integer.parseInt(framesPerBurstStr);
        Log.i(LogUtils.TAG, "requestAudioFocus() defaultSampleRate: " + mDefaultSampleRate + " defaultFramesPerBurst: " + mDefaultFramesPerBurst);

        if (mRetryTimer != null)
            mRetryTimer.cancel();
        mRetryTimer = new Timer();
        mRetryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Serialized with abandonAudioFocus, which may have ended the retry meanwhile.
                synchronized (AudioDevice2.this) {
                    if (mRetryTimer == null) return;
                    Log.i(LogUtils.TAG, "Trying to get audio focus...");

                    if (mAudioManager.requestAudioFocus(AudioDevice2.this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mRetryTimer.cancel();
                        mRetryTimer = null;
                        gotAudioFocus(mDefaultSampleRate, mDefaultFramesPerBurst);
                    }
                }
            }
        }, 0, 2000);

    }

    /**
     * Cancels a pending retry even when focus was never obtained, and only restores the audio mode
     * if focus was held.
     */
    public synchronized void abandonAudioFocus() {

        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            mRetryTimer = null;
        }
        if (!mGotAudioFocus) return;

        Log.i(LogUtils.TAG, "abandonAudioFocus()");

        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.abandonAudioFocus(this);

        mGotAudioFocus = false;
    }

    /**
     * Called with this object's lock held from the retry task, or from the focus listener.
     */
    private void gotAudioFocus(int defaultSampleRate, int defaultFramesPerBurst) {

        Log.i(LogUtils.TAG, "gotAudioFocus()");
        mGotAudioFocus = true;

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(true);

        OnGotAudioFocus(defaultSampleRate, defaultFramesPerBurst);
    }

    /**
     * Focus is released and mGotAudioFocus cleared before native is told, so a later
     * requestAudioFocus starts a fresh retry.
     */
    private void lostAudioFocus(boolean isTransient) {

        abandonAudioFocus();

        OnLostAudioFocus(isTransient);
    }
}
