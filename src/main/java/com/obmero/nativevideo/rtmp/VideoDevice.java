/*
 * Connects a native video pipeline to an Android camera encoder. start picks an H.264 encoder when
 * the device supports it and a motion-JPEG one otherwise. The encoder reports back through the
 * CameraEncoderListener methods, which forward frames and events to native callbacks and post
 * notification bundles. State turns STARTED only when the encoder reports that capture started,
 * not when start returns. pause drops the encoder but keeps the settings so resume can rebuild it,
 * failure sets FAILED, and stop is what returns to IDLE so that start works again.
 */
package com.obmero.nativevideo.rtmp;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.video.CameraEncoder;
import com.obmero.nativevideo.video.CameraEncoderH264;
import com.obmero.nativevideo.video.CameraEncoderJpegImpl;
import com.obmero.nativevideo.video.CameraEncoderListener;
import com.obmero.nativevideo.video.CameraOrientation;
import com.obmero.nativevideo.video.CameraPosition;
import com.obmero.nativevideo.video.H264Encoder;
import com.spotify.jni.NativeObject;

import java.nio.ByteBuffer;

public class VideoDevice extends NativeObject implements CameraEncoderListener
{
    /**
     * Bit flags meant to be combined with bitwise OR; each one is a distinct power of two.
     */
    public static final int FLAG_ENCODE_CAMERA_FRAME = 1;
    public static final int FLAG_FORCE_KEY_FRAME = 2;
    public static final int FLAG_ENCODE_MOTION_JPEG = 4;
    public static final int FLAG_ENCODE_FLUSH_ENCODER = 8;
    public static final int FLAG_ENCODE_NULL = 16;

    private enum State {
        IDLE,
        STARTED,
        PAUSED,
        FAILED
    }

    /**
     * Values for the "event" key in bundles posted to NotificationCenter; the width, height, zoom
     * and torch keys appear only in the started bundle.
     */
    public static final String NOTIFICATION_STARTED = "started";
    public static final String NOTIFICATION_STOPPING = "stopping";
    public static final String NOTIFICATION_STOPPED = "stopped";
    public static final String NOTIFICATION_STARTED_WIDTH = "width";
    public static final String NOTIFICATION_STARTED_HEIGHT = "height";
    public static final String NOTIFICATION_STARTED_MAX_ZOOM = "maxZoom";
    public static final String NOTIFICATION_STARTED_ZOOM_SUPPORTED = "isZoomSupported";
    public static final String NOTIFICATION_STARTED_IS_TORCH_SUPPORTED = "isTorchSupported";

    /**
     * Non-null from start until pause or stop, and replaced on every start; the camera queries
     * below rely on it being null outside STARTED.
     */
    private CameraEncoder mCameraEncoder;
    private State mState = State.IDLE;

    private int mWidth, mHeight, mFps;
    private int mPreviewWidth, mPreviewHeight;
    private int mEncoderWidth, mEncoderHeight;
    private int mBitrate;
    private int mKeyFrameInterval;
    private int mJpegEncoderQuality;

    /**
     * Reused copy target for encoded H.264 frames; it only grows, so it stays as large as the
     * biggest frame seen.
     */
    private byte[] mTempBuffer = new byte[1024];

    public VideoDevice() {}

    /**
     * Entry point for raw native enum values; it passes the preview size as the encoder size too,
     * so the encoder output matches the preview.
     */
    public void start(final int cameraPosition, final int cameraOrientation, int width, int height, int fps,
                      int previewWidth, int previewHeight,
                      int bitrate, int keyFrameInterval, int jpegEncoderQuality)
    {
        start(CameraPosition.FromNativeValue(cameraPosition),
                CameraOrientation.FromNativeValue(cameraOrientation),
                width, height, fps, previewWidth, previewHeight, previewWidth, previewHeight,
                bitrate, keyFrameInterval, jpegEncoderQuality);
    }

