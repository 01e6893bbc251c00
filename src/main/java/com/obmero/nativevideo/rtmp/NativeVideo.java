/*
 * Single-instance facade over a native session library. It loads the library, keeps the
 * application context that the audio classes use, and forwards connect, publish, subscribe and
 * server calls to native methods, turning false results into NativeVideoException. Camera and
 * preview controls go to the VideoDevice registered through setActiveVideoDevice, under LOCK, and
 * return neutral values when none is set. initialise must run first, and connect comes before
 * publish and subscribe.
 */
package com.obmero.nativevideo.rtmp;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.obmero.nativevideo.video.AvSync;
import com.obmero.nativevideo.video.CameraOrientation;
import com.obmero.nativevideo.video.CameraPosition;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum NativeVideo {

    INSTANCE;

    /**
     * Guards ACTIVE_VIDEO_DEVICE and mVideoDecoders; the preview surface and AvSync are not
     * covered by it.
     */
    private static final Object LOCK = new Object();
    // The video device currently in use
    private static VideoDevice ACTIVE_VIDEO_DEVICE = null;

    public static class NativeVideoException extends RuntimeException {
        public NativeVideoException(String message) {
            super(message);
        }
    }

    static {
        // Loads the native library
        System.loadLibrary("native-video");
    }

    /**
     * Null until initialise; AudioDevice and AudioDevice2 dereference it when they look up the
     * audio service.
     */
    private Context mContext = null;
    private AvSync mAvSync = null;
    private SurfaceTexture mPreviewSurface = null;
    /**
     * Decoders keyed by native video device id; cleared on disconnect.
     */
    private Map<String, VideoDecoder> mVideoDecoders = new HashMap<>();

    // Called at startup. Must be called before an instance is used.
    public void initialise(Context context) {
        mContext = context;
    }

    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * A SessionRoomHandler is given the context before registration, so initialise must already
     * have run.
     */
    public void setHandler(SessionRoomListener handler) {

        Objects.requireNonNull(handler, "Handler cannot be null");

        if (handler instanceof SessionRoomHandler) {
            ((SessionRoomHandler)handler).setup(mContext);
        }

        nativeSetSessionRoomListener(handler);
    }

    /**
     * Creates a fresh AvSync and destroys any previous session room before creating the new one.
     */
    public void connect(String url, int port, boolean ssl,
                        String appName, String username, String password) {

        mAvSync = new AvSync();

        nativeDestroySessionRoom();

        if (!nativeCreateSessionRoom(url, port, ssl, appName, username, password)) {
            throw new NativeVideoException("Failed to create session room");
        }
    }

    /**
     * Drops the AvSync, the preview surface and every registered decoder after the native room is
     * destroyed.
     */
    public void disconnect() {
        nativeDestroySessionRoom();
        mAvSync = null;
        mPreviewSurface = null;
        synchronized (LOCK) {
            mVideoDecoders.clear();
        }
    }

    public int getPingMs() {
        return nativeGetPingMs();
    }

    /**
     * Publishes with no preview surface, using device orientation and the back camera.
     */
    public void publish() {
        publish(null, CameraOrientation.DEVICE, CameraPosition.BACK);
    }

    public void publish(
            SurfaceTexture previewSurface,
            CameraOrientation orientation,
            CameraPosition position) {

        // Stored before the native call and left set even if publishing fails.
        mPreviewSurface = previewSurface;

        if (!nativePublishMedia(orientation.getNativeValue(), position.getNativeValue())) {
            throw new NativeVideoException("Failed to publish media");
        }
    }

    public void pauseVideoDevice() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.pause();
            }
        }
    }

    public void resumeVideoDevice(SurfaceTexture newSurface,
                                  CameraPosition cameraPosition,
                                  CameraOrientation orientation) {

        // The new surface is stored even when no video device is active.
        mPreviewSurface = newSurface;
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.resume(cameraPosition, orientation);
            }
        }
    }

    public void onVideoDevicePreviewSizeChanged(int previewWidth, int previewHeight) {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.updatePreviewSize(previewWidth, previewHeight);
            }
        }
    }

    public void unpublishAll() {
        mPreviewSurface = null;
        nativeUnpublishMedia();
    }

    public void callServerMethod(String methodName, String parameters) {
        nativeCallServerMethod(methodName, parameters);
    }

    public String getClientId() {
        return nativeGetClientId();
    }

    public void subscribe(String remoteClientId) {
        if (!nativeSubscribeToClient(remoteClientId)) {
            throw new NativeVideoException("Failed to subscribe to client " +
                    remoteClientId);
        }
    }

    public void unsubscribeFromAllClients() {
        nativeUnsubscribeFromAllClients();
    }

    public void unsubscribeFromClient(String remoteClientId) {
        nativeUnsubscribeFromClient(remoteClientId);
    }

    public boolean isZoomSupported() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.isZoomSupported();
            }
        }
        return false;
    }

    /**
     * 1.0 means no zoom when no device is active.
     */
    public double getMaxZoom() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.getMaxZoom();
            }
        }
        return 1.0;
    }

    public void setZoom(double zoom) {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.setZoom(zoom);
            }
        }
    }

    public boolean isTorchSupported() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.isTorchSupported();
            }
        }
        return false;
    }

    public void setTorch(boolean enabled) {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.setTorch(enabled);
            }
        }
    }

    /**
     * Returns null when no device is active; the buffer should be handed back through
     * releaseEncodedFrameBuffer.
     */
    public ByteBuffer getLastEncodedFrame() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.getLastEncodedFrame();
            }
            return null;
        }
    }

    public void releaseEncodedFrameBuffer() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                ACTIVE_VIDEO_DEVICE.releaseEncodedFrameBuffer();
            }
        }
    }

    /**
     * Width and height read 0 when no device is active.
     */
    public int getLastEncodedFrameWidth() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.getLastEncodedFrameWidth();
            }
        }
        return 0;
    }

    public int getLastEncodedFrameHeight() {
        synchronized (LOCK) {
            if (ACTIVE_VIDEO_DEVICE != null) {
                return ACTIVE_VIDEO_DEVICE.getLastEncodedFrameHeight();
            }
        }
        return 0;
    }

    public void updateCameraOrientation() {
        if (!nativeUpdateCameraOrientation()) {
            throw new NativeVideoException("Failed to update camera orientation");
        }
    }

    /**
     * Replaces any decoder already stored under the same id.
     */
    public void addVideoDecoder(String nativeVideoDeviceId, VideoDecoder videoDecoder) {
        synchronized (LOCK) {
            mVideoDecoders.put(nativeVideoDeviceId, videoDecoder);
        }
    }

    public VideoDecoder getVideoDecoder(String nativeVideoDeviceId) {
        synchronized (LOCK) {
            return mVideoDecoders.get(nativeVideoDeviceId);
        }
    }

    public void removeVideoDecoder(String nativeVideoDeviceId) {
        synchronized (LOCK) {
            mVideoDecoders.remove(nativeVideoDeviceId);
        }
    }

    SurfaceTexture getPreviewSurface() {
        return mPreviewSurface;
    }

    AvSync getAvSync() {
        return mAvSync;
    }

    /**
     * Passing null clears the active device, after which the camera controls do nothing.
     */
    void setActiveVideoDevice(VideoDevice videoDevice) {
        synchronized (LOCK) {
            ACTIVE_VIDEO_DEVICE = videoDevice;
        }
    }

    // ---------- NATIVE METHODS ----------

    native void nativeSetSessionRoomListener(SessionRoomListener handler);
    native boolean nativeCreateSessionRoom(String url, int port, boolean ssl,
                                           String appName, String username, String password);
    native boolean nativeDestroySessionRoom();
    native int nativeGetPingMs();
    native boolean nativePublishMedia(int cameraOrientation, int cameraPosition);
    native boolean nativeUpdateCameraOrientation();
    native boolean nativeUnpublishMedia();
    native boolean nativeCallServerMethod(String methodName, String parameters);
    native String nativeGetClientId();
    native boolean nativeSubscribeToClient(String clientId);
    native boolean nativeUnsubscribeFromClient(String clientId);
    native boolean nativeUnsubscribeFromAllClients();
}
