package com.obmero.nativevideo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in the tests: its cameras and codecs, registered with Robolectric's shadows.
 */
public final class Devices {
    public static final Rect SENSOR = new Rect(0, 0, 4000, 3000);
    /** A 1280x720 Baseline SPS and its PPS, each behind a 4-byte start code. */
    public static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0xda, 0x01, 0x40, 0x16, (byte) 0xe4};
    public static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    /**
     * A back camera "0" (flash, 4x zoom, sensor at 90 degrees) and a front camera "1", each with
     * 1280x720 and 640x480 outputs; an AVC encoder whose output format holds SPS and PPS, and
     * whose output is its input; an AAC encoder whose buffers fit the
     * recorder's reads and whose output is its input; an accelerometer and a magnetometer; and a
     * microphone whose reads wait for their 44.1 kHz 16-bit mono samples to come in.
     */
    public static void register(Context context) {
        // Each read sleeps for the length of what it asks for and then reports it all read. The
        // recorder thus gets samples at a device's pace rather than as fast as it can loop. The
        // data are left as passed in.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] data, int offset, int bytes, boolean blocking) {
                // Bytes are 16-bit samples: a 4410-byte read waits for 2205 samples, 50 ms, and
                // reports 4410 bytes.
                return 2 * waitForSamples(bytes / 2);
            }

            @Override public int readInShortArray(short[] data, int offset, int samples, boolean blocking) {
                return waitForSamples(samples);
            }
        });
        SensorManager sensorManager = context.getSystemService(SensorManager.class);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        CameraManager cameraManager = context.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, true, 4f));
        // A maximum digital zoom of 1 means the front camera cannot crop in at all.
        shadowOf(cameraManager).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, false, 1f));

        // Listed as High profile, level 4.1, taking surface input, so a search by profile and
        // color format finds this encoder.
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{high})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // 64 KiB input and output buffers. Copying input to output needs the output to have at
        // least the input's room left, or put throws BufferOverflowException.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }

                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // csd-0 takes the SPS and csd-1 the PPS, each still behind its start code.
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
                    }
                }));
        // No configure hook, so the AAC format gets no codec-specific data here.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC,
                new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /**
     * 44100 samples wait 1000 ms. The long multiply keeps samples * 1000 from overflowing an int.
     */
    private static int waitForSamples(int samples) {
        try {
            Thread.sleep(samples * 1000L / 44100);
        } catch (InterruptedException e) {
            // An interrupt ends the wait early but still reports a full read; the flag is set
            // again so the caller's thread can see it.
            Thread.currentThread().interrupt();
        }
        return samples;
    }

    private static CameraCharacteristics camera(int facing, boolean flash, float maxZoom) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, SENSOR);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(640, 480))
                .build());
        return characteristics;
    }

    /**
     * Runs the main looper, as Android would, until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, since the conditions mostly wait on other threads and only time
        // lets them progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition fails, so a condition that already holds passes
            // whatever the time.
            assertTrue("Timed out", System.currentTimeMillis() < end);
            // Work posted to the main looper runs only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers callbacks posted along with the change that met the condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A part the program holds in a private field, for a test that plays the device beside it. */
    public static Object field(Object owner, String name) {
        // Walks up the hierarchy, because getDeclaredField sees only a class's own fields. An
        // anonymous subclass declares none of its parent's.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // Declared further up.
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        // Reached when no class up to Object declares the name.
        throw new AssertionError("No field " + name);
    }
}
