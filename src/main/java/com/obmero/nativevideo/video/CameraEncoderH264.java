/*
 * Draws each camera frame through OpenGL into an H.264 encoder surface and a preview target, and
 * passes encoded output, format changes, stops and failures to a CameraEncoderListener. Create
 * picks a concrete subclass by platform level; subclasses supply camera start and stop, drawing
 * and sensor orientation, and call onCameraFrameReady once per frame. createAndStartEncoder must
 * run before the first frame, because the frame path uses the encoder and, without a preview
 * surface, the RGBA preview buffer. That buffer is handed to readers through mHavePreview: a frame
 * is copied only while the flag is clear, and releaseEncodedFrameBuffer clears it again.
 */
package com.obmero.nativevideo.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.video.gles.GlContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/* The Camera records and encodes the video stream */
public abstract class CameraEncoderH264 implements CameraEncoder, H264Encoder.Listener {

    /**
     * Returns CameraEncoderH264Impl on Lollipop and later, CameraEncoderH264Impl_Legacy on KitKat,
     * and throws IllegalStateException below KitKat.
     */
    public static CameraEncoderH264 Create(final Context context,
                                           final AvSync avSync,
                                           final CameraPosition selectedCamera,
                                           final CameraOrientation cameraOrientation,
                                           final int width, final int height, final int fps,
                                           final int previewWidth, final int previewHeight,
                                           final int encoderWidth, final int encoderHeight,
                                           final int bitrate,
                                           final int secsBetweenKeyFrames,
                                           final SurfaceTexture previewSurface,
                                           final CameraEncoderListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new CameraEncoderH264Impl(context, avSync,
                    selectedCamera, cameraOrientation, width, height, fps,
                    previewWidth, previewHeight, encoderWidth, encoderHeight, bitrate,
                    secsBetweenKeyFrames, previewSurface, listener);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return new CameraEncoderH264Impl_Legacy(context, avSync,
                    selectedCamera, cameraOrientation, width, height, fps,
                    previewWidth, previewHeight, encoderWidth, encoderHeight, bitrate,
                    secsBetweenKeyFrames, previewSurface, listener);
        } else {
            throw new IllegalStateException("Unsupported version of Android");
        }
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getPreviewWidth() {
        return mPreviewWidth.get();
    }

    public int getPreviewHeight() {
        return mPreviewHeight.get();
    }

    /**
     * Returns the same reused buffer, rewound to position zero, only while a copied frame is
     * pending; no new frame is copied into it until releaseEncodedFrameBuffer runs, so the reader
     * can use it until then.
     */
    public ByteBuffer getLastEncodedFrame() {
        if (mHavePreview.get()) {
            mPreviewFrameBuffer.rewind();
            return mPreviewFrameBuffer;
        }
        return null;
    }

    /**
     * Clearing the flag lets the next frame drawn without a preview surface be copied into the
     * buffer.
     */
    public void releaseEncodedFrameBuffer() {
        if (mHavePreview.get()) {
            mPreviewFrameBuffer.rewind();
            mHavePreview.set(false);
        }
    }

    /**
     * Only raises a flag; the frame path reads and clears it and recomputes both draw and encode
     * rotations on its next frame.
     */
    public void updateDisplayOrientation() {
        mUpdateOrientation.set(true);
    }

    @Override
    public void updatePreviewSize(final int width, final int height) {
        mPreviewWidth.set(width);
        mPreviewHeight.set(height);
    }

    @Override
    public void setDisplayAllPreviewFrames(boolean displayAll) {
        mDisplayAllCameraFrames = displayAll;
    }

    /**
     * This class reports no zoom or torch support and ignores the setters; subclasses may override
     * these.
     */
    @Override
    public double getMaxZoomFactor() {
        return 0;
    }

    @Override
    public boolean isTorchSupported() {
        return false;
    }

    @Override
    public boolean isZoomSupported() {
        return false;
    }

    @Override
    public void setTorchState(boolean torchState) {
    }

    @Override
    public void setZoomFactor(double zoomFactor) {
    }

    /**
     * Sets the flags only; opening the camera and encoder happens elsewhere.
     */
    public void startCapture() {
        mRunning.set(true);
        mReady.set(false);
    }

    /**
     * stopCapture notifies onVideoCaptureStopped before this reports onVideoCaptureFailed, so the
     * listener sees both, in that order.
     */
    void fail(Throwable err) {
        if (err != null) {
            err.printStackTrace();
        }
        stopCapture();

        if (mListener !=null) {
            mListener.onVideoCaptureFailed(err);
        }
    }

