/*
 * Declares no pushNull, unlike React Native's WritableArray.
 */
package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableArray.
 */
public interface WritableArray extends ReadableArray {
    void pushBoolean(boolean value);
    void pushDouble(double value);
    void pushInt(int value);
    void pushString(String value);
    void pushArray(WritableArray array);
    void pushMap(WritableMap map);
}
