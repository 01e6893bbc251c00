/*
 * Records encoded camera and microphone output into one stream of tagged packets, and writes a
 * small MP4 side file that holds both track formats and their first samples. startCapture creates
 * a shared AvSync plus the audio and camera encoders, which then call back into this recorder.
 * Encoded buffers are kept only after startRecording has opened the stream file and the metadata
 * muxer, and only while recording is not paused. Capture-started is posted to the main thread once
 * both encoders report ready. Any encoder or write failure stops capture and posts
 * onCaptureFailed. Shared state is guarded by synchronizing on the recorder itself.
 */
package com.obmero.nativevideo.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class OfflineVideoRecorder implements CameraEncoderListener, AudioEncoderListener {
    
    /**
     * Fixed encoder settings: the audio bitrate and audio buffer length go to AudioEncoder, and
     * the key-frame rate goes to the camera encoder.
     */
    private static final int AUDIO_BITRATE = 64000;
    private static final int VIDEO_KEY_FRAMES_PER_SEC = 1;
    private static final int AUDIO_BUFFER_IN_MS = 250;
    
    /**
     * Tag byte that opens each packet in the stream file, so a reader can tell video packets from
     * audio packets.
     */
    static final byte VIDEO_PACKET = (byte) 'X';
    static final byte AUDIO_PACKET = (byte) '%';
    /**
     * Suffixes appended to the caller's file name: a stream for "clip" goes to "clip.incomplete"
     * and its muxer file to "clip.incomplete.metadata".
     */
    static final String INCOMPLETE_VIDEO_EXTENSION = "incomplete";
    static final String INCOMPLETE_METADATA_EXTENSION = "metadata";
    
    private Handler mMainThreadHandler;
    
    private AvSync mAvSync = null;
    private CameraEncoder mCameraEncoder = null;
    private AudioEncoder mAudioEncoder = null;
    
    /**
     * Scratch array reused for every encoded buffer, video and audio alike; getTempBuffer may
     * replace it with a larger one, but never a smaller one.
     */
    private byte[] mTempBuffer = new byte[1024];
    /**
     * Set by the two encoder start callbacks; capture-started is posted only once both are true.
     */
    private boolean mAudioEncoderHasStarted = false;
    private boolean mVideoEncoderHasStarted = false;
    /**
     * startRecording refuses to run while this is non-null.
     */
    private File mOutputFile = null;
    
    private DataOutputStream mOutputStream = null;
    /**
     * Together with mIsPaused, decides in onCameraFrame and onAudioFrame whether a frame is kept.
     */
    private boolean mIsRecording = false;
    private boolean mIsPaused = false;
    private Listener mListener = null;
    private MetadataHandler mMetadataHandler = null;
    
    public interface Listener {
        public void onCaptureStarted();
        public void onCaptureFailed();
        public void onCaptureStopped();
    }
    
    /**
     * Throws if either encoder already exists. The audio encoder is started before the camera
     * encoder, and both share one AvSync. Frames are dropped until startRecording is called.
     */
    public void startCapture(Context context, CameraPosition camera,
            int frameWidth, int frameHeight,
            int requestedFrameRate,
            int previewWidth, int previewHeight,
            int bitrate,
            SurfaceTexture surfaceTexture,
            Listener listener) {
        
        if (mAudioEncoder != null || mCameraEncoder != null) {
            throw new IllegalStateException("Capture has already been started!");
        }
        else {
            mListener = listener;
            mAvSync = new AvSync();
            
            Log.i(LogUtils.TAG, "Starting audio and video encoders");
            // Listener callbacks posted through this handler run on the main thread, whichever
            // encoder thread triggers them.
            mMainThreadHandler = new Handler(context.getMainLooper());
            
            mAudioEncoder = new AudioEncoder(mAvSync, AUDIO_BUFFER_IN_MS,
                    AUDIO_BITRATE, this);
            
            mCameraEncoder = CameraEncoderH264.Create(context, mAvSync,
                    camera, CameraOrientation.DEVICE,
                    frameWidth, frameHeight,
                    requestedFrameRate,
                    previewWidth, previewHeight,
                    frameWidth, frameHeight,
                    bitrate,
                    VIDEO_KEY_FRAMES_PER_SEC,
                    surfaceTexture,
                    this);
            mCameraEncoder.setDisplayAllPreviewFrames(true);
            
            mAudioEncoder.startCapture();
            mCameraEncoder.startCapture();
        }
    }
    
    /**
     * Stops capture first, so the listener gets onCaptureStopped synchronously on this thread and
     * the posted onCaptureFailed only afterwards.
     */
    private void fail(Throwable e) {
        Log.e(LogUtils.TAG, "Failed to record video!", e);
        this.stopCapture();
        
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onCaptureFailed();
            }
        });
        
        Log.i(LogUtils.TAG, "Capture failed");
    }
    
    /**
     * Each encoder step runs only if its field is set and then clears it, so a repeat call skips
     * those steps. The stream is flushed by stopRecording before it is closed.
     */
    public void stopCapture() {
        
        if (mAudioEncoder != null) {
            Log.i(LogUtils.TAG, "Stopping audio encoder");
            mAudioEncoder.stopCapture();
            mAudioEncoder = null;
        }
        
        if (mCameraEncoder != null) {
            Log.i(LogUtils.TAG, "Stopping video encoder");
            mCameraEncoder.stopCapture();
            mCameraEncoder = null;
        }
        
        Log.i(LogUtils.TAG, "Closing recording");
        this.stopRecording();
        
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mOutputStream = null;
        }
        
        mListener.onCaptureStopped();
        Log.i(LogUtils.TAG, "Capture has stopped");
    }
    
    /**
     * Opens a buffered stream for the packet file and a MediaMuxer for the metadata file, both
     * under the lock that the encoder callbacks also take.
     */
    public void startRecording(String completeFileName) throws IOException {
        synchronized (this) {
            if (mOutputFile != null) {
                throw new IllegalStateException(
                        "Attempting to start recording while one is in progress!");
            }
    
            String recordingFile = completeFileName +
                    "." + INCOMPLETE_VIDEO_EXTENSION;
            
            Log.i(LogUtils.TAG, "Recording to file " + recordingFile);
            
            mOutputFile = new File(recordingFile);
            mOutputStream = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(mOutputFile)));
            
            String incompleteMetadataFile = recordingFile +
                    "." + INCOMPLETE_METADATA_EXTENSION;
            
            mMetadataHandler = new MetadataHandler(new File(
                            incompleteMetadataFile));
            // Set last, so callbacks accept frames only after the stream and the metadata handler
            // both exist.
            mIsRecording = true;
        }
    }

    /**
     * Frames arriving while paused are refused by onCameraFrame and onAudioFrame. AvSync is told
     * of the pause as well.
     */
    public void pauseRecording(boolean pauseSetting) {
        Log.i(LogUtils.TAG, "Pausing record " + pauseSetting);
        synchronized (this) {
            mIsPaused = pauseSetting;
            mAvSync.pause(mIsPaused);
        }
    }
    
    private void stopRecording() {
        Log.i(LogUtils.TAG, "Stopping recording");
        synchronized (this) {
            if (mIsRecording == false) {
                return;
            }
            
            // Cleared before the flush, so a flush failure that reaches fail, then stopCapture,
            // then back here returns at once instead of recursing.
            mIsRecording = false;
            
            try {
                mOutputStream.flush();
            }
            catch (IOException e) {
                fail(e);
            }
        }
    }
    
    public void updateDisplayOrientation() {
        if (mCameraEncoder != null) {
            mCameraEncoder.updateDisplayOrientation();
        }
    }

    /**
     * Returns 1 when no camera encoder exists.
     */
    public double getMaxZoomFactor() {
        if (mCameraEncoder != null) {
            return mCameraEncoder.getMaxZoomFactor();
        } else {
            return 1;
        }
    }

    public boolean isZoomSupported() {
        return (mCameraEncoder != null) && mCameraEncoder.isZoomSupported();
    }

    public void setZoomFactor(double zoomFactor) {
        if (mCameraEncoder != null) {
            mCameraEncoder.setZoomFactor(zoomFactor);
        }
    }
    
    public boolean isTorchSupported() {
        return (mCameraEncoder != null) && mCameraEncoder.isTorchSupported();
    }
    
    public void setTorchOn(boolean isOn) {
        if (mCameraEncoder != null) {
            mCameraEncoder.setTorchState(isOn);
        }
    }

    /**
     * Returns null without a camera encoder. Otherwise the frame comes from the encoder and is
     * handed back through releaseLastEncodedFrame.
     */
    public ByteBuffer getLastEncodedFrame() {
        if (mCameraEncoder != null) {
            return mCameraEncoder.getLastEncodedFrame();
        } else {
            return null;
        }
    }
    
    public void releaseLastEncodedFrame() {
        if (mCameraEncoder != null) {
            mCameraEncoder.releaseEncodedFrameBuffer();
        }
    }
    
    /**
     * Runs under the lock from either start callback. It posts only once both flags are set, but
     * it updates the display orientation on every call.
     */
    private void dispatchCaptureStartedEvent() {
        
        if (mVideoEncoderHasStarted && mAudioEncoderHasStarted) {
            Log.i(LogUtils.TAG, "Audio and video encoders have started, capture is ready");
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onCaptureStarted();
                }
            });
        }
        
        mCameraEncoder.updateDisplayOrientation();
    }
    
    @Override
    public void onVideoCaptureStarted(int width, int height) {
        synchronized (this) {
            Log.i(LogUtils.TAG, "Video encoder is ready");
            mVideoEncoderHasStarted = true;
            dispatchCaptureStartedEvent();
        }
    }
    
    @Override
    public int onCameraFrame(long captureTimestampMs, long encoderTimestampMs,
            byte[] requestData) {
        // The lock covers only the flag check. The request byte is written outside it.
        synchronized (this) {
            // A return of 0 tells the encoder to skip this frame. Otherwise the request byte is
            // set to 1 and 1 is returned.
            if (!mIsRecording || mIsPaused) {
                return 0;
            }
        }
        
        requestData[0] = 1;
        return 1;
    }
    
    @Override
    public void onVideoFormatChanged(MediaFormat format) {
        // Adds the video track to the metadata muxer, which starts only once the audio track has
        // been added too.
        synchronized (this) {
            mMetadataHandler.setVideoFormat(format);
        }
    }

    @Override
    public void onVideoEncoderData(byte[] sps, byte[] pps,
            ByteBuffer encodedFrame, MediaCodec.BufferInfo info, long presentationTimeMs) {
        // Copies info.size bytes out of the encoder buffer into the shared temp array. Then it
        // passes them to the metadata handler and writes one packet.
        synchronized (this) {
            final int writeSize = info.size;
            byte[] temporary = getTempBuffer(writeSize);
            encodedFrame.get(temporary, 0, writeSize);
            
            if (mMetadataHandler.needsSamples()) {
                mMetadataHandler.onNewVideoEncoderData(temporary, info);
            }
            
            try {
                // Packet layout, big-endian by DataOutputStream: tag byte, 8-byte timestamp,
                // 4-byte flags, 4-byte size, then the payload. A 1000-byte frame therefore takes
                // 1017 bytes.
                mOutputStream.writeByte(VIDEO_PACKET);
                mOutputStream.writeLong(presentationTimeMs);
                mOutputStream.writeInt(info.flags);
                mOutputStream.writeInt(writeSize);
                mOutputStream.write(temporary, 0, writeSize);
                
                // Flushing on each key frame pushes all data up to that frame out to the file.
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                    mOutputStream.flush();
                }
            }
            catch (IOException e) {
                fail(e);
            }
        }
    }
    
    @Override
    public void onJpegEncoderData(byte[] jpegImage,
            long presentationTimeMs) {
        // Do nothing
    }

    @Override
    public void onAudioCaptureStarted() {
        synchronized (this) {
            Log.i(LogUtils.TAG, "Audio encoder is ready");
            mAudioEncoderHasStarted = true;
            dispatchCaptureStartedEvent();
        }
    }
    
    @Override
    public void onVideoCaptureStopping() {
        // Do nothing
    }

    @Override
    public void onVideoCaptureStopped() {
        // Do nothing
    }

    @Override
    public void onVideoCaptureFailed(Throwable exception) {
        Log.w(LogUtils.TAG, "Video capture has failed");
        fail(exception);
    }

    @Override
    public void onAudioCaptureFailed(Throwable exception) {
        Log.w(LogUtils.TAG, "Audio capture has failed");
        fail(exception);
    }

    /**
     * Returns true only while recording and not paused, using the same gate as onCameraFrame.
     */
    @Override public boolean onAudioFrame(byte[] bytes, int length) {
        synchronized (this) {
            return (mIsRecording && !mIsPaused);
        }
    }
    
    @Override
    public void onAudioFormatChanged(MediaFormat format) {
        synchronized (this) {
            mMetadataHandler.setAudioFormat(format);
        }
    }
    
    /**
     * Contents are not kept when the array grows. For example, a request for 5000 bytes against a
     * 1024-byte array yields a new 9096-byte array. Callers must use their own size, not the array
     * length.
     */
    private byte[] getTempBuffer(int requiredSize) {
        
        if (requiredSize > mTempBuffer.length) {
            int incrementSize = 1024*4;
            mTempBuffer = new byte[requiredSize + incrementSize];
        }
        
        return mTempBuffer;
    }


    @Override
    public void onAudioEncoderData(ByteBuffer encodedBuffer, MediaCodec.BufferInfo info,
            long presentationTimeMs) {
        // Same packet layout as video, with AUDIO_PACKET as the tag. Audio packets never trigger a
        // flush.
        synchronized (this) {
            final int writeSize = info.size;
            byte[] temporary = getTempBuffer(writeSize);
            encodedBuffer.get(temporary, 0, writeSize);
            
            if (mMetadataHandler.needsSamples()) {
                mMetadataHandler.onNewAudioEncoderData(encodedBuffer, info);
            }
            
            try {
                // The packet timestamp comes from the presentationTimeMs argument, so zeroing the
                // BufferInfo timestamp in the metadata handler does not change what is written
                // here.
                mOutputStream.writeByte(AUDIO_PACKET);
                mOutputStream.writeLong(presentationTimeMs);
                mOutputStream.writeInt(info.flags);
                mOutputStream.writeInt(writeSize);
                mOutputStream.write(temporary, 0, writeSize);
            }
            catch (IOException e) {
                fail(e);
            }
        }
    }
    
    /**
     * Builds the metadata MP4. Both tracks must be added before the muxer starts, which is how
     * MediaMuxer requires it. Samples are written only after that. Once each track has had a
     * sample, the muxer is stopped and released, and needsSamples turns false for good.
     */
    private class MetadataHandler {
        
        /**
         * Marks a track that has not yet been added to the muxer.
         */
        private static final int MUXER_INVALID_TRACK = -1;
        
        private MediaMuxer mMetadataMuxer = null;
        private boolean mMuxerIsReady = false;
        private int mMetadataAudioTrack = MUXER_INVALID_TRACK;
        private int mMetadataVideoTrack = MUXER_INVALID_TRACK;
        private MediaCodec.BufferInfo mMetadataBufferInfo = null;
        /**
         * Copy of the newest key frame, with mMetadataBufferInfo describing it, held until the
         * muxer has started.
         */
        private byte[] mMetadataKeyFrameBuffer = null;
        private boolean mMetadataCompleted = false;
        private boolean mMetadataAudioWritten = false;
        private boolean mMetadataVideoWritten = false;
        
        MetadataHandler(File incompleteMetadataFile) throws IOException {
            mMetadataMuxer = new MediaMuxer(
                    incompleteMetadataFile.getPath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        
        /**
         * Called after each addTrack. The muxer starts only when both track indices are valid.
         */
        void handleMuxerNewTrackAdded() {
            if (mMetadataAudioTrack != MUXER_INVALID_TRACK &&
                    mMetadataVideoTrack != MUXER_INVALID_TRACK) {
                Log.i(LogUtils.TAG, "Metadata handler is ready");
                mMetadataMuxer.start();
                mMuxerIsReady = true;
            }
        }
        
        void setVideoFormat(MediaFormat videoFormat) {
            Log.i(LogUtils.TAG, "Updating video format: " + videoFormat.toString());
            mMetadataVideoTrack = mMetadataMuxer.addTrack(videoFormat);
            handleMuxerNewTrackAdded();
        }
        
        void setAudioFormat(MediaFormat audioFormat) {
            Log.i(LogUtils.TAG, "Updating audio format + " + audioFormat.toString());
            mMetadataAudioTrack = mMetadataMuxer.addTrack(audioFormat);
            handleMuxerNewTrackAdded();
        }
        
        boolean needsSamples() {
            return !mMetadataCompleted;
        }
        
        /**
         * The muxer is finished only after both tracks have had at least one sample written.
         */
        void tryToCompleteMetadata() {
            if (mMetadataAudioWritten && mMetadataVideoWritten) {
                Log.i(LogUtils.TAG, "Metadata is complete!");
                mMetadataMuxer.stop();
                mMetadataMuxer.release();
                mMetadataMuxer = null;
                mMetadataCompleted = true;
            }
        }

        /**
         * The newest key frame is kept until the muxer is ready, as a copy, since the array handed
         * in is the shared temp buffer that later frames overwrite.
         */
        void onNewVideoEncoderData(byte[] videoKeyBuffer, MediaCodec.BufferInfo videoInfo) {
            
            if (mMetadataCompleted) {
                return;
            }
            
            boolean isKeyFrame = (videoInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0;
            
            if (isKeyFrame) {
                mMetadataBufferInfo = new MediaCodec.BufferInfo();
                // The stored sample starts at offset 0 of the copy and has a presentation time of
                // 0.
                mMetadataBufferInfo.set(0, videoInfo.size, 0, videoInfo.flags);
                mMetadataKeyFrameBuffer = Arrays.copyOf(videoKeyBuffer, videoInfo.size);
            }
            
            // A key frame that arrives before the muxer starts waits here. A newer key frame
            // replaces it, and non-key frames later write the stored one once the muxer is ready.
            if (mMuxerIsReady && mMetadataBufferInfo != null &&
                    mMetadataKeyFrameBuffer != null) {
                mMetadataMuxer.writeSampleData(mMetadataVideoTrack,
                        ByteBuffer.wrap(
                                mMetadataKeyFrameBuffer, 0,
                                mMetadataBufferInfo.size),
                            mMetadataBufferInfo);
                
                mMetadataVideoWritten = true;
                mMetadataBufferInfo = null;
                mMetadataKeyFrameBuffer = null;
            }
            
            tryToCompleteMetadata();
        }
        
        void onNewAudioEncoderData(ByteBuffer audioByteBuffer,
                MediaCodec.BufferInfo audioInfo) {
            if (mMetadataCompleted) {
                return;
            }
            
            // Every audio buffer is written while the muxer is running, until video also has its
            // sample and the muxer is closed.
            if (mMuxerIsReady) {
                // Changes the caller's BufferInfo object so that the metadata sample has time 0.
                audioInfo.presentationTimeUs = 0;
                mMetadataMuxer.writeSampleData(mMetadataAudioTrack,
                        audioByteBuffer, audioInfo);
                mMetadataAudioWritten = true;
            }
            
            tryToCompleteMetadata();
        }
    }
}
