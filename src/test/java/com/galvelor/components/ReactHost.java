package com.galvelor.components;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.JavaScriptEventLog;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obmero.nativevideo.Devices;

/**
 * The host's part for one VideoCameraView: React Native takes the view manager from the package,
 * makes the view and sends it JS commands; Android hands its TextureViews their surfaces.
 */
public class ReactHost {
    public final VideoCameraViewManager manager;
    public final VideoCameraViewGroup view;
    public final JavaScriptEventLog js;

    public ReactHost(Application phone) {
        ReactApplicationContext reactContext = new ReactApplicationContext(phone);
        manager = (VideoCameraViewManager) new VideoCameraPackage().createViewManagers(reactContext).get(0);
        view = manager.createViewInstance(new ThemedReactContext(reactContext, phone));
        view.setId(1);
        view.layout(0, 0, 1080, 1920);
        js = (JavaScriptEventLog) reactContext.getJSModule(RCTEventEmitter.class);
    }

    /** The connect options for a back camera with a 1280x720 encoder. */
    public static WritableMap connectOptions(int port) {
        WritableMap mediaSettings = new WritableNativeMap();
        mediaSettings.putString("cameraFacing", "back");
        mediaSettings.putInt("videoEncoderWidth", 1280);
        mediaSettings.putInt("videoEncoderHeight", 720);
        WritableMap connect = new WritableNativeMap();
        connect.putString("host", "127.0.0.1");
        connect.putInt("port", port);
        connect.putBoolean("secure", false);
        connect.putString("appPath", "live");
        connect.putString("connectArgumentString", "example-user");
        connect.putString("mediaSettingsString", mediaSettings.toString());
        connect.putMap("mediaSettings", mediaSettings);
        return connect;
    }

    /** An options map with one string, or none when key is null. */
    public static WritableMap options(String key, String value) {
        WritableMap options = new WritableNativeMap();
        if (key != null) {
            options.putString(key, value);
        }
        return options;
    }

    /** As JS sends a command: its one argument, if any, is the options map. */
    public void command(String name, WritableMap options) {
        System.out.println("JS -> " + name + (options == null ? "" : " " + options));
        WritableNativeArray args = new WritableNativeArray();
        if (options != null) {
            args.pushMap(options);
        }
        manager.receiveCommand(view, name, args);
    }

    /** As Android does once a TextureView is laid out: its surface becomes available. */
    public void handOverSurface() {
        TextureView textureView = (TextureView) view.getChildAt(0);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
    }

    /** How many events JS has received whose name or map holds the text. */
    public long countJs(String text) {
        return js.getEvents().stream().filter(e -> (e.name + e.map).contains(text)).count();
    }

    public void waitForJs(String text, int count) {
        Devices.waitFor(() -> countJs(text) >= count);
    }

    public void connectAndPublish(int port) {
        command("connect", connectOptions(port));
        waitForJs("\"Connected\"", 1);
        command("publish", options("cameraFacing", "back"));
        handOverSurface();
        waitForJs("\"Published\"", 1);
        waitForJs("onPropertyChange", 1);
    }
}
