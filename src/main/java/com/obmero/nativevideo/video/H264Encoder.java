/*
 * Encodes frames drawn with OpenGL ES into H.264 through a MediaCodec that takes its input from a
 * Surface. The constructor builds the codec with MediaCodecUtils.CreateEncoder, wraps its input
 * surface in a GL surface and makes it current. The caller starts the encoder, draws each frame
 * and calls encodeFrame, which stamps and swaps the surface. Output is collected either by
 * drainEncoder or by the MediaCodec callback, and both routes share the same handlers. Each frame
 * goes to the listener with the SPS and PPS from the output format and the caller timestamp queued
 * at submission.
 */
package com.obmero.nativevideo.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.video.gles.GlContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class H264Encoder {
    /**
     * onEncodedFrame gets a buffer whose position and limit bound the frame bytes. The buffer goes
     * back to the codec as soon as the call returns, so anything kept must be copied. sps and pps
     * are null until the first output format change.
     */
    interface Listener {
        void onEncodedFrame(byte[] sps, byte[] pps, ByteBuffer encodedFrame, MediaCodec.BufferInfo bufferInfo, long timestampMs);

        void onEncoderFormatChanged(MediaFormat encoderFormat);

        void onEncoderError(Throwable ex);
    }

    private final static boolean ENABLE_ASYNC_ENCODER = false;

    private final MediaCodec mVideoEncoder;
    private final MediaCodec.BufferInfo mBufferInfo;
    private final Surface mEncoderInputSurface;
    private final GlContext.GlSurface mGlSurface;
    private final boolean mIsEncoderAsync;
    private final Listener mListener;
    private final int mFps;

    /**
     * Synthetic encoder clock in seconds, used only for the surface presentation time; caller
     * timestamps travel separately in the pending queue.
     */
    private double mEncoderTimeSecs = 0.0;
    private Bundle mEncoderParams = new Bundle();

    /**
     * Parameter sets from csd-0 and csd-1 with the 4-byte start code stripped.
     */
    private byte mSPS[] = null;
    private byte mPPS[] = null;

    /**
     * FIFO of caller timestamps: one is pushed per encodeFrame and one taken per non-config
     * output. Pairing holds only if outputs come in submission order, one per input. Vector's
     * methods are synchronized.
     */
    private Vector<Long> mPendingTimestampsMsInEncoder = new Vector<Long>();

    /**
     * Surface input through createInputSurface needs API 18.
     */
    public static boolean IsH264Supported() {
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2);
    }

    H264Encoder(GlContext glContext, Listener listener, int previewWidth, int previewHeight, int bitrate, int fps, int iFrameIntervalSecs) throws IOException {
        Log.i(LogUtils.TAG, "Creating encoder with dimensions " + previewWidth + "x" + previewHeight);
        mListener = listener;
        mFps = fps;
        mVideoEncoder = MediaCodecUtils.CreateEncoder(previewWidth, previewHeight, bitrate, fps, iFrameIntervalSecs);

        mBufferInfo = new MediaCodec.BufferInfo();
        mEncoderInputSurface = mVideoEncoder.createInputSurface();
        mGlSurface = glContext.createSurface(mEncoderInputSurface);
        // Made current before glViewport because the viewport belongs to the current context, so
        // later draws fill the whole encoder frame.
        mGlSurface.makeCurrent();
        GLES20.glViewport(0, 0, previewWidth, previewHeight);

        if (ENABLE_ASYNC_ENCODER && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            mVideoEncoder.setCallback(new H264EncoderCallback());
            mIsEncoderAsync = true;
        } else {
            mIsEncoderAsync = false;
        }
    }

    void startEncoder() {
        mVideoEncoder.start();
    }

    /**
     * The codec and the input surface are released here, so the GL surface must not be swapped
     * after this call; it goes with the GL context.
     */
    void stopEncoder() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stop();
            mVideoEncoder.release();
        }
        if (mEncoderInputSurface != null) {
            mEncoderInputSurface.release();
        }
    }

    boolean isAsyncEncoder() {
        return mIsEncoderAsync;
    }

    void makeCurrent() {
        mGlSurface.makeCurrent();
    }

    long encoderTimestampMs() {
        return Math.round(mEncoderTimeSecs * 1000);
    }

    /**
     * Each frame advances the encoder clock by exactly one frame at the fps the encoder was built
     * with. The caller's presentationTimeMs is queued in order and paired with the matching output
     * in onEncoderOutputBufferAvailable.
     */
    void encodeFrame(boolean isKeyFrame, long presentationTimeMs) {
        // The bundle is reused, so it is cleared before asking the codec for a sync frame on the
        // next encoded frame.
        if (isKeyFrame) {
            mEncoderParams.clear();
            mEncoderParams.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 1);
            mVideoEncoder.setParameters(mEncoderParams);
        }
        // Nanoseconds: at 30 fps the third frame is stamped at about 66,666,667 (2/30 s).
        mGlSurface.setPresentationTime(Math.round(mEncoderTimeSecs * 1000 * 1000 * 1000));
        mGlSurface.swapBuffers();
        mPendingTimestampsMsInEncoder.add(presentationTimeMs);
        mEncoderTimeSecs += 1.0 / mFps;
    }

    /**
     * Waits up to 10 ms per dequeue (the timeout is in microseconds) and returns on the first
     * timeout or end of stream. Output produced later waits for the next call.
     */
    void drainEncoder() {
        ByteBuffer[] encoderOutputBuffers = mVideoEncoder.getOutputBuffers();
        while (true) {
            int encoderStatus = mVideoEncoder.dequeueOutputBuffer(mBufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Indexes returned from here on refer to the new array, so the cached one is
                // refreshed.
                encoderOutputBuffers = mVideoEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onEncoderOutputFormatChanged(mVideoEncoder.getOutputFormat());
            } else if (encoderStatus < 0) {
                //should not happen, but can safely be ignored
                Log.w(LogUtils.TAG, "Unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("EncoderOutputBuffer " + encoderStatus + " was null");
                }
                onEncoderOutputBufferAvailable(encoderOutputBuffer, mBufferInfo);
                mVideoEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.w(LogUtils.TAG, "reached end of stream unexpectedly");
                    break;      // out of while
                }
            }
        }
    }

    private void onEncoderOutputBufferAvailable(ByteBuffer encoderOutputBuffer, MediaCodec.BufferInfo bufferInfo) {
        encoderOutputBuffer.position(bufferInfo.offset);
        encoderOutputBuffer.limit(bufferInfo.offset + bufferInfo.size);
        // Config buffers carry SPS and PPS, which are taken from the output format instead.
        // Zeroing the size skips them without consuming a timestamp.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0;
        }
        if (bufferInfo.size != 0) {
            // Takes the oldest queued timestamp; one must be waiting for every output frame.
            long timestampMs = mPendingTimestampsMsInEncoder.remove(0);
            mListener.onEncodedFrame(mSPS, mPPS, encoderOutputBuffer, bufferInfo, timestampMs);
        }
    }

    private void onEncoderError(Throwable throwable) {
        Log.e(LogUtils.TAG, "Encoder has failed!");
        throwable.printStackTrace();
        mListener.onEncoderError(throwable);
    }

    /**
     * The listener sees the new format before the copies are refreshed. Skipping the start code, a
     * csd-0 with capacity 14 yields a 10-byte SPS. mark and reset restore the position for other
     * readers.
     */
    private void onEncoderOutputFormatChanged(MediaFormat newFormat) {
        Log.i(LogUtils.TAG, "Output format changed: " + newFormat);

        mListener.onEncoderFormatChanged(newFormat);

        ByteBuffer sps = newFormat.getByteBuffer("csd-0");
        ByteBuffer pps = newFormat.getByteBuffer("csd-1");
        mSPS = new byte[sps.capacity() - 4];
        sps.mark();
        sps.position(4);    // 0,0,0,1
        sps.get(mSPS, 0, mSPS.length);
        sps.reset();
        mPPS = new byte[pps.capacity() - 4];
        pps.mark();
        pps.position(4);
        pps.get(mPPS, 0, mPPS.length);
        pps.reset();
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    private class H264EncoderCallback extends MediaCodec.Callback {
        /**
         * Empty because input arrives through the surface, not through codec input buffers.
         */
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int encoderStatus, MediaCodec.BufferInfo bufferInfo) {
            ByteBuffer encoderOutputBuffer = mediaCodec.getOutputBuffer(encoderStatus);
            if (encoderOutputBuffer == null) {
                throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
            }
            onEncoderOutputBufferAvailable(encoderOutputBuffer, bufferInfo);
            mediaCodec.releaseOutputBuffer(encoderStatus, false);
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            onEncoderError(e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            onEncoderOutputFormatChanged(mediaFormat);
        }
    }
}
