/*
 * Tests the CameraUtils helpers on a Robolectric legacy back camera whose parameters are given
 * preview sizes and frame-rate ranges, and checks which size and range CreateCamera chooses. It
 * also checks the zoom, orientation and preview-scale arithmetic, AvSync's paused clock, and the
 * conversions of CameraOrientation and CameraPosition from their values.
 */
package com.obmero.nativevideo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/**
 * The rules the camera encoders rest on: camera settings, orientation arithmetic, the shared clock
 * and the enums' conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {
    // Robolectric's legacy cameras share these parameters.
    private Camera.Parameters mParameters;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Per the note above, values set on these parameters are seen by any camera CreateCamera
        // opens, which is what lets opened() read the chosen range back.
        mParameters = Camera.open(0).getParameters();
        // The largest size is listed first, so the choice must not simply take the first fitting
        // entry.
        mParameters.set("preview-size-values", "1920x1080,320x240,640x480,1280x720");
        // Ranges are in thousandths of a frame per second, as the legacy Camera API reports them:
        // 15 fixed, and 10 to 30.
        mParameters.set("preview-fps-range-values", "(15000,15000),(10000,30000)");
    }

    private String opened(int width, int height, int fps) {
        Camera.Size size = CameraUtils.CreateCamera(CameraPosition.BACK, width, height, fps).cameraPreview;
        int[] range = new int[2];
        mParameters.getPreviewFpsRange(range);
        return size.width + "x" + size.height + " " + range[0] + "-" + range[1];
    }

    @Test
    public void legacyCameraTakesTheExactOrLargestFittingSizeAndTheFpsRangeNearestTheTarget() {
        // 1280x720 is listed exactly, and 10 to 30 is the range that covers 30 fps.
        assertEquals("1280x720 10000-30000", opened(1280, 720, 30));
        // Within 800x600, though the camera lists a larger size first.
        assertEquals("640x480 15000-15000", opened(800, 600, 15));
        // No range reaches 60 fps: the one with the highest minimum.
        assertEquals("320x240 15000-15000", opened(320, 240, 60));
        // Only a back camera is registered, so asking for the front one throws.
        assertThrows(IllegalArgumentException.class, () -> CameraUtils.CreateCamera(CameraPosition.FRONT, 640, 480, 30));
    }

    @Test
    public void zoomIsRoundedAndCappedAtTheCameraMaximum() {
        Camera camera = Camera.open(0);
        mParameters.set("zoom-supported", "true");
        mParameters.set("max-zoom", "10");
        CameraUtils.SetCameraZoom(camera, 3.6);
        // 3.6 rounds to 4; the next call asks for 30, which is capped at max-zoom 10.
        assertEquals(4, camera.getParameters().getZoom());
        CameraUtils.SetCameraZoom(camera, 30);
        assertEquals(10, camera.getParameters().getZoom());
    }

    @Test
    public void cameraOrientationTakesTheDisplayFromTheBackCameraAndMirrorsForTheFront() {
        assertEquals(0, CameraUtils.GetCameraOrientation(90, 90, false));
        assertEquals(0, CameraUtils.GetCameraOrientation(90, 270, true));
        assertEquals(90, CameraUtils.GetCameraOrientation(180, 90, true));
    }

    @Test
    public void previewScaleStepsDownWithTheArea() {
        // Each step up in area gives a smaller scale: 960x540 keeps 1.0, 1280x720 gets 0.75 and
        // 1920x1080 gets 0.5.
        assertEquals(Arrays.asList(1.0f, 0.75f, 0.5f), Arrays.asList(CameraUtils.CalculatePreviewScale(960, 540),
                CameraUtils.CalculatePreviewScale(1280, 720), CameraUtils.CalculatePreviewScale(1920, 1080)));
    }

    @Test
    public void avSyncStartsAtZeroAndHidesItsPauses() throws Exception {
        AvSync avSync = new AvSync();
        // A new AvSync starts its clock at 0 ns.
        assertEquals(0, avSync.getTimestampNs());
        avSync.pause(true);
        long paused = avSync.getTimestampNs();
        Thread.sleep(300);
        assertEquals("frozen while paused", paused, avSync.getTimestampNs());
        avSync.pause(false);
        // 200,000,000 ns is 200 ms, less than the 300 ms sleep, so the paused time must be left
        // out of the clock.
        assertTrue("the pause's 300 ms are left out", avSync.getTimestampNs() - paused < 200_000_000L);
    }

    @Test
    public void orientationAndPositionConvertFromTheirValues() {
        // Native value 3 is PORTRAIT, 270 degrees is LANDSCAPE_RIGHT, and 360 degrees maps to
        // DEVICE.
        assertEquals(Arrays.asList(CameraOrientation.PORTRAIT, CameraOrientation.LANDSCAPE_RIGHT, CameraOrientation.DEVICE),
                Arrays.asList(CameraOrientation.FromNativeValue(3), CameraOrientation.FromRotationDegrees(270),
                        CameraOrientation.FromRotationDegrees(360)));
        // 5 is not a native value, and converting it throws.
        assertThrows(IllegalArgumentException.class, () -> CameraOrientation.FromNativeValue(5));
        assertEquals(Arrays.asList(CameraPosition.BACK, CameraPosition.FRONT),
                Arrays.asList(CameraPosition.FromString("bAcK"), CameraPosition.FromNativeValue(1)));
        assertThrows(IllegalArgumentException.class, () -> CameraPosition.FromString("side"));
        assertThrows(IllegalArgumentException.class, () -> CameraPosition.FromNativeValue(2));
    }
}
