/*
 * Decodes an H.264 stream onto a Surface with a hardware MediaCodec. configure() takes SPS and
 * PPS, picks a hardware decoder by name prefix and color format, and starts a worker thread.
 * queueBuffer() hands frames to a bounded queue that the thread feeds into the codec, while the
 * thread renders each finished output buffer to the surface. invalidate() only halts the loop and
 * destroy() also frees the codec, so a halted decoder can be configured again. Output size changes
 * reach the Listener from the worker thread.
 */
package com.obmero.nativevideo.rtmp;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.util.NalUnitUtil;
import com.obmero.nativevideo.log.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder implements Runnable {

    private static final String MIME_AVC = "video/avc";

    /**
     * Invoked on the decoder thread, not the caller's, whenever the codec reports an output format
     * with positive width and height.
     */
    public interface Listener {
        void onFormatChanged(int width, int height);
    }

    public VideoDecoder(Surface surface, Listener listener) {
        Objects.requireNonNull(surface);
        mSurface = surface;
        mListener = listener;
    }

    /**
     * Returns whatever NativeVideo's singleton holds for this device id; nothing is created here.
     */
    public static VideoDecoder Acquire(String nativeVideoDeviceId) {
        return NativeVideo.INSTANCE.getVideoDecoder(nativeVideoDeviceId);
    }

    public String getDecoderName() {
        return mSelectedDecoder != null ? mSelectedDecoder.codecName : null;
    }

    /**
     * Returns 1 on success, 0 when no hardware decoder exists or setup throws, and -1 while the
     * loop is still running, in which case the caller must invalidate() or destroy() first.
     */
    public int configure(byte[] sps, byte[] pps) {
        if (mRunning.get())
            return CONFIGURE_RESULT_TRY_AGAIN;
        // A decoder stopped by invalidate() or by an error still holds its codec.
        if (mMediaCodec != null)
            destroy();

        final ByteBuffer spsBuffer = ByteBuffer.wrap(sps);
        final ByteBuffer ppsBuffer = ByteBuffer.wrap(pps);
        // Width and height come from the SPS, which is parsed from offset 4 so its first four
        // bytes are skipped. The full arrays, those bytes included, become csd-0 and csd-1.
        final NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(sps, 4, sps.length);

        MediaCodec codec = null;
        try {
            mSelectedDecoder = findDecoder(MIME_AVC, supportedH264HwCodecPrefixes());
            if (mSelectedDecoder == null)
                return CONFIGURE_RESULT_FAILED;
            codec = MediaCodec.createByCodecName(mSelectedDecoder.codecName);
            final MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, spsData.width, spsData.height);
            format.setByteBuffer("csd-0", spsBuffer);
            format.setByteBuffer("csd-1", ppsBuffer);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAMES_PER_SEC);
            codec.configure(format, mSurface, null, 0);
        } catch (Exception e) {
            Log.e(LogUtils.TAG, "Failed to create decoder!", e);
            if (codec != null)
                codec.release();
            return CONFIGURE_RESULT_FAILED;
        }

        // State is reset before the thread starts, and mRunning is set before start() so the loop
        // does not exit on its first check.
        mDataQueue.clear();
        mTimestampSecs = 0;
        mMediaCodec = codec;
        mMediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        mMediaCodec.start();
        mThread = new Thread(this);
        mRunning.set(true);
        mThread.start();
        return CONFIGURE_RESULT_SUCCESS;
    }

    @Override
    public void run() {
        // Alternates draining output and feeding input until mRunning clears. Any exception, such
        // as an oversized frame overflowing an input buffer, stops the loop but leaves the codec
        // for destroy().
        while (mRunning.get()) {
            try {
                render();
                decode();
            } catch (Exception e) {
                Log.e(LogUtils.TAG, "Decoder thread has failed!", e);
                mRunning.set(false);
            }
        }
    }

    /**
     * Drains every ready output buffer, waiting up to 10 ms per dequeue. Releasing with true
     * renders the frame to the surface, and other negative codes just loop.
     */
    private void render() {
        int type = mMediaCodec.dequeueOutputBuffer(mBufferInfo, DECODE_TIMEOUT_US);
        while (type != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (type == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat outFormat = mMediaCodec.getOutputFormat();
                Log.d(LogUtils.TAG, "decode() format changed: " + outFormat.toString());
                final int w = outFormat.getInteger(MediaFormat.KEY_WIDTH);
                final int h = outFormat.getInteger(MediaFormat.KEY_HEIGHT);
                if (w > 0 && h > 0 && mListener != null) {
                    mListener.onFormatChanged(w, h);
                }
            } else if (type >= 0) {
                mMediaCodec.releaseOutputBuffer(type, true);
            }
            type = mMediaCodec.dequeueOutputBuffer(mBufferInfo, DECODE_TIMEOUT_US);
        }
    }

    /**
     * Peeks before dequeuing, so a frame stays queued when no input buffer frees within 10 ms.
     * Presentation times are synthetic at 30 fps: the third frame (n = 2) gets round(2/30 ×
     * 1,000,000) = 66,667 µs. A null buffer drops the frame but still advances the clock.
     */
    private void decode() {
        byte[] data = mDataQueue.peek();
        while (data != null) {
            final int idx = mMediaCodec.dequeueInputBuffer(DECODE_TIMEOUT_US);
            if (idx < 0)
                break;
            final ByteBuffer buffer;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                buffer = mMediaCodec.getInputBuffer(idx);
            else
                buffer = mMediaCodec.getInputBuffers()[idx];
            if (buffer != null) {
                ((Buffer) buffer).clear();
                buffer.put(data);
                mMediaCodec.queueInputBuffer(idx, 0, data.length, Math.round(mTimestampSecs * 1000.0 * 1000.0), 0);
            }
            mDataQueue.remove();
            mTimestampSecs += 1.0 / FRAMES_PER_SEC;
            data = mDataQueue.peek();
        }
    }

    /**
     * Rejects frames while not running or once more than 60 are waiting. Because the check is size
     * > 60, the queue can reach 61 entries. False means the frame was not taken.
     */
    public boolean queueBuffer(byte[] data) {
        if (!mRunning.get())
            return false;
        if (mDataQueue.size() > NUM_AHEAD_FRAMES)
            return false;
        mDataQueue.offer(data);
        return true;
    }

    /**
     * Joins the worker, which notices the cleared flag after its current pass, then stops and
     * releases the codec. Calling this from the worker thread would make it wait on itself
     * forever.
     */
    public void destroy() {
        mRunning.set(false);
        Log.d(LogUtils.TAG, "Destroying decoder");
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mThread = null;
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                // A codec that failed on the decoder thread cannot be stopped, only released.
                Log.w(LogUtils.TAG, "Failed to stop decoder", e);
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
        mDataQueue.clear();
        Log.d(LogUtils.TAG, "Decoder destroyed");
    }

    /**
     * Only stops the loop; the codec stays allocated until destroy() or the next configure().
     */
    public void invalidate() {
        mRunning.set(false);
    }

    /**
     * Finds a suitable hardware decoder
     *
     * @param mimeType       The desired MIME type
     * @param hwCodecPrefixes An array of strings that are prefixed to found codecs
     * @return the decoder properties or null if no codec was found
     */
    private static DecoderProperties findDecoder(final String mimeType, String[] hwCodecPrefixes) {
        Log.d(LogUtils.TAG, "Trying to find HW decoder for mime " + mimeType);
        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Log.e(LogUtils.TAG, "Cannot retrieve decoder codec info", e);
            }

            if (info == null || info.isEncoder()) {
                continue;
            }

            String name = null;
            for (final String type : info.getSupportedTypes()) {
                if (type.equals(mimeType)) {
                    name = info.getName();
                    break;
                }
            }
            if (name == null) {
                continue;
            }

            Log.d(LogUtils.TAG, "Found candidate decoder " + name);
            boolean isHWCodec = false;
            // Only names starting with one of the listed vendor prefixes count as hardware.
            for (final String prefix : hwCodecPrefixes) {
                if (name.startsWith(prefix)) {
                    isHWCodec = true;
                    break;
                }
            }
            if (!isHWCodec) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities capabilities = null;
            try {
                capabilities = info.getCapabilitiesForType(mimeType);
            } catch (IllegalArgumentException e) {
                Log.e(LogUtils.TAG, "Cannot retrieve decoder capabilities", e);
                continue;
            }

            for (int c : capabilities.colorFormats) {
                Log.v(LogUtils.TAG, "   Color: 0x" + Integer.toHexString(c));
            }

            // The outer loop follows supportedColorList order, so the codec's reported format
            // earliest in that list is the one recorded. The first codec in MediaCodecList order
            // with any match wins.
            for (int supportedColorFormat : supportedColorList) {
                for (int codecColorFormat : capabilities.colorFormats) {
                    if (codecColorFormat == supportedColorFormat) {
                        Log.d(LogUtils.TAG, "Found target decoder " + name +
                                ". Color: 0x" + Integer.toHexString(codecColorFormat));
                        return new DecoderProperties(name, codecColorFormat);
                    }
                }
            }
        }

        Log.d(LogUtils.TAG, "No HW decoder found for mime " + mimeType);
        return null; // No HW decoder.
    }

    /**
     * Name prefixes that findDecoder accepts as hardware H.264 decoders.
     */
    private static final String[] supportedH264HwCodecPrefixes() {
        ArrayList<String> codecs = new ArrayList<>();
        codecs.add("OMX.qcom.");
        codecs.add("OMX.Intel.");
        codecs.add("OMX.Exynos.");
        codecs.add("OMX.MTK.");
        return codecs.toArray(new String[0]);
    }

    private final Surface mSurface;

    private MediaCodec mMediaCodec;
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private Thread mThread;
    private AtomicBoolean mRunning = new AtomicBoolean(false);
    private Queue<byte[]> mDataQueue = new ConcurrentLinkedQueue<>();
    private double mTimestampSecs;
    private DecoderProperties mSelectedDecoder;
    private final Listener mListener;

    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka = 0x7fa30c02;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka = 0x7fa30c01;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka = 0x7fa30c03;
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7fa30c04;
    private static final int DECODE_TIMEOUT_US = 10 * 1000;
    private static final int FRAMES_PER_SEC = 30;
    /**
     * Caps the queue at two seconds' worth of frames at the assumed 30 fps.
     */
    private static final int NUM_AHEAD_FRAMES = FRAMES_PER_SEC * 2;

    private static final int CONFIGURE_RESULT_SUCCESS = 1;
    private static final int CONFIGURE_RESULT_FAILED = 0;
    private static final int CONFIGURE_RESULT_TRY_AGAIN = -1;

    /**
     * Color formats accepted in findDecoder, in order of preference.
     */
    private static final List<Integer> supportedColorList = Arrays.asList(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            0x7fa30c00,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka,
            COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka,
            COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m);

    /**
     * Result of findDecoder: the codec name passed to createByCodecName and the matched color
     * format.
     */
    private static class DecoderProperties {
        public final String codecName; // OpenMax component name for H264 codec.
        public final int colorFormat;  // Color format supported by codec.

        public DecoderProperties(String codecName, int colorFormat) {
            this.codecName = codecName;
            this.colorFormat = colorFormat;
        }
    }
}
