/*
 * Opens and configures a legacy android.hardware.Camera for video preview, and computes
 * orientation, zoom and scale values for it. CreateCamera finds the first camera facing the
 * requested side and opens it. It picks a preview size and a frame-rate range from the lists the
 * device reports, enables continuous video focus and stabilization where the camera offers them,
 * and writes every setting back in one setParameters call. The orientation helpers combine the
 * display rotation with the camera's mounting angle and facing to give the angle passed to
 * setDisplayOrientation. Every method is static and no state is kept between calls.
 */
package com.obmero.nativevideo.video;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.obmero.nativevideo.log.LogUtils;

import java.util.List;

public class CameraUtils {
    /**
     * Result of CreateCamera: the opened camera, its index for getCameraInfo and orientation
     * lookups, and the preview size actually chosen, which may differ from the one requested.
     */
    public static class OpenedCamera {
        public final Camera camera;
        public final int cameraId;
        public final Camera.Size cameraPreview;

        OpenedCamera(Camera camera, int cameraId, Camera.Size cameraPreview) {
            this.camera = camera;
            this.cameraId = cameraId;
            this.cameraPreview = cameraPreview;
        }
    }

    /**
     * Sentinel returned by FindCamera; real camera indexes run from 0 to getNumberOfCameras() - 1.
     */
    private final static int INVALID_CAMERA_ID = -1;

