package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.uimanager.events.JavaScriptEventLog;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Stand-in for React Native's ReactContext. There is no JavaScript here: the one JS module it
 * hands out, RCTEventEmitter, is a JavaScriptEventLog that prints and keeps what JS receives.
 */
public class ReactContext extends ContextWrapper {
    private final JavaScriptEventLog mEventLog = new JavaScriptEventLog();

    public ReactContext(Context base) {
        super(base);
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Only RCTEventEmitter is served here; React Native proxies any module.
        if (jsInterface != RCTEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(mEventLog);
    }
}
