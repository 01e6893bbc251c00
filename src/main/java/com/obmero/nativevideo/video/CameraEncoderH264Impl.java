/*
 * Captures camera frames through the camera2 API and feeds them, via a SurfaceTexture, to the
 * encoder logic in the base class. startCapture runs the base start, then startCamera, which
 * creates a handler thread and opens the camera chosen by enumerateCameras. Setup then continues
 * asynchronously on that thread: the device callback builds the encoder, texture and capture
 * request, and the session callback applies focus, exposure and stabilization, starts the
 * repeating request and marks the object ready. Zoom and torch change the shared request builder
 * and reissue it. stopCapture clears the running and ready flags, then tears everything down on
 * the handler thread and joins it.
 */
package com.obmero.nativevideo.video;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.obmero.nativevideo.log.LogUtils;
import com.obmero.nativevideo.video.gles.TextureRender;

import java.util.Collections;

public class CameraEncoderH264Impl extends CameraEncoderH264 implements SurfaceTexture.OnFrameAvailableListener {
	
	// Private state
	private CameraManager mCameraManager = null;
	private String mCameraId = null;
	private CameraDevice mActiveCamera = null;
	private boolean mFlashSupported = false;
	/**
	 * Stays 1.0 when the camera reports no maximum digital zoom, which makes isZoomSupported
	 * return false.
	 */
	private float mCameraMaxZoom = 1.0f;
	/**
	 * Active sensor array, the coordinate space for the crop regions that setZoomFactor computes.
	 */
	private Rect mSensorSize = null;
	/**
	 * Shared by session setup, setZoomFactor and setTorchState, so each rebuilt request keeps
	 * every setting made before it.
	 */
	private CaptureRequest.Builder mCameraCaptureRequestBuilder = null;
	private CameraCaptureSession mCaptureSession = null;
	/**
	 * Null when neither continuous AF mode is listed, in which case no AF mode is set on the
	 * request.
	 */
	private Integer mAfMode = null;
	/**
	 * Stays 0 unless the camera lists CONTROL_VIDEO_STABILIZATION_MODE_ON; it is always written
	 * into the request.
	 */
	private int mStabilizationMode = 0;
	private HandlerThread mHandlerThread;
	/**
	 * Camera device, session, capture and frame-available callbacks all run on this handler's
	 * thread.
	 */
	private Handler mHandler;
	private int mSensorOrientation = 0;
	private TextureRender mTextureRender;
	private SurfaceTexture mSurfaceTexture;
	
	CameraEncoderH264Impl(  Context iContext, AvSync iAVSync, CameraPosition iPosition, CameraOrientation iOrientation,
			int iWidth, int iHeight, int ifps, int iPreviewWidth,
			int iPreviewHeight, int iEncoderWidth, int iEncoderHeight, int iBitrate,
			int iSecsBetweenKeyFrames, SurfaceTexture iSurfaceTexture, CameraEncoderListener iListener) {
		super(iContext, iAVSync, iPosition, iOrientation, iWidth, iHeight, ifps, iPreviewWidth, iPreviewHeight, iEncoderWidth, iEncoderHeight, iBitrate, iSecsBetweenKeyFrames, iSurfaceTexture, iListener);
	}

	@Override
	protected int getSensorOrientationDegrees() {
		return mSensorOrientation;
	}
	