    /**
     * Stores every setting so that resume can replay them, then builds and starts an encoder;
     * mState is left unchanged here and becomes STARTED in onVideoCaptureStarted.
     */
    public void start(CameraPosition cameraPosition, CameraOrientation cameraOrientation,
                      int width, int height, int fps,
                      int previewWidth, int previewHeight,
                      int encoderWidth, int encoderHeight,
                      int bitrate, int keyFrameInterval, int jpegEncoderQuality)
    {
        // Only IDLE or PAUSED may start; after a failure, stop must run first to reset the state
        // to IDLE.
        if (mState != State.IDLE && mState != State.PAUSED) {
            throw new IllegalStateException("Device has been started already");
        }

        mWidth = width; mHeight = height; mFps = fps;
        mPreviewWidth = previewWidth; mPreviewHeight = previewHeight;
        mEncoderWidth = encoderWidth; mEncoderHeight = encoderHeight;
        mBitrate = bitrate;
        mKeyFrameInterval = keyFrameInterval;
        mJpegEncoderQuality = jpegEncoderQuality;

        //H.264 encoder takes the key frame interval in seconds. Must be at least 1.
        int keyFrameIntervalInSeconds = Math.max(1, keyFrameInterval / fps);

        // keyFrameInterval is divided by fps with integer division and floored at 1: 60 frames at
        // 30 fps gives 2 seconds, while 15 at 30 gives 0 and so 1. An fps of zero throws
        // ArithmeticException before any encoder is built.
        if (isH264Supported())
        {
            // Uses the AvSync clock and preview surface held by NativeVideo.
            mCameraEncoder = CameraEncoderH264.Create(NativeVideo.INSTANCE.getApplicationContext(),
                    NativeVideo.INSTANCE.getAvSync(), cameraPosition, cameraOrientation, width, height, fps,
                    previewWidth, previewHeight,
                    encoderWidth, encoderHeight,
                    bitrate, keyFrameIntervalInSeconds,
                    NativeVideo.INSTANCE.getPreviewSurface(), this);
        }
        else
        {
            //ignore preview width and height for motion jpeg: just read them from capture size
            mCameraEncoder = new CameraEncoderJpegImpl(null, //no context
                    cameraPosition, width, height, fps, jpegEncoderQuality,
                    this);
        }

        // The outcome comes back through onVideoCaptureStarted or onVideoCaptureFailed, and those
        // are what change mState.
        mCameraEncoder.startCapture();
    }

    public void pause()
    {
        // Pausing from any state other than STARTED only logs.
        if (mState != State.STARTED){
            Log.i( LogUtils.TAG,"Cannot pause video device that has not started yet");
        }
        else
        {
            mState = State.PAUSED;
            Log.i( LogUtils.TAG, "Pausing video device");
            // The encoder is stopped and dropped rather than kept; resume builds a new one from
            // the stored settings.
            mCameraEncoder.stopCapture();
            mCameraEncoder = null;
        }
    }

    public void resume(CameraPosition position, CameraOrientation orientation)
    {
        // Requires PAUSED with no encoder, so a second resume that arrives after start but before
        // onVideoCaptureStarted sees a non-null encoder and is refused.
        if (mState != State.PAUSED || mCameraEncoder != null) {
            Log.e( LogUtils.TAG, "Cannot resume video device that has not been paused");
            return;
        }

        Log.i( LogUtils.TAG, "Resuming video device");
        // Replays the stored key-frame interval in frames, so start derives the seconds value
        // again from the same fps.
        start(position, orientation,
                mWidth, mHeight, mFps,
                mPreviewWidth, mPreviewHeight,
                mEncoderWidth, mEncoderHeight,
                mBitrate, mKeyFrameInterval, mJpegEncoderQuality);
    }

    public void stop()
    {
        if (mCameraEncoder != null) {
            mCameraEncoder.stopCapture();
            mCameraEncoder = null;
        }
        // The device is cleared and the state reset to IDLE even when no encoder exists, and this
        // is the only way out of FAILED.
        NativeVideo.INSTANCE.setActiveVideoDevice(null);
        mState = State.IDLE;
    }