    /**
     * Scans in index order and returns the first camera facing the requested side; any position
     * other than FRONT looks for a back-facing camera. If nothing matches, including when there
     * are no cameras at all, the result is INVALID_CAMERA_ID.
     */
    private static int FindCamera(CameraPosition position) {
        boolean useFrontCamera = (position == CameraPosition.FRONT);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numFound = Camera.getNumberOfCameras();
        for (int i = 0; i < numFound; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (useFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            } else if (!useFrontCamera && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return INVALID_CAMERA_ID;
    }

    /**
     * Writes the chosen size into parameters only; the camera sees it once the caller passes
     * parameters to setParameters. For a 1280x720 request over 1920x1080, 640x480, 960x540 with no
     * exact match, the pick goes 1920x1080, then 640x480, then 960x540, which is the result.
     */
    private static Camera.Size SetCameraPreviewSize(Camera.Parameters parameters, int width, int height) {

        Camera.Size cameraPreview = null;
        Camera.Size cameraVideoPreview = parameters.getPreferredPreviewSizeForVideo();
        if (cameraVideoPreview != null) {
            Log.i(LogUtils.TAG, "Camera preferred preview size for video is " + cameraVideoPreview.width + "x" + cameraVideoPreview.height);
        }
        // The requested area, 921600 for 1280x720, is the ceiling for any fallback size.
        int requestedArea = width * height;

        for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
            Log.i(LogUtils.TAG, "Supported camera preview size: " + s.width + "x" + s.height);
            if (s.width == width && s.height == height) {
                cameraPreview = s;
                break;
            }
            // keep the largest size that does not exceed the requested area
            if (cameraPreview != null) {
                int newArea = s.width * s.height;
                // The first size seen is kept until a later candidate within the requested area
                // replaces it: any such candidate when the pick is larger than requested, otherwise
                // only a bigger one. Only when no size fits can the result exceed the request.
                int pickedArea = cameraPreview.width * cameraPreview.height;
                if (newArea > requestedArea || (newArea <= pickedArea && pickedArea <= requestedArea)) {
                    continue;
                }
            }
            cameraPreview = s;
        }

        // Only an empty supported list gets here, because the first entry is otherwise always
        // kept.
        if (cameraPreview == null) {
            Log.i(LogUtils.TAG, "Unable to set preview size to " + width + "x" + height);
            throw new IllegalArgumentException("Invalid preview size");
        }
        parameters.setPreviewSize(cameraPreview.width, cameraPreview.height);
        Log.i(LogUtils.TAG, "Camera preview size is " + cameraPreview.width + "x" + cameraPreview.height);
        return cameraPreview;
    }

    /**
     * Ranges are in frames per second times 1000, so fps is scaled before comparing. The first
     * pass keeps the range with the smallest maximum that still reaches the target, and the
     * earliest one on ties. For 30 fps over [15000,15000], [15000,30000], [30000,30000],
     * [7000,60000] it picks [15000,30000].
     */
    private static void SetCameraPreviewFps(Camera.Parameters parameters, int fps) {
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        int maxMin = 0;
        int minMax = Integer.MAX_VALUE;
        int scaledFps = fps * 1000;
        for (int range[] : fpsRanges) {
            Log.i(LogUtils.TAG, "Supported camera FPS range: " + range[0] + ", " + range[1]);
            if (range[1] >= scaledFps && range[1] < minMax) {
                maxMin = range[0];
                minMax = range[1];
            }
        }
        // No range reaches the target, so fall back to ranges whose maximum is at or below it and
        // keep the one with the highest minimum. Starting at -1 lets a minimum of zero win.
        if (minMax == Integer.MAX_VALUE) {
            maxMin = -1;
            for (int range[] : fpsRanges) {
                if (range[1] <= scaledFps && range[0] > maxMin) {
                    maxMin = range[0];
                    minMax = range[1];
                }
            }
        }
        if (minMax == Integer.MAX_VALUE || maxMin == -1) {
            throw new IllegalArgumentException("Can't find suitable frame rate for camera");
        }
        Log.i(LogUtils.TAG, "Using preview frame rate: " + maxMin + ", " + minMax);
        parameters.setPreviewFpsRange(maxMin, minMax);
    }

    /**
     * Size, rate, focus and stabilization are gathered on one Parameters object and applied
     * together at the end. The size and frame-rate helpers throw IllegalArgumentException when the
     * device offers nothing usable.
     */
    static OpenedCamera CreateCamera(CameraPosition cameraPosition, int previewWidth, int previewHeight, int fps) {
        int cameraId = FindCamera(cameraPosition);
        if (cameraId == INVALID_CAMERA_ID) throw new IllegalArgumentException("Camera does not exist");
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        Camera.Size cameraPreview = SetCameraPreviewSize(parameters, previewWidth, previewHeight);
        SetCameraPreviewFps(parameters, fps);
        // Continuous video focus is set only if the camera lists it; otherwise the default focus
        // mode stays.
        for (String s : parameters.getSupportedFocusModes()) {
            if (s.equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        // isVideoStabilizationSupported exists only from API 15, hence the version check before
        // calling it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (parameters.isVideoStabilizationSupported()) {
                parameters.setVideoStabilization(true);
            }
        }
        newCamera.setParameters(parameters);
        return new OpenedCamera(newCamera, cameraId, cameraPreview);
    }

    /**
     * Maps the default display's Surface rotation constant to degrees; a value outside the four
     * cases leaves 0.
     */
    static int GetDisplayOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Front cameras are mirrored, so their combined angle is negated. For example, camera 270 and
     * display 90 gives (360 - 0) % 360 = 0. Back cameras take the display's angle from the
     * camera's, so camera 90 and display 90 gives 0.
     */
    static int GetCameraOrientation(int displayOrientation, int cameraOrientation, boolean frontFacing) {
        int newOrientation = 0;
        if (frontFacing) {
            newOrientation = (cameraOrientation + displayOrientation) % 360;
            newOrientation = (360 - newOrientation) % 360;
        } else {
            newOrientation = (cameraOrientation - displayOrientation + 360) % 360;
        }
        return newOrientation;
    }

    /**
     * Reads this camera's mounting angle and facing and combines them with the current display
     * rotation through the overload above.
     */
    static int GetCameraOrientation(int cameraId, Context context) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        int displayOrientation = GetDisplayOrientation(context);
        int cameraOrientation = cameraInfo.orientation;
        boolean frontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

        return GetCameraOrientation(displayOrientation, cameraOrientation, frontFacing);
    }

    static void SetCameraOrientation(int cameraId, Camera camera, Context context) {
        camera.setDisplayOrientation(CameraUtils.GetCameraOrientation(cameraId, context));
    }

    /**
     * Zoom is an index into the camera's zoom steps, capped at getMaxZoom and then rounded: 2.6
     * with a maximum of 10 becomes 3, and 15 becomes 10. A camera without zoom support is left
     * untouched.
     */
    static void SetCameraZoom(Camera camera, double zoom) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            int clampedZoom = (int) Math.round(Math.min(zoom, parameters.getMaxZoom()));
            parameters.setZoom(clampedZoom);
            camera.setParameters(parameters);
        }
    }

    /**
     * Scales down by preview area: up to 518400 (960x540) keeps 1.0, up to 921600 (1280x720) gives
     * 0.75, and anything larger gives 0.5. So 1280x720 itself gets 0.75 and 1920x1080 gets 0.5.
     */
    public static float CalculatePreviewScale(int previewWidth, int previewHeight) {
        int previewArea = previewWidth * previewHeight;
        float scale;
        if (previewArea <= (960 * 540)) {
            scale = 1.0f;
        } else if (previewArea <= (1280 * 720)) {
            scale = 0.75f;
        } else {
            scale = 0.5f;
        }
        return scale;
    }
}
