package com.obmero.nativevideo.video;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaFormat;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.Devices;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OfflineVideoRecorderTest {
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Calls mEvents = new Calls();
    private final OfflineVideoRecorder.Listener mListener = new OfflineVideoRecorder.Listener() {
        @Override public void onCaptureStarted() { mEvents.add("started"); }
        @Override public void onCaptureFailed() { mEvents.add("failed"); }
        @Override public void onCaptureStopped() { mEvents.add("stopped"); }
    };
    private final OfflineVideoRecorder mRecorder = new OfflineVideoRecorder();

    @Before
    public void setUp() {
        Devices.register(mContext);
    }

    private void startCapture() {
        mRecorder.startCapture(mContext, CameraPosition.BACK, 1280, 720, 30, 1280, 720, 2_000_000, null, mListener);
        Devices.waitFor(() -> mEvents.has("started"));
    }

    @Test
    public void startCaptureReportsStartedThenStopped() {
        startCapture();
        mRecorder.stopCapture();
        assertEquals(Arrays.asList("started", "stopped"), mEvents.list());
    }

    @Test
    public void failingAudioCaptureFailsTheRecording() throws Exception {
        // An AAC encoder with the default 512-byte buffers cannot take the recorder's reads.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> out.put(in)));
        startCapture();
        mRecorder.startRecording(mFolder.getRoot() + "/take");
        Devices.waitFor(() -> mEvents.has("failed"));
        assertEquals(Arrays.asList("started", "stopped", "failed"), mEvents.list());
    }
}