	void enumerateCameras() throws CameraAccessException {
		String selectedCamera = null;
		CameraCharacteristics selectedCameraCharacteristics = null;
		
		mCameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
		
		// Any position other than FRONT maps to the back-facing lens.
		int wantedType = getActiveCameraType() == CameraPosition.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		
		// The first camera with the wanted facing is taken, and any later match is ignored.
		for (String cameraId : mCameraManager.getCameraIdList()) {
			CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
			Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (lensFacing == null || lensFacing != wantedType)
				continue;
			selectedCamera = cameraId;
			selectedCameraCharacteristics = characteristics;
			break;
		}
		
		if (selectedCamera == null) {
			throw new IllegalStateException("No camera found");
		}
		
		mCameraId = selectedCamera;
		// Missing characteristics fall back to defaults: no flash, 0 degrees orientation, and 1.0
		// zoom.
		Boolean flashAvailable = selectedCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
		mFlashSupported = (flashAvailable == null) ? false : flashAvailable;
		Integer sensorOrientation = selectedCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		mSensorOrientation = (sensorOrientation == null) ? 0 : sensorOrientation;
		Log.i(LogUtils.TAG, "mSensorOrientation: " + mSensorOrientation);
		final Float maxZoom = selectedCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		mCameraMaxZoom = (maxZoom == null) ? 1.0f : maxZoom;
		mSensorSize = selectedCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

		// Auto focus
		final int[] availableAfModes = selectedCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
		// Continuous video AF ends the search at once, while continuous picture is only a fallback
		// that a later video mode can still replace; for example, [AUTO, CONTINUOUS_PICTURE,
		// CONTINUOUS_VIDEO] yields CONTINUOUS_VIDEO.
		if (availableAfModes != null) {
			// We want to use auto focus for video
			for (int afMode : availableAfModes) {
				if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
					// Found an auto mode for video
					Log.i(LogUtils.TAG, "Using continous video auto focus mode");
					mAfMode = afMode;
					break;
				} else if (afMode == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
					Log.i(LogUtils.TAG, "Found continous image auto focus mode");
					mAfMode = afMode;
				}
			}
		}
		
		// See if we have video stabilization
		final int[] availableVideoStabilizationModes = selectedCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
		if (availableVideoStabilizationModes != null) {
			for (int mode : availableVideoStabilizationModes) {
				if (mode == CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) {
					// Found video stabilization
					Log.i(LogUtils.TAG, "Enabling video stabilization");
					mStabilizationMode = CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON;
				}
			}
		}

