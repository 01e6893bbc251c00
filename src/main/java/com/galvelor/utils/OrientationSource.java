/*
 * Tracks which of four screen orientations the device is held in and tells a listener when it
 * changes, without relying on the system auto-rotate. When enable() finds both an accelerometer
 * and a magnetic field sensor, it registers for them, and onSensorChanged turns the latest
 * readings into pitch and roll, averages each over the last 16 samples and maps the averages to an
 * orientation. Otherwise the inherited OrientationEventListener delivers angles to
 * onOrientationChanged, which buckets them. Both paths end in setOrientation, which holds the
 * current value and reports only real changes.
 */
package com.galvelor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Sensor-based orientation listener that does not rely on the system auto-rotate.
 */
public class OrientationSource extends OrientationEventListener implements SensorEventListener {

    static final String TAG = "OrientationSource";

    private final SensorManager mSensorService;
    private final float[] mAccelerometerReading = new float[3];
    private final float[] mMagnetometerReading = new float[3];
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientationAngles = new float[3];
    /**
     * Rolling windows of the last 16 samples, whose means smooth out sensor jitter; enable()
     * recreates them and disable() clears them, so enable() must come before sensor events arrive.
     */
    private DescriptiveStatistics mOrientationPitch = new DescriptiveStatistics(16);
    private DescriptiveStatistics mOrientationRoll = new DescriptiveStatistics(16);
    private OrientationListener mListener;
    private ScreenOrientation mOrientation = ScreenOrientation.PORTRAIT;
    /**
     * Set by enable() when both sensors exist; disable() reads it to decide which source to stop.
     */
    private boolean mHaveGoodSensors;
    private int mDeviceNaturalOrientation;

    public enum ScreenOrientation {
        LANDSCAPE_RIGHT("landscapeRight"),
        LANDSCAPE_LEFT("landscapeLeft"),
        PORTRAIT("portrait"),
        PORTRAIT_UPSIDE_DOWN("portraitUpsideDown");

        private final String mProperty;

        ScreenOrientation(final String property) {
            mProperty = property;
        }

        public String getProperty() {
            return this.mProperty;
        }
    }

    @SuppressWarnings("unused")
    public interface OrientationListener {
        void onOrientationChange(ScreenOrientation screenOrientation);
    }

    public OrientationSource(final Context context, final OrientationListener listener) {
        super(context);
        mDeviceNaturalOrientation = findDeviceNaturalOrientation(context);
        Log.i(TAG, "deviceNaturalOrientation: " + mDeviceNaturalOrientation);
        mSensorService = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        checkInitStatus();
        setListener(listener);
    }

    /**
     * A display at rotation 0 or 180 that reports a landscape configuration, or at 90 or 270 that
     * reports portrait, has a landscape natural orientation; for example, a device at rotation 0
     * showing landscape gives ORIENTATION_LANDSCAPE. Every other case gives portrait.
     */
    @SuppressWarnings("deprecation")
    private int findDeviceNaturalOrientation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    private void checkInitStatus() throws IllegalStateException {
        if (mDeviceNaturalOrientation == Configuration.ORIENTATION_UNDEFINED) {
            throw new IllegalStateException(
                    "initialise() must be called on the class first, from the MainActivity before orientation is locked.");
        }
    }

