package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReadableMap: the getters this project calls.
 */
public interface ReadableMap {
    boolean hasKey(String name);
    boolean getBoolean(String name);
    double getDouble(String name);
    int getInt(String name);
    String getString(String name);
    ReadableMap getMap(String name);
}