    /**
     * The encoder is stopped before the GL context it was built on is released; nulling each field
     * makes a repeated call skip them, though the listener is still told on every call.
     */
    public void stopCapture() {
        mReady.set(false);
        mRunning.set(false);

        Log.i(LogUtils.TAG, "Stopping H264 encoder");
        if (mH264Encoder != null) {
            mH264Encoder.stopEncoder();
            mH264Encoder = null;
        }

        if (mGlContext != null) {
            mGlContext.release();
            mGlContext = null;
        }

        if (mListener !=null) {
            mListener.onVideoCaptureStopped();
        }
        Log.i(LogUtils.TAG, "Stopped H264 encoder");
    }

    @Override
    public void onEncodedFrame(final byte[] sps, final byte[] pps,
                               final ByteBuffer buffer, final MediaCodec.BufferInfo bufferInfo,
                               final long timestampMs) {
        if (mListener != null) {
            mListener.onVideoEncoderData(sps, pps, buffer, bufferInfo, timestampMs);
        }
    }

    @Override
    public void onEncoderError(final Throwable error) {
        Log.e(LogUtils.TAG, "CameraEncoder has failed!");
        error.printStackTrace();
        fail(error);
    }

    /**
     * Changes only the fields: the new size is used by the next createAndStartEncoder and by the
     * encode viewport on the next encoded frame.
     */
    void updateEncoderSize(final int encoderWidth, final int encoderHeight) {
        mEncoderWidth = encoderWidth;
        mEncoderHeight = encoderHeight;
    }

    /**
     * An IOException from building or starting the encoder reaches the caller, with the GL context
     * already created and not released here.
     */
    void createAndStartEncoder() throws IOException {
        Log.i(LogUtils.TAG, "Creating H264 encoder");

        // Gl rendering
        mGlContext = new GlContext();
        if (mPreviewSurface == null) {
            // Four bytes per pixel for RGBA, e.g. a 640x480 preview needs 1,228,800 bytes; a
            // larger preview size set later gets a larger buffer when a frame is copied.
            mPreviewFrameBuffer = ByteBuffer.allocate(
                    mPreviewWidth.get() * mPreviewHeight.get() * 4);
            mPreviewFrameBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            // With a preview surface no RGBA buffer is allocated, and the frame path draws to this
            // window surface instead.
            mGlPreviewSurface = mGlContext.createSurface(mPreviewSurface);
        }

        // Encoder
        mH264Encoder = new H264Encoder(mGlContext, this,
                mEncoderWidth, mEncoderHeight,
                mBitrate, mFps, mSecsBetweenKeyFrames);
        // The encoder's surface is made current before starting, so GL calls go to it.
        mH264Encoder.makeCurrent();
        mH264Encoder.startEncoder();
    }

    /**
     * Stores settings and swaps width and height for portrait encoding; for example, a 1280x720
     * encoder size with PORTRAIT is stored as 720x1280, and a 640x480 preview as 480x640.
     */
    CameraEncoderH264(final Context context,
                      final AvSync avSync,
                      final CameraPosition selectedCamera,
                      final CameraOrientation cameraOrientation,
                      final int width, final int height, final int fps,
                      final int previewWidth, final int previewHeight,
                      final int encoderWidth, final int encoderHeight,
                      final int bitrate,
                      final int secsBetweenKeyFrames,
                      final SurfaceTexture previewSurface,
                      final CameraEncoderListener listener) {
        mContext = context;
        mAvSync = avSync;
        mListener = listener;

        mSelectedCamera = selectedCamera;
        mCameraOrientation = cameraOrientation;
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mState = State.UNINITIALISED;
        // For DEVICE orientation the display rotation at construction decides whether the sizes
        // are swapped.
        mEncodeOrientationDegrees = CameraUtils.GetDisplayOrientation(mContext);
        CameraOrientation encoderOrientation = mCameraOrientation;
        if (encoderOrientation == CameraOrientation.DEVICE) {
            encoderOrientation = CameraOrientation.FromRotationDegrees(mEncodeOrientationDegrees);
        }

        int encWidth;
        int encHeight;
        int prevWidth;
        int prevHeight;
        if (encoderOrientation == CameraOrientation.PORTRAIT ||
                encoderOrientation == CameraOrientation.PORTRAIT_UPSIDE_DOWN) {
            encWidth = encoderHeight;
            encHeight = encoderWidth;
            prevWidth = previewHeight;
            prevHeight = previewWidth;
        } else {
            encWidth = encoderWidth;
            encHeight = encoderHeight;
            prevWidth = previewWidth;
            prevHeight = previewHeight;
        }

        // Front-camera capture draws a preview for every frame, not only encoded ones, unless
        // setDisplayAllPreviewFrames later turns it off.
        if (mSelectedCamera == CameraPosition.FRONT) {
            // Always update preview for front camera
            mDisplayAllCameraFrames = true;
        }

        mEncoderWidth = encWidth;
        mEncoderHeight = encHeight;
        mSecsBetweenKeyFrames = secsBetweenKeyFrames;
        mBitrate = bitrate;
        mPreviewSurface = previewSurface;

        mPreviewWidth.set(prevWidth);
        mPreviewHeight.set(prevHeight);
    }