    public boolean isH264Supported() {
        return H264Encoder.IsH264Supported();
    }

    /**
     * Only logs; the value is not stored, so a later resume still uses the bitrate given to start.
     */
    public void setBitrate(int bitrate) {
        Log.w(LogUtils.TAG, "Android does not support setting bitrate on the fly!");
    }

    /**
     * Also only logs; it takes no argument and changes nothing.
     */
    public void setKeyFrameInterval() {
        Log.w(LogUtils.TAG, "Android does not support setting keyframe interval on the fly!");
    }

    public void updateCameraOrientation() {
        if (mCameraEncoder != null) {
            mCameraEncoder.updateDisplayOrientation();
        }
    }

    void updatePreviewSize(int width, int height) {
        if (mCameraEncoder != null) {
            mCameraEncoder.updatePreviewSize(width, height);
        }
    }

    /**
     * Each camera query checks for STARTED because mCameraEncoder is null while idle or paused;
     * the defaults are zoom 1, zoom unsupported and no torch.
     */
    double getMaxZoom() {
        return (mState == State.STARTED) ? mCameraEncoder.getMaxZoomFactor() : 1;
    }

    boolean isZoomSupported() {
        return (mState == State.STARTED) ? mCameraEncoder.isZoomSupported() : false;
    }

    void setZoom(double zoom) {
        if (mState == State.STARTED) {
            mCameraEncoder.setZoomFactor(zoom);
        }
    }

    boolean isTorchSupported() {
        return (mState == State.STARTED) ? mCameraEncoder.isTorchSupported() : false;
    }

    void setTorch(boolean isOn) {
        if (mState == State.STARTED) {
            mCameraEncoder.setTorchState(isOn);
        }
    }

    /**
     * Null unless STARTED; it pairs with releaseEncodedFrameBuffer, which is likewise skipped
     * outside STARTED.
     */
    ByteBuffer getLastEncodedFrame() {
        return (mState == State.STARTED) ? mCameraEncoder.getLastEncodedFrame() : null;
    }

    void releaseEncodedFrameBuffer() {
        if (mState == State.STARTED) {
            mCameraEncoder.releaseEncodedFrameBuffer();
        }
    }

    /**
     * Reports the encoder's preview size rather than the configured capture size, or 0 when not
     * started.
     */
    int getLastEncodedFrameWidth() {
        return mState == State.STARTED ? mCameraEncoder.getPreviewWidth() : 0;
    }

    int getLastEncodedFrameHeight() {
        return mState == State.STARTED ? mCameraEncoder.getPreviewHeight() : 0;
    }

    @Override
    public void onVideoCaptureFailed(Throwable t) {
        // A null throwable yields an empty message for the native callback.
        String errorMessage = t != null ? t.getMessage() : "";
        Log.e(LogUtils.TAG, "Video capture failed " + errorMessage);
        // The device is unregistered before the native failure callback, and FAILED blocks start
        // until stop is called.
        NativeVideo.INSTANCE.setActiveVideoDevice(null);
        mState = State.FAILED;
        OnDeviceFailed(errorMessage);
    }

    @Override
    public void onVideoCaptureStarted(int previewWidth, int previewHeight) {
        // Only the first start registers the device and calls OnDeviceStarted; a pause and resume
        // cycle skips both.
        boolean wasPaused = mState == State.PAUSED;
        // Set before the bundle is built so that getMaxZoom, isZoomSupported and isTorchSupported
        // read the live encoder instead of returning defaults.
        mState = State.STARTED;

        if (!wasPaused)
        {
            NativeVideo.INSTANCE.setActiveVideoDevice(this);
            OnDeviceStarted();
        }

        //Create bundle with video parameters
        Bundle params = new Bundle();
        params.putString( "event", NOTIFICATION_STARTED);
        params.putInt( NOTIFICATION_STARTED_WIDTH, previewWidth);
        params.putInt( NOTIFICATION_STARTED_HEIGHT, previewHeight);
        params.putDouble( NOTIFICATION_STARTED_MAX_ZOOM, getMaxZoom());
        params.putBoolean( NOTIFICATION_STARTED_ZOOM_SUPPORTED, isZoomSupported());
        params.putBoolean( NOTIFICATION_STARTED_IS_TORCH_SUPPORTED, isTorchSupported());
        // Posted on every start, including after resume, with the preview size that the encoder
        // reports.
        NotificationCenter.postNotification(NativeVideo.INSTANCE.getApplicationContext(),
                NotificationCenter.NotificationType.VIDEO_DEVICE,params);
    }

