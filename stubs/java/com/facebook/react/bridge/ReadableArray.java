package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReadableArray: the getters this project calls.
 */
public interface ReadableArray {
    int size();
    ReadableMap getMap(int index);
}
