/*
 * Drives AudioDevice and AudioDevice2 the way the media engine does, recording every callback as a
 * short text in one ordered Calls list. Tests then assert on that list, on the audio mode and on
 * the focus state kept by Robolectric's AudioManager shadow. Steps that take real time wait
 * through Devices.waitFor, which runs the main looper until the wanted report appears or ten
 * seconds pass.
 */
package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.DeviceShadows;
import com.obmero.nativevideo.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AudioDevice and AudioDevice2 as the media engine drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest {
    /**
     * Every callback from either device is kept here as text such as "mic 11025 250", so a test
     * can wait for one exact report or compare the whole sequence.
     */
    private final Calls mEngine = new Calls();
    /**
     * The application's AudioManager, whose shadow records the mode, answers focus requests as a
     * test sets it and remembers the last listener that abandoned focus.
     */
    private final AudioManager mAudioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);

    private void tell(String call) {
        mEngine.add(call);
    }

    private boolean told(String call) {
        return mEngine.has(call);
    }

    // The engine stand-in's own callbacks still run, so samples flow at a device's pace.
    private final AudioDevice mDevice = new AudioDevice() {
        @Override public void OnDeviceStarted(int sampleRateHz) { tell("started " + sampleRateHz); }
        @Override public void OnDeviceReset() { tell("reset"); }
        @Override public void OnDeviceFailed(String reason) { tell("failed " + reason); }
        // The count and the buffer length in ms are what the buffer-size tests match exactly.
        @Override public void OnMicSamples(short[] samples, int count, int bufferMs) {
            tell("mic " + count + " " + bufferMs);
            super.OnMicSamples(samples, count, bufferMs);
        }
        @Override public void OnAudioSourceNeedSamples(int sourceId, short[] samples, int bufferMs) {
            tell("source " + sourceId);
            super.OnAudioSourceNeedSamples(sourceId, samples, bufferMs);
        }
    };

    @Before
    public void setUp() {
        // Each test starts from a NativeVideo singleton initialised on the test application.
        NativeVideo.INSTANCE.initialise(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Stop runs after every test, even one that already stopped, so no device keeps running
        // into the next test.
        mDevice.stop();
    }

    @Test
    public void startRecordsAndPlaysEachSourceAndStopIsIdempotent() {
        mDevice.start(44100, 120);
        // The source's callback reports only its id, so the wait below matches on the id returned
        // here.
        int source = mDevice.addAudioSource(16000);
        // The platform's minimum, 22050 bytes, is longer than 120 ms: 11025 samples, 250 ms.
        Devices.waitFor(() -> told("source " + source) && told("mic 11025 250"));
        assertTrue(told("started 44100"));
        // While running, the device holds the phone in communication mode; after stop the mode
        // must be normal again and focus abandoned with the device itself as the listener.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudioManager.getMode());

        mDevice.removeAudioSource(source);
        mDevice.stop();
        // A second stop on a stopped device must not throw or change the state checked below.
        mDevice.stop();
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());
        assertSame(mDevice, shadowOf(mAudioManager).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void micBufferTakesAWantedLengthLongerThanThePlatformMinimum() {
        // At 120 ms the wanted buffer would be 44100 x 0.12 = 5292 samples, under the platform
        // minimum; 400 ms is above it, so the wanted length is used.
        mDevice.start(44100, 400);
        // 400 ms at 44.1 kHz: 17640 samples.
        Devices.waitFor(() -> told("mic 17640 400"));
    }

    @Test
    public void transientLossPausesAndGainResumesEverySourceWithAReset() throws Exception {
        mDevice.start(44100, 120);
        // Transient loss comes before any source exists, so the source added next must not be
        // asked for samples until focus returns.
        mDevice.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        int source = mDevice.addAudioSource(16000);
        // 300 ms is longer than the 250 ms mic buffer, so a running device would already have
        // asked the source.
        Thread.sleep(300);
        assertFalse("a source added while paused waits for the resume", told("source " + source));

        mDevice.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Devices.waitFor(() -> told("source " + source));
        assertTrue(told("reset"));
    }

    @Test
    public void permanentLossStopsAndReportsFailure() {
        mDevice.start(44100, 120);
        mDevice.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(told("failed Lost audio focus!"));
        // Stopped: it can start again.
        mDevice.start(44100, 120);
    }

    @Test
    public void refusedFocusDelaysTheStartUntilARetryGetsIt() {
        // The shadow answers only the next focus request with this response, so the start's own
        // request is refused.
        shadowOf(mAudioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        mDevice.start(44100, 120);
        // Set only after start returns, so only a later retry can be granted.
        shadowOf(mAudioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Only a start that waited for focus resumes, with a reset.
        Devices.waitFor(() -> told("reset"));
        assertTrue(told("started 44100"));
    }

    @Test
    public void audioDevice2ReportsTheOutputOnFocusAndAbandonsItOnLoss() {
        // The reported rate and burst size here come from DeviceShadows.AudioHardware: 48000 and
        // 192.
        AudioDevice2 focus = new AudioDevice2() {
            @Override public void OnGotAudioFocus(int sampleRateHz, int framesPerBurst) { tell("got " + sampleRateHz + " " + framesPerBurst); }
            @Override public void OnLostAudioFocus(boolean isTransient) { tell("lost " + isTransient); }
        };
        focus.requestAudioFocus();
        Devices.waitFor(() -> told("got " + DeviceShadows.AudioHardware.OUTPUT_SAMPLE_RATE + " " + DeviceShadows.AudioHardware.OUTPUT_FRAMES_PER_BUFFER));
        // Checked with no waiting, so the transient loss must abandon focus and restore normal
        // mode within the call.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertSame(focus, shadowOf(mAudioManager).getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, mAudioManager.getMode());

        // After clearing, the list holds only the second round: one grant, then the permanent loss
        // reported with isTransient false.
        mEngine.clear();
        focus.requestAudioFocus();
        Devices.waitFor(() -> !mEngine.list().isEmpty());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(List.of("got 48000 192", "lost false"), mEngine.list());

        // Asked twice while focus is refused, it keeps one retry.
        shadowOf(mAudioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        focus.requestAudioFocus();
        // The timer is read from its private field before the second request, so the test keeps
        // hold of the first timer.
        Timer first = (Timer) Devices.field(focus, "mRetryTimer");
        focus.requestAudioFocus();
        // A java.util.Timer throws IllegalStateException on schedule once it has been cancelled,
        // which shows that the second request cancelled the first retry.
        assertThrows("the first retry is cancelled", IllegalStateException.class, () -> first.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0));
        // Focus is abandoned at the end so that this test's state is released before the next
        // test.
        focus.abandonAudioFocus();
    }
}