    @Override
    public void onVideoCaptureStopping() {
        Bundle params = new Bundle();
        params.putString( "event", NOTIFICATION_STOPPING);
        NotificationCenter.postNotification(NativeVideo.INSTANCE.getApplicationContext(), NotificationCenter.NotificationType.VIDEO_DEVICE, params);
    }

    @Override
    public void onVideoCaptureStopped() {
        Bundle params = new Bundle();
        params.putString( "event", NOTIFICATION_STOPPED);
        NotificationCenter.postNotification(NativeVideo.INSTANCE.getApplicationContext(), NotificationCenter.NotificationType.VIDEO_DEVICE, params);
    }

    @Override
    public int onCameraFrame(long timestampMs, long encoderTimestampMs, byte[] requestData) {
        // The native callback's int result is passed back to the encoder unchanged.
        return OnCameraFrameCallback(timestampMs, encoderTimestampMs, requestData);
    }

    @Override
    public void onVideoEncoderData(byte[] spsData, byte[] ppsData, ByteBuffer frame, MediaCodec.BufferInfo info, long timestampMs)
    {
        // The key-frame bit is tested on the codec flags, and any nonzero masked value counts.
        boolean isKeyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0;

        //Read frame data from the buffer
        int frameLength = frame.remaining();
        // The array is replaced only when a frame exceeds it, so bytes past frameLength can be
        // stale from earlier frames; this is why the native side gets the length explicitly and
        // why each call overwrites the previous frame's data.
        if (mTempBuffer.length < frameLength) {
            mTempBuffer = new byte[frameLength];
        }
        // Reads all remaining bytes, which moves the frame buffer's position to its limit.
        frame.get(mTempBuffer, 0, frameLength);

        //Set frame length for NALU data in the first 4 bytes
        int naluDataLength = frameLength - 4;
        // Overwrites the first four bytes with the big-endian length of the rest: a 1004-byte
        // frame gives 1000 = 0x000003E8, written as 00 00 03 E8.
        mTempBuffer[0] = (byte)(naluDataLength >>> 24);
        mTempBuffer[1] = (byte)(naluDataLength >>> 16);
        mTempBuffer[2] = (byte)(naluDataLength >>> 8);
        mTempBuffer[3] = (byte)naluDataLength;

        //Pass the frame to user
        OnEncoderCallback(isKeyFrame, spsData, ppsData, mTempBuffer, frameLength, timestampMs);
    }

    @Override
    public void onJpegEncoderData(byte[] data, long timestampMs) {
        OnJpegEncoderCallback(data, timestampMs);
    }

    /**
     * Format changes are ignored here; SPS and PPS reach native with each frame through
     * onVideoEncoderData.
     */
    @Override
    public void onVideoFormatChanged(MediaFormat outputFormat) {
    }

    public native void OnEncoderCallback(boolean isKeyFrame, byte[] spsData, byte[] ppsData, byte[] frame, int frameLength, long timestampMs);
    public native void OnJpegEncoderCallback(byte[] jpegData, long timestampMs);
    public native int OnCameraFrameCallback(long timestampMs, long encoderTimestampMs, byte[] requestData);

    public native void OnDeviceStarted();
    public native void OnDeviceFailed(String error);

    @Override
    public native void destroy();
}
