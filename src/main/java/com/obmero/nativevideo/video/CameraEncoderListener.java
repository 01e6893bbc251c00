package com.obmero.nativevideo.video;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface CameraEncoderListener {

    /**
     * requestData[0] is written by the implementation: bit 0 asks for the frame to be processed,
     * bit 2 asks for JPEG output. The JPEG encoder passes its capture time as both timestamps.
     */
    int onCameraFrame(long captureTimestampMs, long encoderTimestampMs, byte[] requestData);

    void onVideoFormatChanged(MediaFormat mediaFormat);

    void onVideoEncoderData(byte[] sps, byte[] pps, ByteBuffer encodedFrame, MediaCodec.BufferInfo bufferInfo, long presentationTimeMillis);

    void onJpegEncoderData(byte[] jpegImage, long presentationTimeMillis);

    void onVideoCaptureStarted(int width, int height);

    void onVideoCaptureStopped();

    void onVideoCaptureFailed(Throwable t);

    void onVideoCaptureStopping();
}