		// Find the best camera preview size
		StreamConfigurationMap map = selectedCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		// First only sizes within 0.01 of the requested aspect ratio are tried. If none qualify,
		// any aspect is accepted, the size is swapped for portrait, and the encoder is resized to
		// match. mWidth and mHeight always end up as the chosen size.
		Size selectedSize = pickBestCameraPreviewSize(map.getOutputSizes(SurfaceTexture.class), mWidth, mHeight, false);
		if (selectedSize == null) {
			// Try with another aspect ratio
			selectedSize = pickBestCameraPreviewSize(map.getOutputSizes(SurfaceTexture.class), mWidth, mHeight, true);
			if (selectedSize == null)
				throw new IllegalStateException("Unsupported camera preview size");
			// Update the encoder size to the selected camera resolution
			if (mCameraOrientation == CameraOrientation.PORTRAIT || mCameraOrientation == CameraOrientation.PORTRAIT_UPSIDE_DOWN)
				selectedSize = new Size(selectedSize.getHeight(), selectedSize.getWidth());
			updateEncoderSize(selectedSize.getWidth(), selectedSize.getHeight());
		}
		mWidth = selectedSize.getWidth();
		mHeight = selectedSize.getHeight();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isZoomSupported() {
		return mCameraMaxZoom > 1.0f;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getMaxZoomFactor() {
		return mCameraMaxZoom;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setZoomFactor(double iZoomFactor) {
		// Before onConfigured sets mReady, the session and request builder do not exist yet.
		if (!mReady.get() || mSensorSize == null)
			return;
		
		// Compute the crop region that should be selected
		double minZoomFactor = 1.0;
		double zoomFactor = Math.max(Math.min(iZoomFactor, mCameraMaxZoom), minZoomFactor);
		// Half the crop size: a 4000x3000 sensor at zoom 2 gives cropW 1000 and cropH 750, so the
		// region around centre (2000,1500) is (1000,750)-(3000,2250). A request below 1 is clamped
		// to 1, giving the full array.
		int cropW = (int) (mSensorSize.width() / zoomFactor / 2f);
		int cropH = (int) (mSensorSize.height() / zoomFactor / 2f);
		Rect region = new Rect(Math.max(0, mSensorSize.centerX() - cropW),
							   Math.max(0, mSensorSize.centerY() - cropH),
							   Math.min(mSensorSize.width() - 1, mSensorSize.centerX() + cropW),
							   Math.min(mSensorSize.height() - 1, mSensorSize.centerY() + cropH));
		
		// Send it
		mCameraCaptureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, region);
		try {
			// This reissue passes no capture callback or handler, unlike the request started in
			// onConfigured.
			mCaptureSession.setRepeatingRequest(mCameraCaptureRequestBuilder.build(), null, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTorchSupported() {
		return mFlashSupported;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTorchState(boolean iTorchState) {
		// Same readiness rule as setZoomFactor; the flash mode stays in the builder for later
		// requests.
		if (!mReady.get())
			return;
		if (iTorchState) {
			// Enable
			mCameraCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
		} else {
			// Disable
			mCameraCaptureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
		}
		
		try {
			mCaptureSession.setRepeatingRequest(mCameraCaptureRequestBuilder.build(), null, null);
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks, among the sizes that qualify, the one whose area is closest to the wanted area, and
	 * keeps the earlier size on a tie. For 1280x720 (area 921600), 1920x1080 differs by 1152000
	 * and 960x540 by 403200, so 960x540 wins. Returns null when no size qualifies.
	 */
	private Size pickBestCameraPreviewSize(Size[] iSupportedSizes, int iWantedWidth, int iWantedHeight, boolean iIgnoreAspect) {
		double wantedAspectRatio = (double) iWantedWidth / (double) iWantedHeight;
		Size selectedSize = null;
		for (Size supportedSize : iSupportedSizes) {
			double a = (double) supportedSize.getWidth() / (double) supportedSize.getHeight();
			if (iIgnoreAspect || Math.abs(wantedAspectRatio - a) < 0.01) {
				// Aspect ratio match
				if (selectedSize == null)
					selectedSize = supportedSize;
				// Check if the size is a better match
				int areaTarget = iWantedWidth * iWantedHeight;
				int areaNew = supportedSize.getWidth() * supportedSize.getHeight();
				int areaSelected = selectedSize.getWidth() * selectedSize.getHeight();
				if (Math.abs(areaNew - areaTarget) < Math.abs(areaSelected - areaTarget)) {
					// Update selection
					selectedSize = supportedSize;
				}
			}
		}
		
		return selectedSize;
	}

	/**
	 * Only failures are acted on, and they are only logged.
	 */
	private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
		}
		
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
		}
		
		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			Log.e(LogUtils.TAG, "onCaptureFailed()");
		}
		
		@Override
		public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
		}
		
		@Override
		public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
		}
		
		@Override
		public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
		}
	};
	
