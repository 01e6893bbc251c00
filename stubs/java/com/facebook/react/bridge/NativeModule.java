package com.facebook.react.bridge;

/**
 * Stand-in for React Native's NativeModule; the project registers none.
 */
public interface NativeModule {
}