    @Override
    public void enable() {
        // Fresh windows keep samples from an earlier session out of the new averages.
        mOrientationPitch = new DescriptiveStatistics(16);
        mOrientationRoll = new DescriptiveStatistics(16);
        Sensor accelerometerSensor = mSensorService.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticSensor = mSensorService.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // getRotationMatrix needs both readings, so without either sensor the inherited angle
        // listener is used instead.
        if (accelerometerSensor != null && magneticSensor != null) {
            mHaveGoodSensors = true;
            mSensorService.registerListener(this,
                    accelerometerSensor,
                    SensorManager.SENSOR_DELAY_UI,
                    SensorManager.SENSOR_DELAY_UI);
            mSensorService.registerListener(this,
                    magneticSensor,
                    SensorManager.SENSOR_DELAY_UI,
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            super.enable();
        }
    }

    @Override
    public void disable() {
        if (mHaveGoodSensors) {
            mSensorService.unregisterListener(this);
        } else {
            super.disable();
        }
        mOrientationPitch = null;
        mOrientationRoll = null;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The inherited listener reports ORIENTATION_UNKNOWN when it has no usable angle, for
        // example when the device lies flat.
        if (orientation == ORIENTATION_UNKNOWN) return;

        final ScreenOrientation screenOrientation;

        // The bands share their edges and the first matching branch wins: 140 gives
        // LANDSCAPE_RIGHT, 220 gives PORTRAIT_UPSIDE_DOWN and 300 gives LANDSCAPE_LEFT. Angles 0
        // to 59 and 301 to 359 fall through to PORTRAIT.
        if (orientation >= 60 && orientation <= 140) {
            screenOrientation = ScreenOrientation.LANDSCAPE_RIGHT;
        } else if (orientation >= 140 && orientation <= 220) {
            screenOrientation = ScreenOrientation.PORTRAIT_UPSIDE_DOWN;
        } else if (orientation >= 220 && orientation <= 300) {
            screenOrientation = ScreenOrientation.LANDSCAPE_LEFT;
        } else {
            screenOrientation = ScreenOrientation.PORTRAIT;
        }
        setOrientation(screenOrientation);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each event refreshes only one of the two arrays; the other keeps its last reading
            // for the matrix below.
            System.arraycopy(event.values, 0, mAccelerometerReading, 0, mAccelerometerReading.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetometerReading, 0, mMagnetometerReading.length);
        }

        // Rotation matrix based on current readings from accelerometer and magnetometer. Until
        // both give a usable reading there is none, and nothing is averaged.
        if (!SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelerometerReading, mMagnetometerReading)) {
            return;
        }

        // Express the updated rotation matrix as three orientation angles.
        SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);

        // getOrientation fills azimuth, pitch and roll in radians at indexes 0, 1 and 2; the
        // azimuth is not used.
        double inclination = Math.toDegrees(mOrientationAngles[1]);
        double roll = Math.toDegrees(mOrientationAngles[2]);

        mOrientationRoll.addValue(roll);
        mOrientationPitch.addValue(inclination);

        // The window means are rounded to whole degrees before the thresholds are compared.
        roll = Math.round(mOrientationRoll.getMean());
        inclination = Math.round(mOrientationPitch.getMean());

        // While already in a portrait orientation, a mean roll within 30 degrees keeps a portrait
        // result, and the sign of the pitch picks which one. For example, from PORTRAIT with roll
        // 20 and pitch 10 the result is PORTRAIT_UPSIDE_DOWN.
        if ((mOrientation == ScreenOrientation.PORTRAIT ||
                mOrientation == ScreenOrientation.PORTRAIT_UPSIDE_DOWN) &&
                roll > -30.0 && roll < 30.0) {

            // Stay in a portrait orientation while the roll remains small
            if (inclination > 0.0) {
                setOrientation(ScreenOrientation.PORTRAIT_UPSIDE_DOWN);
            } else {
                setOrientation(ScreenOrientation.PORTRAIT);
            }

        } else if (Math.abs(inclination) >= 30.0) {
            if (inclination > 0.0) {
                setOrientation(ScreenOrientation.PORTRAIT_UPSIDE_DOWN);
            } else {
                setOrientation(ScreenOrientation.PORTRAIT);
            }
        } else {
            if (roll > 0.0) {
                setOrientation(ScreenOrientation.LANDSCAPE_RIGHT);
            } else {
                setOrientation(ScreenOrientation.LANDSCAPE_LEFT);
            }
        }
    }

    /**
     * The field is updated before the callback, so a listener calling getScreenOrientation sees
     * the new value, and repeated identical results raise no callback.
     */
    private void setOrientation(final ScreenOrientation screenOrientation) {
        if (screenOrientation != mOrientation) {
            mOrientation = screenOrientation;
            if (mListener != null) {
                mListener.onOrientationChange(screenOrientation);
            }
        }
    }

    /**
     * With a null listener, changes are still tracked but not reported.
     */
    public void setListener(final OrientationListener listener) {
        mListener = listener;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public ScreenOrientation getScreenOrientation() {
        // This is PORTRAIT until the first change is detected.
        return mOrientation;
    }

    /**
     * Accuracy changes are ignored; readings are used whatever their accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
