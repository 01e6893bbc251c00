/*
 * Callbacks that AudioEncoder makes from its capture thread: start, failure, a per-buffer gate
 * deciding whether to encode, format changes and AAC output.
 */
package com.obmero.nativevideo.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

interface AudioEncoderListener
{
    void onAudioCaptureStarted();
    void onAudioCaptureFailed(Throwable t);

    boolean onAudioFrame(byte[] inputBuffer, int readResult);

    void onAudioFormatChanged(MediaFormat format);
    void onAudioEncoderData(ByteBuffer encodedBuffer, MediaCodec.BufferInfo bufferInfo, long timeMs);
}
