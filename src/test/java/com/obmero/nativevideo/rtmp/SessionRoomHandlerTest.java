/*
 * Feeds SessionRoomHandler raw report strings the way the engine would, then checks which typed
 * events reach its three hooks, in what form and in what order, once the main looper runs. A
 * second test posts NotificationCenter broadcasts to an observer before and after removing it.
 */
package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * How the engine's reports are parsed and delivered, and how device notifications reach observers.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionRoomHandlerTest {
    private final Application mPhone = RuntimeEnvironment.getApplication();
    private final List<String> mDelivered = new ArrayList<>();

    /**
     * Each hook turns its event into text so that one list can record every kind in arrival order.
     */
    private final SessionRoomHandler mHandler = new SessionRoomHandler() {
        @Override protected void onSessionRoomEvent(SessionRoomState state, JSONArray customData) { deliver(state + " " + customData); }
        @Override protected void onMediaStateEvent(MediaState state) { deliver(state.toString()); }
        @Override protected void onClientStateEvent(String clientId, ClientEvent state, JSONObject clientData) {
            deliver(clientId + " " + state + " " + clientData);
        }
    };

    private void deliver(String event) {
        // Fails the test if a hook ever runs off the main looper.
        assertTrue("delivered on the main thread", Looper.myLooper() == Looper.getMainLooper());
        mDelivered.add(event);
    }

    @Test
    public void reportsAreParsedAndDeliveredOnTheMainThread() {
        // Setup gets the application before any report is handed in.
        mHandler.setup(mPhone);
        mHandler.onSessionRoomStateChanged("{\"state\":\"Connected\"}");
        mHandler.onSessionRoomStateChanged("{\"state\":\"OnCommand\",\"data\":[1,\"a\"]}");
        mHandler.onSessionRoomStateChanged("{\"state\":\"OnCommand\",\"data\":null}");
        mHandler.onSessionRoomStateChanged("{\"state\":\"Sleeping\"}");
        // Truncated JSON: the expected list below shows that nothing is delivered for it.
        mHandler.onSessionRoomStateChanged("{\"state\":");
        mHandler.onSessionRoomMediaStateChanged("Published");
        // A media state name that is not recognised is delivered as ERROR.
        mHandler.onSessionRoomMediaStateChanged("Paused");
        // clientData is itself a JSON string inside the report, and it arrives parsed into an
        // object: {"n":1}.
        mHandler.onSessionRoomClientStateChanged("c2", "{\"event\":\"Left\",\"clientId\":\"c2\",\"clientData\":\"{\\\"n\\\":1}\"}");
        mHandler.onSessionRoomClientStateChanged("c3", "{\"event\":\"Waved\",\"clientId\":\"c3\",\"clientData\":\"{}\"}");
        // clientData that is not JSON: nothing is delivered for this report.
        mHandler.onSessionRoomClientStateChanged("c4", "{\"event\":\"Joined\",\"clientId\":\"c4\",\"clientData\":\"not json\"}");
        // The reports are only queued for the main looper until it runs.
        assertTrue("nothing before the main thread runs", mDelivered.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // Ten reports go in and eight come out: the truncated state and the unparseable client
        // data are dropped, and an unknown state or client event name becomes UNKNOWN.
        assertEquals(Arrays.asList("CONNECTED null", "ON_COMMAND [1,\"a\"]", "ON_COMMAND null", "UNKNOWN null",
                "PUBLISHED", "ERROR", "c2 LEFT {\"n\":1}", "c3 UNKNOWN {}"), mDelivered);
    }

    @Test
    public void observersGetTheParamsUntilRemoved() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver observer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A post with no params leaves this extra null, which the observer records as
                // "none".
                Bundle params = intent.getBundleExtra(NotificationCenter.PARAMS);
                received.add(params == null ? "none" : params.getString("event"));
            }
        };
        NotificationCenter.addObserver(mPhone, NotificationCenter.NotificationType.VIDEO_DEVICE, observer);
        Bundle params = new Bundle();
        params.putString("event", "started");
        NotificationCenter.postNotification(mPhone, NotificationCenter.NotificationType.VIDEO_DEVICE, params);
        NotificationCenter.postNotification(mPhone, NotificationCenter.NotificationType.VIDEO_DEVICE);
        // The broadcasts reach the observer only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationCenter.removeObserver(mPhone, observer);
        // Posted after the observer is removed, so it must not be received.
        NotificationCenter.postNotification(mPhone, NotificationCenter.NotificationType.VIDEO_DEVICE, params);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "none"), received);
    }
}
