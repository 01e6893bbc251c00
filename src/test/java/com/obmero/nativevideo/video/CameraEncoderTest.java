/*
 * Tests the camera encoders through a listener that logs each callback into mCalls, with shadow
 * cameras from Devices plus a legacy back camera mounted at 90 degrees. Create is expected to pick
 * the Camera2 encoder. Preview sizes, zoom clamping, torch and the preview frames kept for skipped
 * frames are checked on it, along with failure and stop paths. The legacy, H.264, AAC and JPEG
 * encoders are then each driven directly, and their outputs are checked down to the sizes and
 * quantization steps inside the produced JPEGs.
 */
package com.obmero.nativevideo.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.DeviceShadows;
import com.obmero.nativevideo.Devices;
import com.obmero.nativevideo.video.gles.GlContext;
import com.obmero.nativevideo.video.gles.SurfaceTextureManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The camera encoders behind the recorder and the video device, with their H.264 and AAC encoders.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraEncoderTest {
    private final Application mPhone = RuntimeEnvironment.getApplication();
    private final Calls mCalls = new Calls();
    // What the listener asks of each camera frame; stopped on start when set.
    private byte mRequest = 1;
    /**
     * When set, its stopCapture runs inside onVideoCaptureStarted, on whichever thread the encoder
     * uses to report the start.
     */
    private CameraEncoder mStopOnStart;
    /**
     * Written on an encoder thread and read by the test thread's polling, hence volatile.
     */
    private volatile byte[] mJpeg;

    private final CameraEncoderListener mListener = new CameraEncoderListener() {
        @Override public int onCameraFrame(long captureTime, long sourceTime, byte[] request) {
            mCalls.add("frame");
            // The request goes out both in the array's first byte and as the return value; 0 skips
            // the frame, 1 | 4 yields a JPEG, and 1 alone makes the JPEG encoder fail.
            request[0] = mRequest;
            return mRequest;
        }
        @Override public void onVideoFormatChanged(MediaFormat format) { mCalls.add("format"); }
        @Override public void onVideoEncoderData(byte[] sps, byte[] pps, ByteBuffer frame, MediaCodec.BufferInfo info, long time) { }
        @Override public void onJpegEncoderData(byte[] jpeg, long time) {
            mJpeg = jpeg;
            mCalls.add("jpeg");
        }
        @Override public void onVideoCaptureStarted(int width, int height) {
            mCalls.add("started " + width + "x" + height);
            if (mStopOnStart != null) {
                mStopOnStart.stopCapture();
            }
        }
        @Override public void onVideoCaptureStopped() { mCalls.add("stopped"); }
        @Override public void onVideoCaptureFailed(Throwable t) { mCalls.add("failed " + t.getMessage()); }
        @Override public void onVideoCaptureStopping() { mCalls.add("stopping"); }
    };

    @Before
    public void setUp() {
        Devices.register(mPhone);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The legacy camera path reads this info; the JPEG test relies on its 90 degrees to expect
        // a turned 480x640 image.
        ShadowCamera.addCameraInfo(0, back);
    }

    private CameraEncoderH264 create(CameraPosition position, int width, int height) {
        // The same size is passed for capture, preview and output, at 30 fps and 1,000,000 bit
        // rate, in landscape-left.
        return CameraEncoderH264.Create(mPhone, new AvSync(), position, CameraOrientation.LANDSCAPE_LEFT,
                width, height, 30, width, height, width, height, 1_000_000, 1, null, mListener);
    }

    private String startedSize(CameraEncoder encoder) {
        // Starts, waits for the first "started" entry, stops and clears the log, so each call sees
        // a fresh log and returns only "WxH".
        encoder.startCapture();
        Devices.waitFor(() -> mCalls.list().stream().anyMatch(call -> call.startsWith("started")));
        String started = mCalls.list().stream().filter(call -> call.startsWith("started")).findFirst().get();
        encoder.stopCapture();
        mCalls.clear();
        return started.substring("started ".length());
    }

    @Test
    public void createPicksTheCamera2EncoderAndTheCameraFacingTheWantedWay() {
        CameraEncoderH264 front = create(CameraPosition.FRONT, 1280, 720);
        // With Camera2 cameras registered, Create returns the Camera2 implementation.
        assertTrue(front instanceof CameraEncoderH264Impl);
        front.startCapture();
        Devices.waitFor(() -> mCalls.has("started 1280x720"));
        // The front shadow camera offers neither torch nor zoom, so its maximum zoom factor stays
        // 1.0.
        assertEquals(Arrays.asList(false, false, 1.0), Arrays.asList(front.isTorchSupported(), front.isZoomSupported(), front.getMaxZoomFactor()));
        front.stopCapture();
        // stopCapture reports stopping then stopped, in that order.
        assertEquals(Arrays.asList("started 1280x720", "stopping", "stopped"), mCalls.list());
    }

    @Test
    public void previewSizeIsChosenByAspectThenArea() {
        // 1000x562 has about the 16:9 aspect of 1280x720, and 800x600 the 4:3 of 640x480, so
        // aspect decides before area.
        assertEquals("1280x720", startedSize(create(CameraPosition.BACK, 1000, 562)));
        assertEquals("640x480", startedSize(create(CameraPosition.BACK, 800, 600)));
        // No square size: the nearest area.
        assertEquals("640x480", startedSize(create(CameraPosition.BACK, 500, 500)));
    }

    @Test
    public void zoomIsClampedToTheCameraRangeAndTheTorchSwitchesOff() {
        CameraEncoderH264 back = create(CameraPosition.BACK, 1280, 720);
        back.startCapture();
        Devices.waitFor(() -> mCalls.has("started 1280x720"));
        back.setZoomFactor(10);
        // A factor of 10 is clamped to the back camera's maximum of 4: a centred 1000x750 crop of
        // the 4000x3000 array.
        assertEquals(new Rect(1500, 1125, 2500, 1875), DeviceShadows.CaptureSession.lastRepeatingRequest.get(CaptureRequest.SCALER_CROP_REGION));
        back.setZoomFactor(0.5);
        // A factor of 0.5 is clamped up to 1, which gives the whole array.
        assertEquals(new Rect(0, 0, 3999, 2999), DeviceShadows.CaptureSession.lastRepeatingRequest.get(CaptureRequest.SCALER_CROP_REGION));
        back.setTorchState(true);
        back.setTorchState(false);
        // Only the latest repeating request is checked, so the torch must end up off after on then
        // off.
        assertEquals(CaptureRequest.FLASH_MODE_OFF, (int) DeviceShadows.CaptureSession.lastRepeatingRequest.get(CaptureRequest.FLASH_MODE));
        back.stopCapture();
    }

    @Test
    public void previewsAreDrawnForSkippedFramesOnlyWhenAllAreAsked() {
        // With request 0 the listener asks nothing of any frame, so each frame counts as skipped.
        mRequest = 0;
        CameraEncoderH264 front = create(CameraPosition.FRONT, 1280, 720);
        front.setDisplayAllPreviewFrames(false);
        front.startCapture();
        Devices.waitFor(() -> mCalls.has("started 1280x720"));
        ((SurfaceTexture.OnFrameAvailableListener) front).onFrameAvailable(null);
        // While display-all is off, a skipped frame leaves no last frame.
        assertNull(front.getLastEncodedFrame());
        front.setDisplayAllPreviewFrames(true);
        ((SurfaceTexture.OnFrameAvailableListener) front).onFrameAvailable(null);
        assertNotNull(front.getLastEncodedFrame());
        front.stopCapture();
    }

    @Test
    public void aCameraWhoseEncoderCannotStartIsClosedAndTheFailureReported() {
        // The device refuses the encoder's format.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { }

                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalArgumentException("unsupported size");
                    }
                }));
        create(CameraPosition.BACK, 1280, 720).startCapture();
        Devices.waitFor(() -> mCalls.has("failed unsupported size"));
        // Reads the shadow CameraManager's last opened device and then polls its shadow's closed
        // flag, so the test passes only if the camera is closed after the failure.
        CameraDevice camera = (CameraDevice) Devices.field(shadowOf(mPhone.getSystemService(CameraManager.class)), "lastDevice");
        Devices.waitFor(() -> (Boolean) Devices.field(Shadow.extract(camera), "closed"));
    }

    @Test
    public void stopFromTheCameraThreadDoesNotWaitForItself() {
        mStopOnStart = create(CameraPosition.BACK, 1280, 720);
        mStopOnStart.startCapture();
        // The stop runs inside the start callback; the test expects "stopped" to arrive, which it
        // could not if stopCapture blocked waiting for the thread it runs on.
        Devices.waitFor(() -> mCalls.has("stopped"));
    }

    @Test
    public void legacyEncoderDrawsCameraFramesThroughItsSurfaceTextureManager() {
        // Built directly rather than through Create, to exercise the legacy Camera path at
        // 640x480.
        CameraEncoderH264Impl_Legacy legacy = new CameraEncoderH264Impl_Legacy(mPhone, new AvSync(), CameraPosition.BACK,
                CameraOrientation.LANDSCAPE_LEFT, 640, 480, 30, 640, 480, 640, 480, 1_000_000, 1, null, mListener);
        legacy.startCapture();
        Devices.waitFor(() -> mCalls.has("started 640x480"));
        ((SurfaceTextureManager) Devices.field(legacy, "mSurfaceTextureManager")).onFrameAvailable(null);
        // One frame through the SurfaceTextureManager is expected to reach the listener and then
        // bring the encoder's format change.
        Devices.waitFor(() -> mCalls.has("format"));
        legacy.stopCapture();
        // The full order: start, the frame request, the format, then the stop pair.
        assertEquals(Arrays.asList("started 640x480", "frame", "format", "stopping", "stopped"), mCalls.list());
    }

    @Test
    public void h264EncoderAsksForKeyFramesStripsStartCodesAndGivesEachOutputItsTimestamp() throws Exception {
        StringBuilder outputs = new StringBuilder();
        H264Encoder encoder = new H264Encoder(new GlContext(), new H264Encoder.Listener() {
            @Override public void onEncodedFrame(byte[] sps, byte[] pps, ByteBuffer frame, MediaCodec.BufferInfo info, long time) {
                // The listener expects SPS and PPS without their leading 4-byte start codes.
                assertArrayEquals(Arrays.copyOfRange(Devices.SPS, 4, Devices.SPS.length), sps);
                assertArrayEquals(Arrays.copyOfRange(Devices.PPS, 4, Devices.PPS.length), pps);
                // Each output is logged as its given time and its first data byte.
                outputs.append(time).append(':').append(frame.get(frame.position())).append(' ');
            }
            @Override public void onEncoderFormatChanged(MediaFormat format) { outputs.append("format "); }
            @Override public void onEncoderError(Throwable error) { throw new AssertionError(error); }
        }, 1280, 720, 1_000_000, 30, 1);
        encoder.startEncoder();
        // A key-frame request at time 100 must set exactly one codec parameter, the sync-frame
        // request.
        encoder.encodeFrame(true, 100);
        assertEquals(Arrays.asList(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME), DeviceShadows.Codec.lastParameterKeys);
        encoder.encodeFrame(false, 133);
        // What a device's codec makes of them: its config, then one output each.
        MediaCodec codec = (MediaCodec) Devices.field(encoder, "mVideoEncoder");
        // Pairs of data byte and buffer flag: a codec-config buffer holding 9, a key frame holding
        // 1 and a plain frame holding 2.
        int[][] outputsOfCodec = {{9, MediaCodec.BUFFER_FLAG_CODEC_CONFIG}, {1, MediaCodec.BUFFER_FLAG_KEY_FRAME}, {2, 0}};
        for (int[] output : outputsOfCodec) {
            int index = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(index).put((byte) output[0]);
            // The flag goes in as the input buffer's flag so the codec's matching output carries
            // it.
            codec.queueInputBuffer(index, 0, 1, 0, output[1]);
        }
        // Draining turns the config buffer into the "format" entry, while the two frames take the
        // times 100 and 133 of the encodeFrame calls, in order.
        encoder.drainEncoder();
        encoder.stopEncoder();
        assertEquals("format 100:1 133:2 ", outputs.toString());
        // stopEncoder is expected to release the same MediaCodec it encoded with.
        assertTrue("the codec is released", DeviceShadows.Codec.released.contains(Shadow.extract(codec)));
    }

    @Test
    public void audioEncoderReadsWholeBuffersAndStampsStrictlyRisingTimes() {
        Calls reads = new Calls();
        Calls times = new Calls();
        AudioEncoderListener listener = new AudioEncoderListener() {
            // Starting at -1 lets a first timestamp of 0 pass the strict check.
            private long mLastTime = -1;
            @Override public void onAudioCaptureStarted() { }
            @Override public void onAudioCaptureFailed(Throwable t) { throw new AssertionError(t); }
            @Override public boolean onAudioFrame(byte[] input, int read) { reads.add(Integer.toString(read)); return true; }
            @Override public void onAudioFormatChanged(MediaFormat format) { }
            @Override public void onAudioEncoderData(ByteBuffer data, MediaCodec.BufferInfo info, long timeMs) {
                // Equal or falling timestamps fail the test at once.
                assertTrue(timeMs > mLastTime);
                mLastTime = timeMs;
                times.add(Long.toString(timeMs));
            }
        };
        AvSync avSync = new AvSync();
        AudioEncoder encoder = new AudioEncoder(avSync, 50, 64000, listener);
        encoder.startCapture();
        // Three outputs show that encoding keeps going past the first buffer.
        Devices.waitFor(() -> times.list().size() >= 3);
        encoder.stopCapture();
        // 50 ms at 44.1 kHz is 2205 samples; under the device's minimum of 11025 it is twice that.
        assertEquals("44100", reads.list().get(0));
    }

    @Test
    public void jpegEncoderTurnsRequestedFramesIntoJpegsAndFailsOnAnyOther() throws Exception {
        // The JPEG encoder is built on an Activity that setup has already brought to the resumed
        // state.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Bits 1 and 4 together ask for a JPEG of each frame.
        mRequest = 1 | 4;
        // Back camera at 640x480 and 30 fps; 150 is the quality that the later check expects to be
        // clamped to 100.
        CameraEncoderJpegImpl jpeg = new CameraEncoderJpegImpl(activity, CameraPosition.BACK, 640, 480, 30, 150, mListener);
        jpeg.startCapture();
        // Android lays out the hidden surface, then the camera delivers a frame.
        jpeg.surfaceChanged(null, PixelFormat.RGBA_8888, 640, 480);
        Devices.waitFor(() -> mCalls.has("started 640x480"));
        // One 4:2:0 preview frame: 307,200 luma bytes plus half as many for chroma, 460,800 bytes
        // in all.
        jpeg.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        // The preview copy is kept after the JPEG is handed on.
        Devices.waitFor(() -> mCalls.has("jpeg") && jpeg.getLastEncodedFrame() != null);
        // The first JPEG keeps the camera's 640x480, since no orientation update has yet been
        // applied.
        assertEquals("640x480", jpegSize(mJpeg));

        // The worker takes an orientation update between frames. While the first preview is held,
        // the next is not copied.
        jpeg.updateDisplayOrientation();
        // The worker clears this flag once it has taken the orientation update.
        Devices.waitFor(() -> !((AtomicBoolean) Devices.field(jpeg, "mUpdateOrientation")).get());
        // Cleared so the next wait sees only the JPEG made from the following frame.
        mJpeg = null;
        jpeg.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        Devices.waitFor(() -> mJpeg != null);
        // Turned to the back camera's 90 degrees: 480 wide, 640 high. Quality 150 is clamped to
        // 100, where every quantization step is 1.
        assertEquals("480x640", jpegSize(mJpeg));
        // Every one of the 64 steps of the first table must be 1.
        assertTrue(jpegQuantizationSteps(mJpeg).chars().allMatch(step -> step == 1));

        mRequest = 1;
        jpeg.onPreviewFrame(new byte[640 * 480 * 3 / 2], null);
        // Request 1 without bit 4 is expected to fail capture with this message.
        Devices.waitFor(() -> mCalls.has("failed Non-jpeg frame requested!"));

        // Started again once the worker has let the camera go.
        Devices.waitFor(() -> Devices.field(jpeg, "mActiveCamera") == null);
        jpeg.startCapture();
        jpeg.surfaceChanged(null, PixelFormat.RGBA_8888, 640, 480);
        // Two "started" entries show that the second start has completed.
        Devices.waitFor(() -> mCalls.list().stream().filter("started 640x480"::equals).count() == 2);
        jpeg.stopCapture();
    }

    private static int marker(byte[] jpeg, int type) {
        // Scans for 0xFF followed by the marker type and returns the offset of the first match, or
        // fails the test if there is none.
        for (int i = 0; i + 1 < jpeg.length; i++) {
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == type) {
                return i;
            }
        }
        throw new AssertionError("No JPEG marker " + type);
    }

    private static String jpegSize(byte[] jpeg) {
        int frame = marker(jpeg, 0xc0);
        // In SOF0, the two marker bytes, a 2-byte length and a 1-byte precision come first, so
        // height then width start 5 bytes in, read as big-endian shorts.
        ByteBuffer header = ByteBuffer.wrap(jpeg, frame + 5, 4);
        int height = header.getShort();
        return header.getShort() + "x" + height;
    }

    private static String jpegQuantizationSteps(byte[] jpeg) {
        int table = marker(jpeg, 0xdb);
        // In DQT, the marker, length and one precision and table byte come first, then 64 one-byte
        // steps; ISO-8859-1 maps each byte to a char of the same value.
        return new String(Arrays.copyOfRange(jpeg, table + 5, table + 5 + 64), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
