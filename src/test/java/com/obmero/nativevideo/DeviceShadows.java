package com.obmero.nativevideo;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.AudioSystem;
import android.media.MediaCodec;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a device does where Robolectric's shadows have nothing; robolectric.properties applies them
 * to every test, so all tests share one sandbox (and one load of the native library).
 */
public class DeviceShadows {

    /** Aborting a session's captures succeeds, as on a device; the last repeating request is kept. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static and volatile: it is written on whichever thread sets the request and read on the
         * test's thread. It holds the last request of any session.
         */
        public static volatile CaptureRequest lastRepeatingRequest;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) throws CameraAccessException {
            lastRepeatingRequest = request;
            // Still passed on, so the shadow's own handling and return value stay as they were.
            return super.setRepeatingRequest(request, callback, handler);
        }

        /**
         * Empty, so aborting succeeds with no effect and leaves the repeating request in place.
         */
        @Implementation
        protected void abortCaptures() {
        }
    }

    /** The primary output's sample rate and frames per buffer, which AudioManager.getProperty reports. */
    @Implements(value = AudioSystem.class, isInAndroidSdk = false)
    public static class AudioHardware extends ShadowAudioSystem {
        /**
         * The values a test expects AudioDevice2 to report on gaining focus.
         */
        public static final int OUTPUT_SAMPLE_RATE = 48000;
        public static final int OUTPUT_FRAMES_PER_BUFFER = 192;

        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return OUTPUT_SAMPLE_RATE;
        }

        @Implementation
        protected static int getPrimaryOutputFrameCount() {
            return OUTPUT_FRAMES_PER_BUFFER;
        }
    }

    /** A codec takes parameters as a device's does; the keys last given and the released codecs are kept. */
    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        public static volatile List<String> lastParameterKeys;
        /**
         * A concurrent set, since codecs may be released off the test's thread. Being static, it
         * keeps codecs from every earlier test in the sandbox.
         */
        public static final Set<Codec> released = ConcurrentHashMap.newKeySet();

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            // Only the keys are kept; the values are dropped.
            lastParameterKeys = Arrays.asList(keys);
        }

        @Implementation
        protected void native_release() {
            // Records the release in place of the shadow's own native release.
            released.add(this);
        }
    }
}
