/*
 * Runs the recorder under Robolectric against the fake devices that Devices.register sets up, and
 * logs each listener callback as a word so the tests can assert the order of callbacks. Most tests
 * open a capture through startCapture, which waits for "started" because the start is reported off
 * the test thread. Some tests reach private fields through Devices.field to hand frames to the
 * camera encoder and to wait on the metadata handler's flags. The tests then check the take's
 * ".incomplete" packet file and its ".incomplete.metadata" file, the pause gate, and the zoom and
 * torch requests.
 */
package com.obmero.nativevideo.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.DeviceShadows;
import com.obmero.nativevideo.Devices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineVideoRecorderTest {
    /**
     * Each test gets a fresh folder for its takes, removed afterwards.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Calls mEvents = new Calls();
    /**
     * Each callback appends one word, so tests compare whole sequences such as started, stopped,
     * failed.
     */
    private final OfflineVideoRecorder.Listener mListener = new OfflineVideoRecorder.Listener() {
        @Override public void onCaptureStarted() { mEvents.add("started"); }
        @Override public void onCaptureFailed() { mEvents.add("failed"); }
        @Override public void onCaptureStopped() { mEvents.add("stopped"); }
    };
    /**
     * JUnit builds a new instance for each test, so no recorder or event list carries over between
     * tests.
     */
    private final OfflineVideoRecorder mRecorder = new OfflineVideoRecorder();

    @Before
    public void setUp() {
        Devices.register(mContext);
    }

    private void startCapture() {
        mRecorder.startCapture(mContext, CameraPosition.BACK, 1280, 720, 30, 1280, 720, 2_000_000, null, mListener);
        // Blocks until the start callback has arrived, so later calls act on a running capture.
        Devices.waitFor(() -> mEvents.has("started"));
    }

    @Test
    public void startCaptureReportsStartedThenStopped() {
        startCapture();
        mRecorder.stopCapture();
        // No wait before this check, so "stopped" must already be logged when stopCapture returns.
        assertEquals(Arrays.asList("started", "stopped"), mEvents.list());
    }

    @Test
    public void failingAudioCaptureFailsTheRecording() throws Exception {
        // An AAC encoder with the default 512-byte buffers cannot take the recorder's reads.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> out.put(in)));
        startCapture();
        mRecorder.startRecording(mFolder.getRoot() + "/take");
        Devices.waitFor(() -> mEvents.has("failed"));
        // Failure is reported last: the capture has already been stopped when the listener hears
        // "failed".
        assertEquals(Arrays.asList("started", "stopped", "failed"), mEvents.list());
    }

    /**
     * Offset and presentation time stay 0; the tests pass each frame's time as a separate
     * argument, and that argument is what the file records.
     */
    private static MediaCodec.BufferInfo info(int size, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, size, 0, flags);
        return info;
    }

    @Test
    public void recordingWritesTaggedPacketsAndTheTrackFormats() throws Exception {
        startCapture();
        String take = mFolder.getRoot() + "/take";
        mRecorder.startRecording(take);
        // A second take while one is recording is refused.
        assertThrows(IllegalStateException.class, () -> mRecorder.startRecording(take + "2"));

        // The camera hands the encoder a frame, which makes the encoder's output format known.
        CameraEncoderH264 camera = (CameraEncoderH264) Devices.field(mRecorder, "mCameraEncoder");
        ((SurfaceTexture.OnFrameAvailableListener) camera).onFrameAvailable(null);
        Object metadata = Devices.field(mRecorder, "mMetadataHandler");
        // The muxer flag is set on another thread, so the test polls it before handing over
        // encoded frames.
        Devices.waitFor(() -> (Boolean) Devices.field(metadata, "mMuxerIsReady"));
        // The codec hands on a key frame and a frame.
        camera.onEncodedFrame(null, null, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 7}), info(6, MediaCodec.BUFFER_FLAG_KEY_FRAME), 100);
        camera.onEncodedFrame(null, null, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x41}), info(5, 0), 133);
        // Waiting here ensures the metadata file is written before stopping.
        Devices.waitFor(() -> (Boolean) Devices.field(metadata, "mMetadataCompleted"));
        mRecorder.stopCapture();

        List<String> video = new ArrayList<>();
        int audioPackets = 0;
        long lastAudioTime = 0;
        // Each packet is a tag byte, a big-endian long time, an int of flags, an int length, then
        // that many bytes.
        try (DataInputStream in = new DataInputStream(new FileInputStream(take + ".incomplete"))) {
            while (in.available() > 0) {
                byte tag = in.readByte();
                long time = in.readLong();
                int flags = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // 'X' marks video; every other packet must carry the '%' audio tag.
                if (tag == 'X') {
                    video.add(time + " " + flags + " " + Arrays.toString(data));
                } else {
                    assertEquals('%', tag);
                    // Audio packets must be non-empty and strictly increasing in time.
                    assertTrue(data.length > 0 && time > lastAudioTime);
                    lastAudioTime = time;
                    audioPackets++;
                }
            }
        }
        assertEquals(Arrays.asList("100 1 [0, 0, 0, 1, 101, 7]", "133 0 [0, 0, 0, 1, 65]"), video);
        assertTrue(audioPackets > 0);
        assertTrue(new File(take + ".incomplete.metadata").length() > 0);
    }

    @Test
    public void aKeyFrameHeldForTheMetadataKeepsItsBytesUntilAudioIsKnown() throws Exception {
        // No capture is started; the encoder callbacks are called directly, in a chosen order.
        String take = mFolder.getRoot() + "/take";
        mRecorder.startRecording(take);
        mRecorder.onVideoFormatChanged(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720));
        // This key frame arrives before any audio format, so the recorder has to keep its bytes
        // until the audio format is known.
        mRecorder.onVideoEncoderData(null, null, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65, 7}), info(6, MediaCodec.BUFFER_FLAG_KEY_FRAME), 100);
        mRecorder.onAudioFormatChanged(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        mRecorder.onVideoEncoderData(null, null, ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x41, 9}), info(6, 0), 133);
        mRecorder.onAudioEncoderData(ByteBuffer.wrap(new byte[]{3, 3}), info(2, 0), 140);
        // The metadata file holds the key frame, then the audio sample.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x65, 7, 3, 3}, Files.readAllBytes(Paths.get(take + ".incomplete.metadata")));
    }

    @Test
    public void pausedFramesAreNotEncoded() throws Exception {
        startCapture();
        byte[] request = new byte[1];
        // With no take running, a camera frame returns 0.
        assertEquals("not recording", 0, mRecorder.onCameraFrame(0, 0, request));
        mRecorder.startRecording(mFolder.getRoot() + "/take");
        mRecorder.pauseRecording(true);
        // While paused, the frame returns 0, request[0] stays 0 and the audio frame is refused.
        assertEquals(Arrays.asList(0, (byte) 0, false), Arrays.asList(mRecorder.onCameraFrame(0, 0, request), request[0],
                mRecorder.onAudioFrame(new byte[2], 2)));
        mRecorder.pauseRecording(false);
        // After resuming, the frame returns 1, request[0] is set to 1 and the audio frame is
        // accepted.
        assertEquals(Arrays.asList(1, (byte) 1, true), Arrays.asList(mRecorder.onCameraFrame(0, 0, request), request[0],
                mRecorder.onAudioFrame(new byte[2], 2)));
        mRecorder.stopCapture();
    }

    @Test
    public void zoomTorchAndLastFrameCallsReachTheCameraEncoder() {
        startCapture();
        // The fake camera reports zoom up to 4.0 and a torch; no frame has been encoded yet.
        assertEquals(Arrays.asList(true, 4.0, true, null), Arrays.asList(mRecorder.isZoomSupported(), mRecorder.getMaxZoomFactor(),
                mRecorder.isTorchSupported(), mRecorder.getLastEncodedFrame()));
        mRecorder.setTorchOn(true);
        mRecorder.setZoomFactor(2.0);
        // The fake session keeps the latest repeating request, which holds the torch and zoom
        // settings.
        CaptureRequest request = DeviceShadows.CaptureSession.lastRepeatingRequest;
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        // Zoom 2 gives a centred crop of 2000 by 1500; a 4000 by 3000 array would yield exactly
        // these bounds, (4000-2000)/2 = 1000 and (3000-1500)/2 = 750.
        assertEquals(new Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));

        ((SurfaceTexture.OnFrameAvailableListener) Devices.field(mRecorder, "mCameraEncoder")).onFrameAvailable(null);
        assertNotNull(mRecorder.getLastEncodedFrame());
        mRecorder.releaseLastEncodedFrame();
        // Releasing drops the frame, so the getter is back to null.
        assertNull(mRecorder.getLastEncodedFrame());
        mRecorder.stopCapture();
    }
}
