/*
 * Holds the single log tag that the audio classes pass to Log calls.
 */
package com.obmero.nativevideo.log;

public class LogUtils {
    public static String TAG = "NativeVideo";
}
