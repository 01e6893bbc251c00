/*
 * Captures camera frames through the legacy Camera API on a worker thread that owns the camera.
 * startCapture runs the base start, then startCamera, which starts run(). run() opens the camera
 * with CameraUtils, adopts the preview size it reports, starts the encoder and preview into a
 * SurfaceTextureManager texture, marks the object ready, and polls for frames until mRunning is
 * cleared. stopCamera clears the flags and joins the worker. The worker itself releases the camera
 * and texture manager when it exits, and reports any error through fail afterwards.
 */
package com.obmero.nativevideo.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.video.gles.SurfaceTextureManager;

public class CameraEncoderH264Impl_Legacy extends CameraEncoderH264 implements Runnable {
	
	// Private state
	private Thread mThread = null;
	private Camera mActiveCamera = null;
	private SurfaceTextureManager mSurfaceTextureManager = null;
	
	CameraEncoderH264Impl_Legacy( Context iContext, AvSync iAVSync, CameraPosition iPosition,
			CameraOrientation iOrientation, int iWidth, int iHeight, int ifps,
			int iPreviewWidth, int iPreviewHeight, int iEncoderWidth, int iEncoderHeight,
			int iBitrate, int iSecsBetweenKeyFrames,
			SurfaceTexture iSurfaceTexture, CameraEncoderListener iListener) {
		super(iContext, iAVSync, iPosition, iOrientation, iWidth, iHeight, ifps, iPreviewWidth, iPreviewHeight, iEncoderWidth, iEncoderHeight, iBitrate, iSecsBetweenKeyFrames, iSurfaceTexture, iListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isZoomSupported() {
		if (!mReady.get())
			return false;
		// Read into a local because the worker thread nulls mActiveCamera during cleanup.
		Camera activeCamera = mActiveCamera;
		if (activeCamera == null)
			return false;
		
		Camera.Parameters params = activeCamera.getParameters();
		return params.isZoomSupported();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setZoomFactor(double iZoomFactor) {
		if (!mReady.get())
			return ;
		Camera activeCamera = mActiveCamera;
		if (activeCamera == null)
			return ;
		
		CameraUtils.SetCameraZoom(activeCamera, iZoomFactor);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMaxZoomFactor() {
		// 1.0 is returned whenever there is no ready camera to query.
		if (!mReady.get())
			return 1.0;
		Camera activeCamera = mActiveCamera;
		if (activeCamera == null)
			return 1.0;
		
		Camera.Parameters params = activeCamera.getParameters();
		return params.getMaxZoom();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void drawFrame(int rotationDegrees, boolean iMirror, boolean iFlipV, boolean drawNullTexture) {
		if (drawNullTexture)
			mSurfaceTextureManager.drawNullFrame();
		else {
			// Mirror together with vertical flip takes its own path, and other cases draw with
			// rotation 0, ignoring rotationDegrees, since orientation is set on the camera itself.
			if (iMirror && iFlipV) {
				// Special case support for Adobe Air picture mirror + bottom-up rendering
				mSurfaceTextureManager.drawPreviewForAdobeAir();
			} else {
				mSurfaceTextureManager.drawFrame(0, iMirror, iFlipV);
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		Exception error = null;
		try {
			// Create the requested camera
			Log.i(LogUtils.TAG, "Creating camera with resolution " + mWidth + "x" + mHeight);
			CameraUtils.OpenedCamera openedCamera = CameraUtils.CreateCamera(getActiveCameraType(), mWidth, mHeight, mFps);
			int cameraIndex = openedCamera.cameraId;
			mActiveCamera = openedCamera.camera;
			// The requested size is replaced by the preview size the camera actually opened with.
			mWidth = openedCamera.cameraPreview.width;
			mHeight = openedCamera.cameraPreview.height;
			CameraUtils.SetCameraOrientation(cameraIndex, mActiveCamera, mContext);
			
			createAndStartEncoder();
			mSurfaceTextureManager = new SurfaceTextureManager();
			mActiveCamera.setPreviewTexture(mSurfaceTextureManager.getSurfaceTexture());
			mActiveCamera.startPreview();
			
			// Skipped if stop came during setup. The UNINITIALISED check means the listener is
			// notified only once, on the first successful start.
			if (mRunning.get()) {
				// Mark ourself as ready
				mReady.set(true);
				// Notify the listener once
				if (mListener != null && mState == State.UNINITIALISED) {
					mListener.onVideoCaptureStarted(mWidth, mHeight);
					mState = State.INITIALISED;
				}
			}

			// Busy polling: each pass checks orientation and then whether a new frame is ready.
			while (mRunning.get()) {
				if (shouldUpdateOrientation()) {
					try {
						// Display orientation in degrees
						int orientation = CameraUtils.GetDisplayOrientation(mContext);
						// Display rotation 0 sets 90 degrees on the camera, 270 sets 180, and any
						// other value sets 0.
						if (orientation == 0)
							mActiveCamera.setDisplayOrientation(90);
						else if (orientation == 270)
							mActiveCamera.setDisplayOrientation(180);
						else
							mActiveCamera.setDisplayOrientation(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mSurfaceTextureManager.fetchNewFrame())
					onCameraFrameReady();
			}
		} catch (Exception e) {
			error = e;
		}
		
		// Cleanup runs on both normal exit and error exit, before any fail call.
		Log.i(LogUtils.TAG, "Stopping active camera");
		if (mActiveCamera != null) {
			mActiveCamera.stopPreview();
			mActiveCamera.release();
			mActiveCamera = null;
		}
		
		// Release the texture manager
		Log.i(LogUtils.TAG, "Releasing texture manager");
		if (mSurfaceTextureManager != null) {
			mSurfaceTextureManager.release();
			mSurfaceTextureManager = null;
		}
		
		if (error != null)
			fail(error);
		
		Log.i(LogUtils.TAG, "H264 CameraEncoder thread is exiting");
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startCapture() {
		super.startCapture();
		startCamera();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void startCamera() {
		// Start the thread
		mThread = new Thread(this);
		mThread.start();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void stopCamera() {
		mReady.set(false);
		mRunning.set(false);
		try {
			// The join is skipped on the worker thread itself, for example via fail inside run, to
			// avoid self-join.
			if (mThread != null && Thread.currentThread().getId() != mThread.getId())
				mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopCapture() {
		if (mListener != null)
			mListener.onVideoCaptureStopping();
		stopCamera();
		super.stopCapture();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int getSensorOrientationDegrees() {
		// Not implemented for legacy camera, handled with the display orientation
		return 0;
	}
}