	private CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			Log.i(LogUtils.TAG, "Camera has been opened");
			// Make sure we haven't been stopped inside the camera thread
			if (!mRunning.get()) {
				Log.i(LogUtils.TAG, "Closing camera, capture has been cancelled");
				camera.close();
				return ;
			}
			// Kept before setup, so stopCamera closes it even when setup fails and fail() stops
			// capture.
			mActiveCamera = camera;
			try {
				createAndStartEncoder();
				mTextureRender = new TextureRender();
				mSurfaceTexture = new SurfaceTexture(mTextureRender.getTextureId());
				// Makes camera frames arrive at the size enumerateCameras settled on.
				mSurfaceTexture.setDefaultBufferSize(mWidth, mHeight);
				// Frame callbacks are delivered on the camera handler thread, the same thread that
				// stopCamera uses to release this texture.
				mSurfaceTexture.setOnFrameAvailableListener(CameraEncoderH264Impl.this, mHandler);
				Surface previewSurface = new Surface(mSurfaceTexture);
				mCameraCaptureRequestBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				mCameraCaptureRequestBuilder.addTarget(previewSurface);
				// Setup continues in mCaptureSessionStateCallback once the single-surface session
				// is configured.
				camera.createCaptureSession(Collections.singletonList(previewSurface), mCaptureSessionStateCallback, mHandler);
			} catch (Exception e) {
				fail(e);
			}
		}
		
		@Override
		public void onDisconnected(CameraDevice camera) {
			Log.e(LogUtils.TAG, "Disconnected from camera!");
			// Loss of the device and device errors are both reported with no exception.
			fail(null);
		}
		
		@Override
		public void onError(CameraDevice camera, int error) {
			Log.e(LogUtils.TAG, "Camera has encountered an error!");
			fail(null);
		}
	};
	
	private CameraCaptureSession.StateCallback mCaptureSessionStateCallback = new CameraCaptureSession.StateCallback() {
		@Override
		public void onConfigured(CameraCaptureSession session) {
			// Make sure we haven't been stopped inside the camera thread
			if (!mRunning.get()) {
				Log.i(LogUtils.TAG, "Closing capture session, capture has been cancelled");
				session.close();
				return ;
			}
			
			// We're good to go
			mCaptureSession = session;
			Log.i(LogUtils.TAG, "Capture session has been configured");
			try {
				if (mAfMode != null)
					mCameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mAfMode);
				mCameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
				mCameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
				mCameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mStabilizationMode);
				mCaptureSession.setRepeatingRequest(mCameraCaptureRequestBuilder.build(), mCaptureCallback, mHandler);
				// Set only after the session and builder exist and the repeating request has
				// started, which the zoom and torch guards rely on.
				mReady.set(true);
				// Notify the listener
				if (mListener != null)
					mListener.onVideoCaptureStarted(mWidth, mHeight);
				mState = State.INITIALISED;
			} catch (CameraAccessException e) {
				fail(e);
			}
		}
		
		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			fail(null);
		}
	};
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void startCamera() {
		// A new thread is created on each start because stopCamera quits the old one.
		mHandlerThread = new HandlerThread("CameraEncoderH264Impl");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		createCamera();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startCapture() {
		super.startCapture();
		startCamera();
	}

	private void createCamera() {
		try  {
			// Must run before openCamera, since it sets mCameraId and the frame size; a missing
			// camera or unsupported size goes to fail.
			enumerateCameras();
			mCameraManager.openCamera(mCameraId, mCameraDeviceStateCallback, mHandler);
		} catch (Exception e) {
			fail(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void stopCamera() {
		// Make sure we close the camera on its thread
		mHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				// Stop the capture session
				try {
					if (mCaptureSession != null)
						mCaptureSession.abortCaptures();
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
				Log.i(LogUtils.TAG, "Stopping capture session");
				if (mCaptureSession != null) {
					mCaptureSession.close();
					mCaptureSession = null;
				}
				Log.i(LogUtils.TAG, "Stopping camera session");
				if (mActiveCamera != null) {
					mActiveCamera.close();
					mActiveCamera = null;
				}
				
				if (mSurfaceTexture != null) {
					mSurfaceTexture.setOnFrameAvailableListener(null);
					mSurfaceTexture.release();
					mSurfaceTexture = null;
				}
				
				mHandlerThread.quitSafely();
			}
		});
		try {
			// Joining from the handler thread itself, for example when fail is reached from a
			// camera callback, would wait forever.
			if (android.os.Process.myTid() != mHandlerThread.getThreadId())
				mHandlerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stopCapture() {
		// Repeat calls do nothing. The flags are cleared before teardown so that any late onOpened
		// or onConfigured closes what it receives.
		if (!mRunning.get())
			return ;
		if (mListener != null)
			mListener.onVideoCaptureStopping();
		mReady.set(false);
		mRunning.set(false);
		stopCamera();
		super.stopCapture();
	}

	@Override
	protected void drawFrame(int rotationDegrees, boolean iMirror, boolean iFlipV, boolean drawNullTexture) {
		if (drawNullTexture)
			mTextureRender.drawNullFrame();
		else
			mTextureRender.drawFrame(mSurfaceTexture, rotationDegrees, iMirror, iFlipV);
	}

	@Override
	protected void onCameraFrameReady() {
		// Frames still queued after stop are dropped. updateTexImage latches the newest camera
		// image before the base class handles it.
		if (!mRunning.get()) {
			return ;
		}
		mSurfaceTexture.updateTexImage();
		super.onCameraFrameReady();
    }

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		onCameraFrameReady();
	}
}
