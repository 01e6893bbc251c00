/*
 * Tests the view end to end under Robolectric. Each test gets registered devices, a loopback
 * server and a ReactHost, drives the view with JS commands and props, and checks the events JS
 * receives, the lines the server gets, the layout, the last capture request and the sensor
 * listeners. The js helper filters the recorded events by name and renders each as "name map", so
 * the assertions compare exact JSON in the order it was sent. tearDown drops the view, disconnects
 * the shared NativeVideo instance and closes the server, so no session carries over into the next
 * test.
 */
package com.galvelor.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.events.JavaScriptEventLog;
import com.obmero.nativevideo.DeviceShadows;
import com.obmero.nativevideo.Devices;
import com.obmero.nativevideo.LoopbackServer;
import com.obmero.nativevideo.rtmp.NativeVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The view's jobs, through the package and view manager as React Native calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraViewTest {
    /**
     * The Robolectric application, used as the Context for the devices, the host and the sensor
     * lookups.
     */
    private final Application mPhone = RuntimeEnvironment.getApplication();
    private LoopbackServer mServer;
    private ReactHost mHost;

    @Before
    public void setUp() throws Exception {
        // Done in each test because Robolectric gives each test a new application.
        Devices.register(mPhone);
        mServer = new LoopbackServer();
        mHost = new ReactHost(mPhone);
    }

    @After
    public void tearDown() throws Exception {
        // The view is dropped first. NativeVideo.INSTANCE is static and outlives this test's
        // objects, so it is disconnected explicitly before the server closes.
        mHost.manager.onDropViewInstance(mHost.view);
        NativeVideo.INSTANCE.disconnect();
        mServer.close();
    }

    /**
     * Keeps the recorded order. For example, js(ROOM) right after connect gives the Connecting
     * line and then the Connected line.
     */
    private List<String> js(String... names) {
        List<String> wanted = Arrays.asList(names);
        return mHost.js.getEvents().stream().filter(e -> wanted.contains(e.name))
                .map(e -> e.name + " " + e.map).collect(Collectors.toList());
    }

    /**
     * Returns only after JS has seen the Connected state, so later steps act on a connected room.
     */
    private void connect() {
        mHost.command("connect", ReactHost.connectOptions(mServer.port()));
        mHost.waitForJs("\"Connected\"", 1);
    }

    private static final String ROOM = "onReceivedNewSessionRoomState";
    private static final String MEDIA = "onReceivedNewMediaState";
    private static final String DEVICE = "onVideoDeviceEvent";
    private static final String PROPERTIES = "onPropertyChange";

    @Test
    public void connectReportsConnectingThenConnected() {
        connect();
        // Exactly two room events are expected, and the screen is kept on while the room is
        // connected.
        assertEquals(Arrays.asList(ROOM + " {\"state\":\"Connecting\"}", ROOM + " {\"state\":\"Connected\"}"), js(ROOM));
        assertTrue(mHost.view.getKeepScreenOn());
    }

    @Test
    public void connectRefusesMissingMediaSettingsAndBadEncoderSizes() {
        WritableMap noSettings = ReactHost.connectOptions(mServer.port());
        // A null mediaSettings map here, and a zero encoder width below, must each throw
        // IllegalArgumentException out of the command call itself.
        noSettings.putMap("mediaSettings", null);
        assertThrows(IllegalArgumentException.class, () -> mHost.command("connect", noSettings));

        WritableMap badSize = ReactHost.connectOptions(mServer.port());
        WritableMap settings = new WritableNativeMap();
        settings.putString("cameraFacing", "front");
        settings.putInt("videoEncoderWidth", 0);
        settings.putInt("videoEncoderHeight", 720);
        badSize.putMap("mediaSettings", settings);
        assertThrows(IllegalArgumentException.class, () -> mHost.command("connect", badSize));
    }

    @Test
    public void disconnectReportsDisconnectedOnce() {
        connect();
        mHost.command("disconnect", ReactHost.options(null, null));
        mHost.waitForJs("\"Disconnected\"", 1);
        // A second disconnect on a room that is already disconnected must not add another
        // Disconnected event, and the screen must no longer be kept on.
        mHost.command("disconnect", ReactHost.options(null, null));
        Devices.waitFor(() -> true);
        assertEquals(1, mHost.countJs("\"Disconnected\""));
        assertFalse(mHost.view.getKeepScreenOn());
    }

    @Test
    public void publishStartsTheCameraAndSendsMediaStatesAndProperties() {
        mHost.command("publish", ReactHost.options("cameraFacing", "back"));
        // Before connect, publish must add no child view to the group.
        assertEquals("publish is refused before the room is connected", 0, mHost.view.getChildCount());

        mHost.connectAndPublish(mServer.port());
        // The expected order is both publishing states, then the camera starting, then the back
        // camera's properties with zoom up to 4.0 and a torch.
        assertEquals(Arrays.asList(MEDIA + " {\"mediaState\":\"Publishing\"}", MEDIA + " {\"mediaState\":\"Published\"}",
                DEVICE + " {\"state\":\"started\"}",
                PROPERTIES + " {\"maxZoomFactor\":4.0,\"isZoomSupported\":true,\"isTorchSupported\":true,\"orientation\":\"portrait\"}"),
                js(MEDIA, DEVICE, PROPERTIES));
    }

    @Test
    public void previewIsLetterboxedToThePortraitEncoderSize() {
        connect();
        // The 1280x720 encoder size shows in portrait as 720x1280. In a 1440x1920 view the scale
        // is min(1440/720, 1920/1280) = min(2, 1.5) = 1.5, giving 1080x1920 at left (1440-1080)/2
        // = 180.
        mHost.view.layout(0, 0, 1440, 1920);
        mHost.command("publish", ReactHost.options("cameraFacing", "back"));
        View camera = mHost.view.getChildAt(0);
        // 720x1280 is narrower than the view: full height, centred across.
        assertEquals(Arrays.asList(180, 0, 1080, 1920), Arrays.asList(camera.getLeft(), camera.getTop(), camera.getWidth(), camera.getHeight()));
        // And wider than a 900x2000 view: full width, centred down.
        mHost.view.layout(0, 0, 900, 2000);
        // Here the scale is min(900/720, 2000/1280) = min(1.25, 1.5625) = 1.25, giving 900x1600 at
        // top (2000-1600)/2 = 200.
        assertEquals(Arrays.asList(0, 200, 900, 1600), Arrays.asList(camera.getLeft(), camera.getTop(), camera.getWidth(), camera.getHeight()));
    }

    @Test
    public void unpublishStopsTheDeviceAndTheRoomStaysConnected() {
        mHost.connectAndPublish(mServer.port());
        mHost.command("unpublish", ReactHost.options(null, null));
        mHost.waitForJs("\"Unpublished\"", 1);
        // Unpublish must stop the device exactly once, and the room must still accept a disconnect
        // afterwards.
        assertEquals(1, mHost.countJs("\"stopped\""));

        mHost.command("disconnect", ReactHost.options(null, null));
        mHost.waitForJs("\"Disconnected\"", 1);
    }

    @Test
    public void subscribeFamilyReachesTheServerOnlyWhenPublishedWithAClientId() {
        // This subscribe comes before connect, so no line must reach the server.
        mHost.command("subscribe", ReactHost.options("clientId", "early"));
        mHost.connectAndPublish(mServer.port());
        mHost.command("subscribe", ReactHost.options("clientId", "c2"));
        mHost.command("subscribe", ReactHost.options(null, null));
        mHost.command("unsubscribe", ReactHost.options(null, null));
        mHost.command("unsubscribe", ReactHost.options("clientId", "c2"));
        mHost.command("unsubscribeAll", ReactHost.options(null, null));
        // Waits for three lines and then compares the whole list. The "early" subscribe and both
        // commands without a clientId must send nothing, while unsubscribeAll needs no clientId.
        Devices.waitFor(() -> mServer.lines().size() >= 3);
        assertEquals(Arrays.asList("subscribeToClient c2", "unsubscribeFromClient c2", "unsubscribeFromAllClients"), mServer.lines());
    }

    @Test
    public void switchCameraResumesOnTheFrontCamera() {
        mHost.connectAndPublish(mServer.port());
        mHost.command("switchCamera", null);
        // The surface is handed over again after the switch, and the test waits for the second
        // properties event.
        mHost.handOverSurface();
        mHost.waitForJs(PROPERTIES, 2);
        List<String> device = js(DEVICE, PROPERTIES);
        // subList(2, 6) skips the started event and the properties event from connectAndPublish.
        // What follows must be stopping, stopped and started, then the front camera's properties:
        // zoom 1.0, no zoom support and no torch.
        assertEquals(Arrays.asList(DEVICE + " {\"state\":\"stopping\"}", DEVICE + " {\"state\":\"stopped\"}", DEVICE + " {\"state\":\"started\"}",
                PROPERTIES + " {\"maxZoomFactor\":1.0,\"isZoomSupported\":false,\"isTorchSupported\":false,\"orientation\":\"portrait\"}"),
                device.subList(2, 6));
        // Switching the camera must not publish the stream a second time.
        assertEquals("no second publish", 1, mHost.countJs("\"Published\""));
    }

    @Test
    public void updateCameraOrientationPublishesAgainOnTheNewSurface() {
        mHost.connectAndPublish(mServer.port());
        // Unlike switchCamera, this command unpublishes and then publishes again once a new
        // surface is handed over, so a second Published event is expected.
        mHost.command("updateCameraOrientation", null);
        mHost.waitForJs("\"Unpublished\"", 1);
        mHost.handOverSurface();
        mHost.waitForJs("\"Published\"", 2);
    }

    @Test
    public void torchAndZoomPropsReachTheCamera() {
        mHost.connectAndPublish(mServer.port());
        mHost.manager.setUseTorch(mHost.view, true);
        mHost.manager.setZoomFactor(mHost.view, 2f);
        // The crop rect implies a 4000x3000 active array. Zoom 2 gives 2000x1500, offset by
        // (4000-2000)/2 = 1000 across and (3000-1500)/2 = 750 down.
        CaptureRequest request = DeviceShadows.CaptureSession.lastRepeatingRequest;
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
        // Half the sensor's size, centred.
        assertEquals(new Rect(1000, 750, 3000, 2250), request.get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void deviceOrientationReachesJsUntilTheViewIsDropped() {
        SensorManager sensors = mPhone.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Gravity along the device's x axis: it is held on its side.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0f, 0f}).build());
        // A magnetometer reading is sent as well, alongside the accelerometer reading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, 0f, -40f}).build());
        // Runs the work posted to the main thread, so the event reaches JS before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // With nothing published, the properties report zero zoom, no zoom support and no torch;
        // only the orientation changes.
        assertEquals(Arrays.asList(PROPERTIES + " {\"maxZoomFactor\":0.0,\"isZoomSupported\":false,\"isTorchSupported\":false,\"orientation\":\"landscapeLeft\"}"),
                js(PROPERTIES));

        mHost.manager.onDropViewInstance(mHost.view);
        // Dropping the view must unregister every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void serverAndClientEventsReachJs() throws Exception {
        connect();
        // clientData arrives as a string holding escaped JSON. The JS event is expected to carry
        // it as a nested object.
        mServer.send("{\"event\":\"Joined\",\"clientId\":\"c2\",\"clientData\":\"{\\\"name\\\":\\\"x\\\"}\"}");
        mServer.send("{\"state\":\"OnCommand\",\"data\":[{\"a\":1},\"s\",true]}");
        mHost.waitForJs("OnCommand", 1);
        // subList(2, 4) skips the Connecting and Connected room events. The client event must come
        // first, then OnCommand with its data array passed through unchanged.
        assertEquals(Arrays.asList("onReceivedNewClientEvent {\"clientId\":\"c2\",\"event\":\"Joined\",\"clientData\":{\"name\":\"x\"}}",
                ROOM + " {\"state\":\"OnCommand\",\"data\":[{\"a\":1},\"s\",true]}"),
                js("onReceivedNewClientEvent", ROOM).subList(2, 4));
    }
}
