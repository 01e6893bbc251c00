/*
 * Captures preview frames from the legacy android.hardware.Camera through a hidden SurfaceView and
 * turns the frames the listener asks for into rotated JPEG images on a worker thread. startCapture
 * adds the view on the UI thread. Its surfaceChanged callback opens the camera, starts the worker
 * and supplies preview buffers. onPreviewFrame queues each filled buffer; run polls the queue,
 * asks the listener through onCameraFrame what to do, encodes with RenderScript and
 * Bitmap.compress, keeps a channel-swapped copy of the frame for getLastEncodedFrame, and returns
 * the buffer to the camera. Clearing mRunning ends the loop, and the worker then releases the
 * camera, the view and RenderScript.
 */
package com.obmero.nativevideo.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix3f;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.obmero.nativevideo.log.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deprecation warnings are suppressed because the whole class is built on the
 * android.hardware.Camera API.
 */
@SuppressWarnings("deprecation")
public class CameraEncoderJpegImpl implements Runnable, CameraEncoder, Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Number of NV21 buffers given to the camera in surfaceChanged, and also the cap on frames
     * waiting in mPreviewBuffers.
     */
    private static final int MAX_PREVIEW_BUFFERS = 4;

    private final Activity mActivity;
    private Camera mActiveCamera;

    /**
     * Start as the requested size; surfaceChanged replaces them with the preview size the camera
     * actually chose, which then sizes every buffer, bitmap and allocation.
     */
    private int mWidth;
    private int mHeight;

    /**
     * Exists only to give the camera a preview display; it is added in startCapture and removed by
     * the worker when it exits.
     */
    private SurfaceView mHiddenSurfaceView;

    private int mFps;

    private AtomicBoolean mRunning = new AtomicBoolean(false);
    private AtomicBoolean mReady = new AtomicBoolean(false);
    private final int mJpegEncoderQuality;

    /**
     * Filled frames passed from onPreviewFrame to the worker, which hands each one back to the
     * camera after use.
     */
    private BlockingQueue<byte[]> mPreviewBuffers;
    private int mActiveCameraId = -1;

    private CameraPosition mSelectedCamera;

    /**
     * Set on the first JPEG-encoded frame, so onJpegEncoderData timestamps count from that frame
     * rather than from the first polled one.
     */
    private long mBasePresentationTime = -1;
    private CameraEncoderListener mListener;
    /**
     * The listener given at construction, handed back to mListener by every startCapture, since
     * stopCapture and a failure clear mListener.
     */
    private final CameraEncoderListener mCaptureListener;

    /**
     * A new worker is made each time the camera is opened, as a Thread can be started only once.
     */
    private Thread mThread;

    /**
     * Rotation applied to each JPEG; it stays 0 until updateDisplayOrientation raises
     * mUpdateOrientation and the worker rereads it.
     */
    private int mCameraOrientationDegrees = 0;
    private AtomicBoolean mUpdateOrientation = new AtomicBoolean(false);

    /**
     * True while mFramePreview holds a frame the consumer has not released; the worker writes a
     * new frame only while it is false.
     */
    private AtomicBoolean mHavePreview = new AtomicBoolean(false);
    private ByteBuffer mFramePreview;

    /**
     * Set from the first polled frame; the ms values passed to onCameraFrame count from here,
     * separately from mBasePresentationTime.
     */
    private long mBasePresentationTimeNanoSecs = -1;

    /**
     * Swaps the first and third colour channels, turning RGBA pixels into BGRA for the preview
     * copy.
     */
    private final static float BgrMatrix[] = new float[]{
            0.0f, 0.0f, 1.0f,
            0.0f, 1.0f, 0.0f,
            1.0f, 0.0f, 0.0f
    };

    public CameraEncoderJpegImpl(Activity context,
                                 CameraPosition selectedCamera,
                                 int width,
                                 int height,
                                 int fps,
                                 int jpegQuality,
                                 CameraEncoderListener listener) {
        // Rejected up front because startCapture copies mCaptureListener into mListener on every
        // start.
        Objects.requireNonNull(listener, "CameraEncoderListener is null");

        mPreviewBuffers = new LinkedBlockingQueue<>();
        mWidth = width;
        mHeight = height;
        mActivity = context;

        mFps = fps;

        mListener = listener;
        mCaptureListener = listener;

        // Clamps to the 0 to 100 range Bitmap.compress accepts; e.g. 120 becomes 100 and -5
        // becomes 0.
        this.mJpegEncoderQuality = Math.min(100, Math.max(0, jpegQuality));
        mSelectedCamera = selectedCamera;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(LogUtils.TAG, "Surface created!");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Once capture is stopped, a surface change does nothing, so it cannot reopen the camera.
        if (mRunning.get() == false) {
            return;
        }

        Log.i(LogUtils.TAG, "Surface changed " + "format: " + format + " width: " + width + " height: " + height);

        // Only the first surfaceChanged of a capture opens the camera and starts the worker; later
        // calls reuse them and only reconfigure the preview.
        if (mActiveCamera == null) {
            Log.i(LogUtils.TAG, "Creating camera " + mWidth + "x" + mHeight + " at " + mFps + " fps");
            CameraUtils.OpenedCamera openedCamera = CameraUtils.CreateCamera(mSelectedCamera, mWidth, mHeight, mFps);

            mActiveCameraId = openedCamera.cameraId;
            mActiveCamera = openedCamera.camera;
            // These are set before the worker starts because run sizes its bitmap and allocations
            // from them.
            mWidth = openedCamera.cameraPreview.width;
            mHeight = openedCamera.cameraPreview.height;

            mThread = new Thread(this);
            mThread.start();
        }

        Camera.Parameters parameters = mActiveCamera.getParameters();
        // NV21 is the layout the YUV-to-RGB intrinsic reads and the one the buffer size below is
        // computed for.
        parameters.setPreviewFormat(ImageFormat.NV21);
        mActiveCamera.setParameters(parameters);

        Log.i(LogUtils.TAG, "Starting camera preview of size " + mWidth + "x" + height);

        // Holds one RGBA_8888 frame at 4 bytes per pixel; it is reallocated on every
        // surfaceChanged, under the lock the worker copies into it with.
        synchronized (this) {
            mFramePreview = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
            mHavePreview.set(false);
        }

        // NV21 uses 12 bits per pixel, so e.g. 640x480 needs 640*480*1.5 = 460800 bytes per
        // buffer.
        int imageBufferSize = (int) Math.ceil(mWidth * mHeight * (ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0));
        for (int buffersCount = 0; buffersCount < MAX_PREVIEW_BUFFERS; buffersCount++) {
            byte[] frameBuffer = new byte[imageBufferSize];
            mActiveCamera.addCallbackBuffer(frameBuffer);
        }
        // With a buffered callback the camera fills only buffers supplied through
        // addCallbackBuffer, so frames keep coming only as the worker returns them.
        mActiveCamera.setPreviewCallbackWithBuffer(this);

        try {
            mActiveCamera.setPreviewDisplay(mHiddenSurfaceView.getHolder());
            mActiveCamera.startPreview();

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the view stops forwarding callbacks, the listener is told once and
            // dropped, and clearing mRunning makes a started worker leave its loop and release the
            // camera.
            mHiddenSurfaceView.getHolder().removeCallback(this);
            synchronized (this) {
                mListener.onVideoCaptureFailed(e);
                mListener = null;
            }
            mRunning.set(false);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(LogUtils.TAG, "Surface has been destroyed");
    }

    @Override
    public void run() {
        // Declared outside the try so the finally block can destroy it.
        RenderScript RS = null;
        try {
            RS = RenderScript.create(mActivity);
            Bitmap bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);

            // Setup conversion scripts
            ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(RS, Element.U8_4(RS));
            ScriptIntrinsicColorMatrix colorMatrixIntrinsic = ScriptIntrinsicColorMatrix.create(RS, Element.U8_4(RS));
            colorMatrixIntrinsic.setColorMatrix(new Matrix3f(BgrMatrix));

            double frameSize = mWidth * mHeight * (ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8.0);
            int frameSizeInt = (int) Math.ceil(frameSize);

            // The NV21 frame goes in as a flat one-dimensional byte allocation of frameSizeInt
            // bytes.
            Type.Builder yuvType = new Type.Builder(RS, Element.U8(RS)).setX(frameSizeInt);
            Allocation in = Allocation.createTyped(RS, yuvType.create(), Allocation.USAGE_SCRIPT);

            Type.Builder rgbAType = new Type.Builder(RS, Element.RGBA_8888(RS)).setX(mWidth).setY(mHeight);

            Allocation rgbaIn = Allocation.createTyped(RS, rgbAType.create(), Allocation.USAGE_SCRIPT);
            // rgbIn and rgbOut hold the rotated bitmap for the channel swap and are rebuilt below
            // when rotation changes its width.
            Allocation rgbIn = Allocation.createTyped(RS, rgbAType.create(), Allocation.USAGE_SCRIPT);
            Allocation rgbOut = Allocation.createTyped(RS, rgbAType.create(), Allocation.USAGE_SCRIPT);

            // Reused for every frame and reset before each compress.
            ByteArrayOutputStream jpegOutputStream = new ByteArrayOutputStream();

            Log.i(LogUtils.TAG, "JPEG encoder has started");

            synchronized (this) {
                if (mListener != null) {
                    mListener.onVideoCaptureStarted(mWidth, mHeight);
                }
            }

            while (mRunning.get()) {

                // The orientation is reread on this thread between frames, so a frame is never
                // rotated with a value that changes partway through.
                if (mUpdateOrientation.get()) {
                    mCameraOrientationDegrees = CameraUtils.GetCameraOrientation(mActiveCameraId, mActivity);
                    Log.i(LogUtils.TAG, "Set orientaiton to: " + mCameraOrientationDegrees);
                    mUpdateOrientation.set(false);
                }

                // The one-second timeout lets the loop recheck mRunning when no frames arrive, so
                // a stop takes effect within about a second.
                byte[] image = mPreviewBuffers.poll(1, TimeUnit.SECONDS);
                if (image != null) {

                    if (mBasePresentationTimeNanoSecs < 0) {
                        mBasePresentationTimeNanoSecs = System.nanoTime();
                    }

                    // Milliseconds since the first polled frame; e.g. a frame polled 2.5 s after
                    // it gives 2500.
                    long captureTime = (System.nanoTime() - mBasePresentationTimeNanoSecs) / 1000000;

                    boolean processNextFrameRequest;
                    boolean requestJpegFrame = false;
                    // The null check and the call share one lock, so stopCapture or a failure
                    // cannot clear mListener between them.
                    synchronized (this) {
                        if (mListener != null) {
                            byte[] requestByte = new byte[1];
                            // The listener fills requestByte[0]; e.g. 5 (bits 0 and 2) encodes
                            // this frame as JPEG, 0 skips it, and 1 alone reaches the throw below,
                            // which ends capture through the catch block.
                            mListener.onCameraFrame(captureTime, captureTime, requestByte);
                            // bit 0: process next frame, bit 2: JPEG frame requested
                            processNextFrameRequest = (requestByte[0] & 1) > 0;
                            requestJpegFrame = (requestByte[0] & 4) > 0;
                        } else {
                            processNextFrameRequest = false;
                        }
                    }

                    if (processNextFrameRequest) {

                        if (requestJpegFrame) {
                            long timestampNanoSeconds = System.nanoTime();
                            if (mBasePresentationTime < 0) {
                                mBasePresentationTime = timestampNanoSeconds;
                            }

                            long timestamp = (timestampNanoSeconds - mBasePresentationTime) / 1000000;

                            // NV21 bytes become an RGBA allocation, then the bitmap that is
                            // rotated and compressed.
                            in.copyFrom(image);
                            yuvToRgbIntrinsic.setInput(in);
                            yuvToRgbIntrinsic.forEach(rgbaIn);
                            rgbaIn.copyTo(bmp);

                            // rotate bitmap
                            Matrix matrix = new Matrix();
                            matrix.postRotate(mCameraOrientationDegrees);

                            jpegOutputStream.reset();

                            // At 90 or 270 degrees the result has width and height swapped, e.g.
                            // 640x480 becomes 480x640.
                            Bitmap rotatedImage = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                            rotatedImage.compress(Bitmap.CompressFormat.JPEG, mJpegEncoderQuality, jpegOutputStream);
                            // The JPEG is taken before the channel swap below rewrites
                            // rotatedImage, so it keeps normal colour order.
                            byte[] jpegImage = jpegOutputStream.toByteArray();

                            // convert back to BGR, in allocations of the rotated size: 90 and 270
                            // degrees swap width and height
                            if (rgbIn.getType().getX() != rotatedImage.getWidth()) {
                                Type rotatedType = new Type.Builder(RS, Element.RGBA_8888(RS))
                                        .setX(rotatedImage.getWidth()).setY(rotatedImage.getHeight()).create();
                                rgbIn = Allocation.createTyped(RS, rotatedType, Allocation.USAGE_SCRIPT);
                                rgbOut = Allocation.createTyped(RS, rotatedType, Allocation.USAGE_SCRIPT);
                            }
                            rgbIn.copyFrom(rotatedImage);
                            colorMatrixIntrinsic.forEach(rgbIn, rgbOut);
                            // rotatedImage now holds BGRA pixels and is the source of the preview
                            // copy.
                            rgbOut.copyTo(rotatedImage);

                            synchronized (this) {
                                if (mListener != null) {
                                    mListener.onJpegEncoderData(jpegImage, timestamp);
                                }
                            }

                            synchronized (this) {
                                // A frame is copied only after the consumer released the previous
                                // one; frames encoded in between are not kept.
                                if (mHavePreview.get() == false) {
                                    // Rewinding makes copyPixelsToBuffer write from the start of
                                    // the buffer.
                                    mFramePreview.rewind();
                                    rotatedImage.copyPixelsToBuffer(mFramePreview);
                                    mHavePreview.set(true);
                                }
                            }
                        } else {
                            throw new IllegalStateException("Non-jpeg frame requested!");
                        }
                    }

                    // Skipped frames reach here too, so every polled buffer goes back to the
                    // camera whether or not it was encoded.
                    mActiveCamera.addCallbackBuffer(image);
                } else {
                    Log.w(LogUtils.TAG, "No image buffer available");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

            // getAndSet reports a failure only if capture was still running; after stopCapture the
            // listener is already null and nothing is reported.
            if (mRunning.getAndSet(false)) {
                synchronized (this) {
                    mListener.onVideoCaptureFailed(e);
                    mListener = null;
                }
            }
        } finally {
            // Runs after a normal loop exit and after a failure alike.
            mHiddenSurfaceView.getHolder().removeCallback(this);
            // The view must be removed on the UI thread, so the removal is posted there.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(LogUtils.TAG, "Removing surface view");
                    ViewGroup vg = ((ViewGroup) mActivity.findViewById(android.R.id.content));
                    vg.removeView(mHiddenSurfaceView);
                    mHiddenSurfaceView = null;
                }
            });

            if (mActiveCamera != null) {
                // The callback and display are cleared before the preview stops and the camera is
                // released, so no further frames are delivered to this object.
                mActiveCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mActiveCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                mActiveCamera.stopPreview();
                mActiveCamera.release();
                // Cleared so the next capture's surfaceChanged opens the camera again.
                mActiveCamera = null;
            }
            // Destroying the context frees the allocations and scripts made from it.
            if (RS != null) {
                RS.destroy();
            }
        }

        Log.i(LogUtils.TAG, "JPEG CameraEncoder thread is exiting");
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {

        if (bytes != null) {
            // Keeps at most MAX_PREVIEW_BUFFERS frames waiting by dropping the oldest.
            if (mPreviewBuffers.size() == MAX_PREVIEW_BUFFERS) {
                mPreviewBuffers.remove();
            }

            mPreviewBuffers.add(bytes);
        }
    }

    @Override
    public boolean isTorchSupported() {
        return false;
    }

    @Override
    public void setTorchState(boolean turnOn) {
    }

    @Override
    public void setDisplayAllPreviewFrames(boolean displayAll) {
    }

    /**
     * After the camera opens these report the preview size it chose; before that, the requested
     * size.
     */
    @Override
    public int getWidth() {
        return mWidth;
    }

    @Override
    public int getHeight() {
        return mHeight;
    }

    @Override
    public int getPreviewWidth() {
        return mWidth;
    }

    @Override
    public int getPreviewHeight() {
        return mHeight;
    }

    @Override
    public void updatePreviewSize(int width, int height) {
    }

    @Override
    public ByteBuffer getLastEncodedFrame() {
        // Returns the shared buffer itself, rewound, or null when no unreleased frame is held; the
        // caller calls releaseEncodedFrameBuffer when done reading it.
        if (mHavePreview.get()) {
            synchronized (this) {
                mFramePreview.rewind();
                return mFramePreview;
            }
        }

        return null;
    }

    @Override
    public void releaseEncodedFrameBuffer() {
        // Lets the worker copy its next encoded frame into mFramePreview.
        mHavePreview.set(false);
    }

    @Override
    public void updateDisplayOrientation() {
        // Only raises a flag; the worker reads the new orientation before its next poll.
        if (mRunning.get()) {
            mUpdateOrientation.set(true);
        }
    }

    @Override
    public boolean isZoomSupported() {
        if (mRunning.get()) {
            // Read once into a local so the null check and the use see the same camera even if the
            // worker clears the field.
            Camera camera = mActiveCamera;
            if (camera != null) {
                // Check if zoom is supported
                Camera.Parameters params = camera.getParameters();

                return params.isZoomSupported();
            }
        }

        return false;
    }

    @Override
    public void setZoomFactor(double zoomFactor) {

        if (mRunning.get()) {
            Camera camera = mActiveCamera;
            if (camera != null) {
                CameraUtils.SetCameraZoom(camera, zoomFactor);
            }
        }
    }

    @Override
    public double getMaxZoomFactor() {

        if (mRunning.get()) {
            Camera camera = mActiveCamera;
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                return parameters.getMaxZoom();
            }
        }

        // Reports 1 when not capturing or when no camera is open.
        return 1;
    }

    @Override
    public void startCapture() {
        // A second call while capturing does nothing.
        if (mRunning.get()) {
            return;
        }

        mRunning.set(true);
        synchronized (this) {
            // Restores the listener cleared by the previous stop or failure.
            mListener = mCaptureListener;
        }

        // need to run on UI thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(LogUtils.TAG, "Creating surface view");
                mHiddenSurfaceView = new SurfaceView(mActivity);
                mHiddenSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mHiddenSurfaceView.getHolder().addCallback(CameraEncoderJpegImpl.this);

                ViewGroup vg = ((ViewGroup) mActivity.findViewById(android.R.id.content));
                vg.addView(mHiddenSurfaceView);
            }
        });
    }

    @Override
    public void stopCapture() {
        // The camera is not released here; the worker sees mRunning cleared within its poll
        // timeout and cleans up.
        mReady.set(false);
        mRunning.set(false);

        synchronized (this) {
            mListener = null;
        }
    }
}
