/*
 * Robolectric tests of VideoDecoder against a shadow hardware AVC codec whose processing blocks on
 * a latch, so queued frames pile up until the test releases them. With that hold in place, one
 * test checks how many frames queueBuffer accepts and that they come out in queue order. Another
 * checks the values configure returns with one, two or no hardware decoders. A third checks how
 * NativeVideo keeps decoders by name until they are removed or it disconnects.
 */
package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.obmero.nativevideo.Devices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {
    private static final String HARDWARE_AVC = "OMX.qcom.video.decoder.avc";

    /**
     * Filled on the codec's thread, so every add happens while holding the list's own lock.
     */
    private final List<Byte> mDecoded = new ArrayList<>();
    /**
     * Count 1: each codec callback blocks in await until a single countDown releases all of them
     * together.
     */
    private final CountDownLatch mDecoding = new CountDownLatch(1);
    private final VideoDecoder mDecoder = new VideoDecoder(new Surface(new SurfaceTexture(0)), null);

    @After
    public void tearDown() {
        // Releasing the latch first lets a codec thread still blocked in the callback finish
        // before the decoder is destroyed.
        mDecoding.countDown();
        mDecoder.destroy();
    }

    // A hardware AVC decoder that takes each frame's first byte once the test lets it decode.
    private void registerHardwareDecoder() {
        // Lists the codec by name with AVC 1280x720 and YUV420 semi-planar colour; the shadow
        // behaviour is attached next under the same name, with 1024-byte input and output buffers.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(HARDWARE_AVC)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        ShadowMediaCodec.addDecoder(HARDWARE_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            try {
                mDecoding.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            synchronized (mDecoded) {
                // The absolute get reads the frame's first byte without moving the buffer's
                // position.
                mDecoded.add(in.get(in.position()));
            }
        }));
    }

    @Test
    public void configuredDecoderTakesQueuedFramesInOrder() {
        registerHardwareDecoder();
        // The test expects 1 when a hardware decoder is configured, -1 for a second configure
        // while running, and 0 when none is registered.
        assertEquals(1, mDecoder.configure(Devices.SPS, Devices.PPS));
        assertEquals(HARDWARE_AVC, mDecoder.getDecoderName());
        assertEquals("a second configure while running", -1, mDecoder.configure(Devices.SPS, Devices.PPS));

        // The codec holds the first frame, which stays queued until it is taken: 61 fit, the
        // next is refused.
        for (int frame = 0; frame < 61; frame++) {
            assertTrue(mDecoder.queueBuffer(new byte[]{(byte) frame}));
        }
        // The 62nd frame, value 61, is the first one refused while the codec is held.
        assertFalse(mDecoder.queueBuffer(new byte[]{61}));

        mDecoding.countDown();
        // Once released, the codec decodes every held frame, so all 61 values should arrive.
        Devices.waitFor(() -> mDecoded.size() == 61);
        byte[] decoded = new byte[61];
        byte[] queued = new byte[61];
        for (int frame = 0; frame < 61; frame++) {
            // The Byte from the list is unboxed into the array for the comparison.
            decoded[frame] = mDecoded.get(frame);
            queued[frame] = (byte) frame;
        }
        assertArrayEquals(queued, decoded);

        // After invalidate the decoder counts as stopped, and queueBuffer returns false.
        mDecoder.invalidate();
        assertFalse("refused when stopped", mDecoder.queueBuffer(new byte[]{0}));
    }

    @Test
    public void configureFailsWithoutAHardwareDecoder() {
        assertEquals(0, mDecoder.configure(Devices.SPS, Devices.PPS));
        assertFalse(mDecoder.queueBuffer(new byte[]{0}));
    }

    @Test
    public void nativeVideoKeepsDecodersUntilDisconnect() {
        // NativeVideo's registry is keyed by the remote name that Acquire looks up; both
        // removeVideoDecoder and disconnect empty it for that key.
        NativeVideo.INSTANCE.addVideoDecoder("remote-1", mDecoder);
        assertSame(mDecoder, VideoDecoder.Acquire("remote-1"));
        NativeVideo.INSTANCE.removeVideoDecoder("remote-1");
        assertNull(VideoDecoder.Acquire("remote-1"));
        NativeVideo.INSTANCE.addVideoDecoder("remote-1", mDecoder);
        NativeVideo.INSTANCE.disconnect();
        assertNull(VideoDecoder.Acquire("remote-1"));
    }
}
