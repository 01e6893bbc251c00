package com.facebook.react.bridge;

/**
 * Stand-in for React Native's marker of an interface implemented on the JavaScript side.
 */
public interface JavaScriptModule {
}
