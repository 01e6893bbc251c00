/*
 * Captures mono 16-bit PCM from the microphone at 44.1 kHz and encodes it to AAC-LC on its own
 * thread. startCapture launches run, which opens the recorder and codec and then loops: take a
 * timestamp from AvSync, read one buffer, ask the listener whether to encode it, queue it and
 * drain all ready output to the listener. stopCapture clears the running flag and waits for the
 * thread. The thread releases the recorder and codec itself on exit, whether it stopped or failed,
 * and every listener callback runs on that thread.
 */
package com.obmero.nativevideo.video;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioEncoder implements Runnable
{
    static final String MIMETYPE_AUDIO_AAC = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;    // Hertz
    /**
     * CHANNEL_COUNT feeds only the codec format, while the recorder hardcodes CHANNEL_IN_MONO, so
     * changing this alone would make the two disagree.
     */
    private static final int CHANNEL_COUNT = 1;  // 1=Mono, 2=Stereo
    private static final int BYTES_PER_SAMPLE = 2;

    private final AvSync mAvSync;
    private final int mBitrate;

    private final AudioEncoderListener mListener;

    private AudioRecord mAudioRecorder = null;
    private MediaCodec mAudioEncoder = null;
    private MediaCodec.BufferInfo mAudioBufferInfo = null;

    private Thread mPollThread = null;
    /**
     * Shared between the caller and the capture thread; clearing it ends the loop after the
     * current read.
     */
    private AtomicBoolean mRunning = new AtomicBoolean(false);

    /**
     * Holds the requested size until run replaces it with the size actually used.
     */
    private int mAudioDeviceBufferMs = -1;
    private int mAudioDeviceSampleBufferInBytes = 0;
    /**
     * Last millisecond timestamp given to the listener, used to keep output strictly increasing.
     */
    private long mLastEncoderTimeStampMs = 0;

    AudioEncoder(final AvSync avSync, int requestedBufferSizeMs, int bitrate, AudioEncoderListener listener)
    {
        mAvSync = avSync;
        mAudioDeviceBufferMs = requestedBufferSizeMs;
        mBitrate = bitrate;
        mListener = listener;
    }

    private void prepareAudioEncoder(int bitrate, int inputBufferSize) throws IOException
    {
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNEL_COUNT);
        audioFormat.setInteger( MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // The codec's maximum input equals the recorder buffer size, which is also the most bytes
        // one read can return.
        audioFormat.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, inputBufferSize);
        audioFormat.setInteger( MediaFormat.KEY_BIT_RATE, bitrate);

        mAudioBufferInfo = new MediaCodec.BufferInfo();
        mAudioEncoder = MediaCodec.createEncoderByType(MIMETYPE_AUDIO_AAC);
        mAudioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mAudioEncoder.start();
    }

    private int prepareRecorder(int bufferSizeMs)
    {
        int minSamples = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                                                AudioFormat.CHANNEL_IN_MONO,
                                                AudioFormat.ENCODING_PCM_16BIT) / BYTES_PER_SAMPLE;

        //calculate buffer size from requested time
        int samples = (int)Math.ceil(SAMPLE_RATE / (1000.0/bufferSizeMs));
        // Requested milliseconds become samples: 20 ms gives 1000/20 = 50, then 44100/50 = 882
        // samples, or 1764 bytes. A request of 0 or less yields 0 or fewer samples and so falls
        // under the minimum rule below.
        Log.i(LogUtils.TAG, "Minimum samples: " + minSamples + " requestedSamples: " + samples);
        // When the request is below the platform minimum, double the minimum is used rather than
        // the minimum itself.
        if (samples < minSamples) {
            samples = minSamples * 2;
        }

        Log.i(LogUtils.TAG, "Using samples: " + samples);

        int bufferSize = samples * BYTES_PER_SAMPLE;
        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        // A recorder that fails to initialize throws here; run catches the exception and reports
        // the failure, and release still frees the object.
        if (mAudioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IllegalStateException("Failed to initialize AudioRecord");
        }

        mAudioRecorder.startRecording();
        return bufferSize;
    }

    void startCapture()
    {
        // The flag is set before the thread starts, so run sees it as true unless stopCapture has
        // already cleared it.
        mRunning.set(true);
        mPollThread = new Thread(this);
        mPollThread.start();
    }

    @Override
    public void run()
    {
        try
        {
            try {
                // If stop came before the thread ran, setup is skipped: the buffer is then empty,
                // the loop never runs, and release finds nothing open.
                if (mRunning.get())
                {
                    mAudioDeviceSampleBufferInBytes = prepareRecorder(mAudioDeviceBufferMs);
                    prepareAudioEncoder(mBitrate, mAudioDeviceSampleBufferInBytes);

                    int samples = mAudioDeviceSampleBufferInBytes / BYTES_PER_SAMPLE;
                    // Converts the actual byte size back to milliseconds, rounding up: 1764 bytes
                    // is 882 samples, exactly 20 ms, while 8192 bytes would be 4096 samples, 92.9
                    // ms, reported as 93.
                    mAudioDeviceBufferMs = (int)Math.ceil(samples/(double)SAMPLE_RATE * 1000);
                    Log.i(LogUtils.TAG, "Using audio device buffer size " + mAudioDeviceBufferMs + " ms");

                    // Fired only after both the recorder and the codec are open.
                    mListener.onAudioCaptureStarted();
                }

                byte[] inputBuffer = new byte[mAudioDeviceSampleBufferInBytes];
                while (mRunning.get())
                {
                    // The timestamp is taken before the blocking read, so it marks the start of
                    // this buffer.
                    long audioTimestampNs = mAvSync.getTimestampNs();

                    int readResult = mAudioRecorder.read(inputBuffer, 0, mAudioDeviceSampleBufferInBytes);
                    // A negative result is an error code and aborts capture through the catch
                    // below; a short read is passed on with its real length.
                    if (readResult < 0) {
                        throw new IllegalStateException("Error reading from audio device: " + readResult);
                    }

                    //Let the listener decide whether this frame gets encoded
                    if (mListener.onAudioFrame(inputBuffer, readResult))
                    {
                        // A buffer the listener declines is dropped without encoding; the input
                        // buffer array is indexed by the slot that dequeueInputBuffer returns.
                        ByteBuffer[] inputBuffers = mAudioEncoder.getInputBuffers();
                        // Waits up to 10 ms for a codec input slot; if none frees up, this PCM
                        // buffer is dropped and nothing is drained.
                        int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(10000);
                        if (inputBufferIndex >= 0) {
                            ByteBuffer codecInputBuffer = inputBuffers[inputBufferIndex];
                            codecInputBuffer.clear();
                            codecInputBuffer.put(inputBuffer, 0, readResult);

                            // The presentation time goes in as microseconds, AvSync nanoseconds
                            // divided by 1000.
                            mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, readResult, audioTimestampNs / 1000, 0);

                            //and drain output buffer
                            drainEncoder();
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(LogUtils.TAG,"Audio capture failed!", e);
                // Clearing the flag first means a later stopCapture does not join; release follows
                // in finally.
                mRunning.set(false);
                mListener.onAudioCaptureFailed(e);
            }
        } finally {
            release();
        }
        Log.i(LogUtils.TAG, "Audio encoder thread exiting");
    }

    private void drainEncoder()
    {
        ByteBuffer[] encoderOutputBuffers = mAudioEncoder.getOutputBuffers();
        while (true)
        {
            // Each pass waits up to 10 ms, and the loop ends only when no output is ready or end
            // of stream is seen, so one call can emit several packets.
            int encoderStatus = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, 10000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {    // no output available yet, let it go
                break;
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mAudioEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                MediaFormat newFormat = mAudioEncoder.getOutputFormat();
                mListener.onAudioFormatChanged(newFormat);
                //Do nothing, let's wait for actual data
            } else if (encoderStatus < 0) {
                Log.w(LogUtils.TAG, "Unexpected result from audio encoder: " + encoderStatus);
            } else {
                ByteBuffer encoderOutputBuffer = encoderOutputBuffers[encoderStatus];
                if (encoderOutputBuffer == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                }

                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is delivered with the output format; skip it here.
                    mAudioBufferInfo.size = 0;
                }

                if (mAudioBufferInfo.size != 0)
                {
                    // adjust the ByteBuffer values to match BufferInfo
                    encoderOutputBuffer.position(mAudioBufferInfo.offset);
                    // Position and limit bound the payload so the listener can read exactly
                    // remaining() bytes.
                    encoderOutputBuffer.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);

                    long timeMs = mAudioBufferInfo.presentationTimeUs / 1000;
                    // Forces strictly increasing milliseconds: if the previous packet was at 1000
                    // ms and this one comes to 1000 or lower, it is sent as 1001.
                    if (timeMs <= mLastEncoderTimeStampMs) {
                        timeMs = mLastEncoderTimeStampMs + 1;
                    }

                    // The buffer belongs to the codec and is released right after this call, so
                    // the listener must copy what it needs before returning.
                    mListener.onAudioEncoderData(encoderOutputBuffer, mAudioBufferInfo, timeMs);
                    mLastEncoderTimeStampMs = timeMs;
                }

                mAudioEncoder.releaseOutputBuffer(encoderStatus, false);

                // End of stream ends only this drain; the capture loop keeps running.
                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.w(LogUtils.TAG, "Audio encoder got end of stream prematurely");
                    break;      // out of while
                }
            }
        }
    }

    public void stopCapture()
    {
        // getAndSet makes repeated stops harmless and skips the join when a failure has already
        // cleared the flag.
        if (mRunning.getAndSet(false))
        {
            Log.i(LogUtils.TAG, "Stopping audio encoder");
            try {
                // Joining from the capture thread itself would never return, so a listener that
                // calls stop from a callback only clears the flag.
                if (Thread.currentThread().getId() != mPollThread.getId()) {
                    mPollThread.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void release()
    {
        // Runs from the capture thread's finally; any exception is logged rather than thrown, so
        // run always reaches its exit log.
        try {
            Log.i(LogUtils.TAG, "Releasing audio encoder");
            if (mAudioEncoder != null) {
                try {
                    mAudioEncoder.stop();
                } catch (IllegalStateException e) {
                    // A codec that failed or never started cannot be stopped, only released.
                    Log.w(LogUtils.TAG, "Failed to stop audio encoder", e);
                }
                mAudioEncoder.release();
                mAudioEncoder = null;
            }

            Log.i(LogUtils.TAG, "Releasing audio recorder");
            if (mAudioRecorder != null) {
                // stop() is only valid on an initialized recorder; it is released either way.
                if (mAudioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    mAudioRecorder.stop();
                }
                mAudioRecorder.release();
                mAudioRecorder = null;
            }
        } catch(Exception e){
            Log.e(LogUtils.TAG, "Failed to release audio encoder", e);
        }
    }
}
