/*
 * Names the back and front cameras and converts them to and from integer codes and
 * case-insensitive names; unknown input throws.
 */
package com.obmero.nativevideo.video;

public enum CameraPosition {

    BACK(0),
    FRONT(1);

    final int mNativeValue;

    CameraPosition(int value) {
        mNativeValue = value;
    }

    public int getNativeValue() {
        return mNativeValue;
    }

    /**
     * Matching ignores case, so "back" and "BACK" both give BACK; any other string throws.
     */
    public static CameraPosition FromString(final String v) {

        if (v.equalsIgnoreCase("Back")) {
            return BACK;
        }

        if (v.equalsIgnoreCase("Front")) {
            return FRONT;
        }

        throw new IllegalArgumentException("Invalid camera position");
    }

    public static CameraPosition FromNativeValue(int value) {
        CameraPosition[] values = CameraPosition.values();

        for (CameraPosition val : values) {
            if (val.getNativeValue() == value) {
                return val;
            }
        }

        throw new IllegalArgumentException("Invalid camera position: " + value);
    }
}
