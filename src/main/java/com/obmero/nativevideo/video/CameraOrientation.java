/*
 * Maps each orientation's integer code to its rotation in degrees, with lookups by code that throw
 * on unknown values and by degrees that fall back to DEVICE.
 */
package com.obmero.nativevideo.video;

public enum CameraOrientation {
    DEVICE(0, Integer.MIN_VALUE),
    LANDSCAPE_LEFT(1, 90),
    LANDSCAPE_RIGHT(2, 270),
    PORTRAIT(3, 0),
    PORTRAIT_UPSIDE_DOWN(4, 180);

    final int mNativeValue;
    final int mRotationDegrees;

    CameraOrientation(int value, int rotationDegrees) {
        mNativeValue = value;
        mRotationDegrees = rotationDegrees;
    }

    public int getNativeValue() {
        return mNativeValue;
    }

    public int getRotation() {
        return mRotationDegrees;
    }

    public static CameraOrientation FromNativeValue(int value) {
        CameraOrientation[] values = CameraOrientation.values();

        for (CameraOrientation val : values) {
            if (val.getNativeValue() == value) {
                return val;
            }
        }

        // An unknown code throws, unlike FromRotationDegrees.
        throw new IllegalArgumentException("Invalid camera orientation: " + value);
    }

    public static CameraOrientation FromRotationDegrees(int rotationDegrees) {
        CameraOrientation[] values = CameraOrientation.values();

        for (CameraOrientation val : values) {
            if (val.getRotation() == rotationDegrees) {
                return val;
            }
        }

        // An angle no constant matches, e.g. 45 or -90, gives DEVICE instead of an exception.
        return CameraOrientation.DEVICE;
    }
}
