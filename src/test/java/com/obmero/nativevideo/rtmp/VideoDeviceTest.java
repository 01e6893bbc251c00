/*
 * Tests a VideoDevice driven the way the media engine drives it. Before each test NativeVideo
 * connects to a LoopbackServer, and broadcasts from NotificationCenter are collected in
 * mNotifications. The device's engine callbacks are logged as strings in mEngine. Tests check the
 * start notifications, the failure path without cameras, and the rewriting of encoded frames. They
 * also check that NativeVideo's zoom, torch and frame calls reach the started device and fall back
 * to defaults once it stops.
 */
package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.os.Bundle;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.DeviceShadows;
import com.obmero.nativevideo.Devices;
import com.obmero.nativevideo.LoopbackServer;
import com.obmero.nativevideo.video.CameraOrientation;
import com.obmero.nativevideo.video.CameraPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VideoDevice and NativeVideo's device calls, as the media engine drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDeviceTest {
    private final Application mPhone = RuntimeEnvironment.getApplication();
    /**
     * The PARAMS bundle of each VIDEO_DEVICE broadcast, in arrival order.
     */
    private final List<Bundle> mNotifications = new ArrayList<>();
    private final Calls mEngine = new Calls();
    /**
     * The last frame handed to the engine, trimmed to its frameLength.
     */
    private byte[] mFrame;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNotifications.add(intent.getBundleExtra(NotificationCenter.PARAMS));
        }
    };

    /**
     * Each engine callback becomes one entry in mEngine, so tests can tell how often the engine
     * saw a start.
     */
    private final VideoDevice mDevice = new VideoDevice() {
        @Override public void OnDeviceStarted() { mEngine.add("started"); }
        @Override public void OnDeviceFailed(String error) { mEngine.add("failed " + error); }
        @Override
        public void OnEncoderCallback(boolean isKeyFrame, byte[] sps, byte[] pps, byte[] frame, int frameLength, long timestampUs) {
            mEngine.add("frame " + isKeyFrame + " " + timestampUs);
            // The frame array may be longer than frameLength, so only the valid bytes are kept.
            mFrame = Arrays.copyOf(frame, frameLength);
        }
    };

    private LoopbackServer mServer;

    // The engine starts devices in a session, whose AvSync they share.
    @Before
    public void setUp() throws Exception {
        mServer = new LoopbackServer();
        NativeVideo.INSTANCE.initialise(mPhone);
        NativeVideo.INSTANCE.connect("127.0.0.1", mServer.port(), false, "app", "args", "{}");
        // Without this observer no device events would reach mNotifications.
        NotificationCenter.addObserver(mPhone, NotificationCenter.NotificationType.VIDEO_DEVICE, mReceiver);
    }

    @After
    public void tearDown() throws Exception {
        // The device is stopped before NativeVideo disconnects, and the server closes last.
        mDevice.stop();
        NativeVideo.INSTANCE.disconnect();
        mServer.close();
    }

    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Bundle params : mNotifications) {
            // Every device notification carries its kind under "event", such as "started" or
            // "stopping".
            events.add(params.getString("event"));
        }
        return events;
    }

    private void start() {
        // Back camera in portrait, capturing and encoding at 1280x720 and 30 fps with a 2,000,000
        // bit rate.
        mDevice.start(CameraPosition.BACK.getNativeValue(), CameraOrientation.PORTRAIT.getNativeValue(),
                1280, 720, 30, 1280, 720, 2_000_000, 60, 80);
    }

    private void startWithCameras() {
        // Registering the shadow cameras is what lets start succeed; without it the device reports
        // that no camera was found.
        Devices.register(mPhone);
        start();
        Devices.waitFor(() -> events().contains("started"));
    }

    @Test
    public void startNotifiesSizeZoomAndTorchAndPauseResumeDoesNotStartTheEngineAgain() {
        startWithCameras();
        Bundle started = mNotifications.get(0);
        // The first notification carries the capture size, a maximum zoom of 4.0, and support for
        // both zoom and torch on the back camera.
        assertEquals(Arrays.asList(1280, 720, 4.0, true, true), Arrays.asList(started.getInt("width"), started.getInt("height"),
                started.getDouble("maxZoom"), started.getBoolean("isZoomSupported"), started.getBoolean("isTorchSupported")));

        mDevice.pause();
        mDevice.resume(CameraPosition.FRONT, CameraOrientation.PORTRAIT);
        // Pause then resume with the front camera adds stopping, stopped and a second started:
        // four notifications in all.
        Devices.waitFor(() -> events().size() == 4);
        assertEquals(Arrays.asList("started", "stopping", "stopped", "started"), events());
        assertFalse("the front camera has no torch", mNotifications.get(3).getBoolean("isTorchSupported"));
        // The engine still sees one "started", so a resume notifies listeners but does not call
        // OnDeviceStarted again.
        assertEquals(Arrays.asList("started"), mEngine.list());
    }

    @Test
    public void captureFailureIsReportedAndBlocksPauseAndResume() {
        // No camera is registered.
        start();
        Devices.waitFor(() -> !mEngine.list().isEmpty());
        mDevice.pause();
        mDevice.resume(CameraPosition.BACK, CameraOrientation.PORTRAIT);
        Devices.waitFor(() -> true);
        // The failure reaches the engine once, and the pause and resume that follow add nothing to
        // it.
        assertEquals(Arrays.asList("failed No camera found"), mEngine.list());
        // No "started" is ever broadcast when capture fails, only the stop pair.
        assertEquals(Arrays.asList("stopping", "stopped"), events());
    }

    @Test
    public void encodedFramesReachTheEngineWithTheirNalLengthAndKeyFlag() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 0, size 8, presentation time 0, flagged as a key frame.
        info.set(0, 8, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // The 4-byte start code 0,0,0,1 is expected to be replaced by the big-endian NAL length,
        // here 4 for 0x65,1,2,3; the final 40 comes through as the engine's timestamp.
        mDevice.onVideoEncoderData(Devices.SPS, Devices.PPS, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3}), info, 40);
        assertEquals(Arrays.asList("frame true 40"), mEngine.list());
        assertArrayEquals(new byte[]{0, 0, 0, 4, 0x65, 1, 2, 3}, mFrame);
    }

    @Test
    public void nativeVideoCallsReachTheActiveDeviceUntilItStops() {
        // With no device started, NativeVideo answers with defaults: no zoom, maximum 1.0, no
        // torch, no frame and a 0x0 size.
        assertEquals(Arrays.asList(false, 1.0, false, null, 0, 0), Arrays.asList(NativeVideo.INSTANCE.isZoomSupported(),
                NativeVideo.INSTANCE.getMaxZoom(), NativeVideo.INSTANCE.isTorchSupported(), NativeVideo.INSTANCE.getLastEncodedFrame(),
                NativeVideo.INSTANCE.getLastEncodedFrameWidth(), NativeVideo.INSTANCE.getLastEncodedFrameHeight()));

        startWithCameras();
        assertEquals(Arrays.asList(true, 4.0, true), Arrays.asList(NativeVideo.INSTANCE.isZoomSupported(),
                NativeVideo.INSTANCE.getMaxZoom(), NativeVideo.INSTANCE.isTorchSupported()));
        NativeVideo.INSTANCE.setTorch(true);
        NativeVideo.INSTANCE.setZoom(2.0);
        // The shadow session keeps the last repeating request it was given, so both settings are
        // read from that one request.
        CaptureRequest request = DeviceShadows.CaptureSession.lastRepeatingRequest;
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        // Zoom 2.0 halves each side around the centre: on a 4000x3000 array that is 2000x1500
        // starting at 1000,750.
        assertEquals(new Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));

        // The camera hands the encoder a frame; with no preview surface it is kept as the last frame.
        ((SurfaceTexture.OnFrameAvailableListener) Devices.field(mDevice, "mCameraEncoder")).onFrameAvailable(null);
        assertNotNull(NativeVideo.INSTANCE.getLastEncodedFrame());
        // Portrait turns the 1280x720 capture into a 720-wide, 1280-high frame.
        assertEquals(Arrays.asList(720, 1280), Arrays.asList(NativeVideo.INSTANCE.getLastEncodedFrameWidth(),
                NativeVideo.INSTANCE.getLastEncodedFrameHeight()));
        // Releasing the buffer drops the kept frame, so the getter returns null until another
        // frame arrives.
        NativeVideo.INSTANCE.releaseEncodedFrameBuffer();
        assertNull(NativeVideo.INSTANCE.getLastEncodedFrame());
        // A larger preview asked for later gets a frame buffer that holds it.
        NativeVideo.INSTANCE.onVideoDevicePreviewSizeChanged(1080, 1920);
        ((SurfaceTexture.OnFrameAvailableListener) Devices.field(mDevice, "mCameraEncoder")).onFrameAvailable(null);
        // Four bytes per pixel of the 1080x1920 preview: 8,294,400 bytes.
        assertEquals(1080 * 1920 * 4, NativeVideo.INSTANCE.getLastEncodedFrame().capacity());
        NativeVideo.INSTANCE.releaseEncodedFrameBuffer();

        mDevice.stop();
        // Once the device stops, NativeVideo falls back to its no-torch default.
        assertFalse(NativeVideo.INSTANCE.isTorchSupported());
    }
}
