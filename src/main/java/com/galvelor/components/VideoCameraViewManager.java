/*
 * Connects JS to the camera view. React Native builds each view through createViewInstance and
 * passes the useTorch and zoomFactor props through the @ReactProp setters. receiveCommand routes
 * each command to the view by its string name. The event table lets the view's direct events reach
 * JS props of the same names, and onDropViewInstance lets the view release its own resources after
 * the base class has cleaned up.
 */
package com.galvelor.components;

import android.util.Log;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obmero.nativevideo.log.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes VideoCameraViewGroups for React Native and hands them the JS props and commands. Every
 * command but switchCamera and updateCameraOrientation takes the options map as its one argument.
 */
public class VideoCameraViewManager extends ViewGroupManager<VideoCameraViewGroup> {

    /**
     * getName returns this value, so it must match the component name the JS side asks for.
     */
    static final String NAME = "VideoCameraView";

    // The direct events the view sends, each registered under its own name.
    private static final String[] EVENTS = {
            "onPropertyChange",
            "onReceivedNewSessionRoomState",
            "onReceivedNewMediaState",
            "onReceivedNewClientEvent",
            "onVideoDeviceEvent",
    };

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected VideoCameraViewGroup createViewInstance(ThemedReactContext reactContext) {
        return new VideoCameraViewGroup(reactContext);
    }

    @ReactProp(name = "useTorch")
    public void setUseTorch(VideoCameraViewGroup view, boolean useTorch) {
        view.setUseTorch(useTorch);
    }

    @ReactProp(name = "zoomFactor")
    public void setZoomFactor(VideoCameraViewGroup view, float zoomFactor) {
        view.setZoomFactor(zoomFactor);
    }

    @Override
    public void receiveCommand(VideoCameraViewGroup view, String commandId, ReadableArray args) {
        // Only the first argument is read. A null or empty args array gives a null options map,
        // and the view method receives that null. For example, switchCamera sent with no arguments
        // gets no options.
        ReadableMap options = (args != null && args.size() > 0) ? args.getMap(0) : null;
        switch (commandId) {
            case "connect": view.connect(options); break;
            case "disconnect": view.disconnect(options); break;
            case "publish": view.publish(options); break;
            case "unpublish": view.unpublish(options); break;
            case "subscribe": view.subscribe(options); break;
            case "unsubscribe": view.unsubscribe(options); break;
            case "unsubscribeAll": view.unsubscribeAll(options); break;
            case "switchCamera": view.switchCamera(); break;
            case "updateCameraOrientation": view.updateCameraOrientation(); break;
            // An unknown name is only logged, so a misspelt command from JS fails quietly instead
            // of throwing.
            default: Log.w(LogUtils.TAG, "Unknown command " + commandId);
        }
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event maps to a map holding only its own name under registrationName. For example,
        // "onPropertyChange" maps to {registrationName: "onPropertyChange"}, so the JS prop name
        // equals the event name.
        Map<String, Object> events = new HashMap<>();
        for (String event : EVENTS) {
            Map<String, Object> registration = new HashMap<>();
            registration.put("registrationName", event);
            events.put(event, registration);
        }
        return events;
    }

    @Override
    public void onDropViewInstance(VideoCameraViewGroup view) {
        // The base cleanup runs first and then the view's own teardown. The tests expect every
        // sensor listener to be gone after this.
        super.onDropViewInstance(view);
        view.onViewDropped();
    }
}