    CameraPosition getActiveCameraType() {
        return mSelectedCamera;
    }

    /**
     * getAndSet makes one request trigger one recompute, and a request raised on another thread
     * between read and clear is not lost.
     */
    boolean shouldUpdateOrientation() {
        return mUpdateOrientation.getAndSet(false);
    }

    protected abstract void startCamera();
    protected abstract void stopCamera();
    protected abstract void drawFrame(final int rotationDegrees,
                                      final boolean mirror,
                                      final boolean flipVertical,
                                      final boolean drawNullTexture);
    protected abstract int getSensorOrientationDegrees();

    /**
     * Copies only when no frame is pending, growing the buffer but never shrinking it: an 800x600
     * preview needs 1,920,000 bytes, so a 1,228,800-byte buffer is replaced. glReadPixels reads
     * from the bottom-left of the currently bound framebuffer.
     */
    private void copyGlFrameBufferToPreviewBuffer() {
        if (!mHavePreview.get()) {
            final int width = mPreviewWidth.get();
            final int height = mPreviewHeight.get();
            if (mPreviewFrameBuffer.capacity() < width * height * 4) {
                mPreviewFrameBuffer = ByteBuffer.allocate(width * height * 4);
                mPreviewFrameBuffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            GLES20.glReadPixels(0, 0,
                    width, height,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mPreviewFrameBuffer);
            mHavePreview.set(true);
        }
    }

    /**
     * Any exception from the frame path goes to fail, which stops capture and tells the listener
     * instead of throwing to the caller.
     */
    void onCameraFrameReady() {
        try {
            doOnCameraFrameReady();
        } catch(Exception e) {
            fail(e);
        }
    }

    /* Should be called with the camera frame bound to the OpenGL context */
    void doOnCameraFrameReady() {
        // Runs on the first frame, since the flag starts true, and after each
        // updateDisplayOrientation; a fixed orientation uses its own rotation for encoding while
        // preview always follows the display.
        if (shouldUpdateOrientation()) {
            final int deviceOrientation = CameraUtils.GetDisplayOrientation(mContext);
            final int encoderOrientation = (mCameraOrientation ==
                    CameraOrientation.DEVICE) ? deviceOrientation :
                    mCameraOrientation.getRotation();

            mDrawOrientationDegrees = CameraUtils.GetCameraOrientation(
                    deviceOrientation, 0, mSelectedCamera == CameraPosition.FRONT);
            mEncodeOrientationDegrees = CameraUtils.GetCameraOrientation(
                    encoderOrientation, 0, mSelectedCamera == CameraPosition.FRONT);
        }

        // Nanoseconds to milliseconds by integer division, e.g. 2,500,000,499 ns gives 2500 ms.
        final long timestampMs = mAvSync.getTimestampNs() / 1000000L;

        byte configBits = 0;
        if (mListener != null) {
            // The listener writes its per-frame decision into this one-byte array: bit 1 encodes
            // the frame, bit 2 forces a key frame, bit 16 draws a blank frame instead.
            byte[] frameConfigBits = new byte[1];
            // The listener receives the capture time and the encoder's own timestamp and fills the
            // byte before this method reads it.
            mListener.onCameraFrame(timestampMs, mH264Encoder.encoderTimestampMs(), frameConfigBits);
            configBits = frameConfigBits[0];
        }

        // Key-frame and blank-frame bits are read only inside this branch, so a value of 2 or 16
        // without bit 1 set encodes nothing.
        final boolean encodeFrame = ((configBits & 1) > 0);
        if (encodeFrame) {
            final boolean keyFrame = ((configBits & 2) > 0);
            final boolean drawNullTexture = ((configBits & 16) > 0);

            // Make the encoder context current
            mH264Encoder.makeCurrent();
            // The encode viewport uses the stored encoder size, already swapped for portrait.
            GLES20.glViewport(0, 0, mEncoderWidth, mEncoderHeight);
            drawFrame(mEncodeOrientationDegrees,
                    false, false, drawNullTexture);

            // Draw calls complete, submit the frame to the encoder
            mH264Encoder.encodeFrame(keyFrame, timestampMs);
            // A synchronous encoder is drained right after each submitted frame.
            if (!mH264Encoder.isAsyncEncoder()) {
                mH264Encoder.drainEncoder();
            }
        }

        // Without an encoded frame, a preview is drawn only when all frames are to be displayed.
        final boolean drawPreview = encodeFrame || mDisplayAllCameraFrames;
        if (drawPreview) {
            // For fixed landscape orientations the stored preview width and height are passed in
            // exchanged order; for 640x480 stored, the viewport becomes 480x640.
            if (mCameraOrientation == CameraOrientation.DEVICE ||
                    mCameraOrientation == CameraOrientation.PORTRAIT ||
                    mCameraOrientation == CameraOrientation.PORTRAIT_UPSIDE_DOWN) {
                GLES20.glViewport(0, 0, mPreviewWidth.get(), mPreviewHeight.get());
            } else {
                GLES20.glViewport(0, 0, mPreviewHeight.get(), mPreviewWidth.get());
            }
            // On a window surface the frame is drawn unmirrored and presented by swapBuffers.
            if (mGlPreviewSurface != null) {
                // Surface target for camera preview
                mGlPreviewSurface.makeCurrent();
                drawFrame(mDrawOrientationDegrees,
                        false, false, false);
                mGlPreviewSurface.swapBuffers();
            } else if (!mHavePreview.get()) {
                // Copy frame to preview buffer
                drawFrame(mDrawOrientationDegrees,
                        true, true, false);
                copyGlFrameBufferToPreviewBuffer();
                mHavePreview.set(true);
            }
        }
    }

    /**
     * Owned here: created in createAndStartEncoder and released in stopCapture.
     */
    private GlContext mGlContext = null;
    CameraPosition mSelectedCamera;
    CameraOrientation mCameraOrientation;
    State mState;
    final Context mContext;
    int mWidth;
    int mHeight;
    int mFps;
    CameraEncoderListener mListener;
    /**
     * Atomic because capture control and the frame path can run on different threads; startCapture
     * sets running and clears ready.
     */
    final AtomicBoolean mRunning = new AtomicBoolean(false);
    final AtomicBoolean mReady = new AtomicBoolean(false);

    private AtomicInteger mPreviewWidth = new AtomicInteger(0);
    private AtomicInteger mPreviewHeight = new AtomicInteger(0);
    private boolean mDisplayAllCameraFrames = false;
    private final AvSync mAvSync;
    /**
     * Handoff flag for the RGBA buffer: set after a copy, cleared by releaseEncodedFrameBuffer.
     */
    private final AtomicBoolean mHavePreview = new AtomicBoolean(false);
    /**
     * Starts true so the first frame computes both rotations.
     */
    private final AtomicBoolean mUpdateOrientation = new AtomicBoolean(true);

    // Orientation of frame drawn for preview
    private int mDrawOrientationDegrees = 0;
    // Orientation of frame to be encoded
    private int mEncodeOrientationDegrees = 0;
    private int mEncoderWidth;
    private int mEncoderHeight;
    private int mSecsBetweenKeyFrames;
    private int mBitrate;
    private final SurfaceTexture mPreviewSurface;
   
    private H264Encoder mH264Encoder = null;

    /**
     * Allocated only when no preview SurfaceTexture is given.
     */
    private ByteBuffer mPreviewFrameBuffer = null;
    private GlContext.GlSurface mGlPreviewSurface = null;

    /**
     * Calls the listener without a null check, so a listener must be set whenever the encoder
     * reports a format change.
     */
    @Override
    public void onEncoderFormatChanged(MediaFormat newFormat) {
        mListener.onVideoFormatChanged(newFormat);
    }

    /**
     * The constructor sets UNINITIALISED.
     */
    enum State {
        UNINITIALISED,
        INITIALISED
    }
}
