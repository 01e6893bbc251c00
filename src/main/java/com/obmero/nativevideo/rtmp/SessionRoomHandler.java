/*
 * Turns the string callbacks of SessionRoomListener into typed events. Each callback parses its
 * payload, maps string values onto the enums below and posts the result to the main looper, where
 * a subclass receives it through one of the three abstract methods. setup() must run before any
 * callback arrives, because every post goes through the Handler it creates. Malformed JSON is
 * logged and dropped, so no event is posted for it.
 */
package com.obmero.nativevideo.rtmp;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SessionRoomHandler implements SessionRoomListener {


    /**
     * Each constant's mNativeValue is the exact, case-sensitive string expected in incoming
     * payloads.
     */
    public enum SessionRoomState {
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        ON_COMMAND("OnCommand"),
        DISCONNECTED("Disconnected"),
        UNKNOWN("Unknown");

        final String mNativeValue;
        public String getNativeValue() {
            return mNativeValue;
        }

        SessionRoomState(String nativeValue) {
            mNativeValue = nativeValue;
        }
    }

    public enum MediaState {
        UNPUBLISHED("Unpublished"),
        PUBLISHING("Publishing"),
        PUBLISHED("Published"),
        ERROR("Error");

        final String mNativeValue;
        public String getNativeValue() {
            return mNativeValue;
        }

        MediaState(String nativeValue) {
            mNativeValue = nativeValue;
        }
    };

    public enum ClientEvent {
        UNKNOWN("Unknown"),
        JOINED("Joined"),
        UPDATED("Updated"),
        PUBLISHED_MEDIA("PublishedMedia"),
        UNPUBLISHED_MEDIA("UnpublishedMedia"),
        SENDING_AUDIO("SendingAudio"),
        SENDING_VIDEO("SendingVideo"),
        LEFT("Left");

        final String mNativeValue;
        public String getNativeValue() {
            return mNativeValue;
        }

        ClientEvent(String nativeValue) {
            mNativeValue = nativeValue;
        }
    }

    /**
     * Matches the native string linearly. Anything unmatched, such as "connected" in lower case,
     * becomes UNKNOWN, so this never returns null.
     */
    private static SessionRoomState ConnectionStateFromNativeValue(String nativeValue) {
        final SessionRoomState[] states = SessionRoomState.values();
        for (SessionRoomState state : states)
            if (state.getNativeValue().equals(nativeValue))
                return state;
        return SessionRoomState.UNKNOWN;
    }

    private static MediaState MediaStateFromNativeValue(String nativeValue) {
        final MediaState[] states = MediaState.values();
        for (MediaState state : states)
            if (state.getNativeValue().equals(nativeValue))
                return state;
        // Unrecognized media states fall back to ERROR rather than to an unknown value.
        return MediaState.ERROR;
    }

    private static ClientEvent ClientEventFromNativeValue(String nativeValue) {
        final ClientEvent[] events = ClientEvent.values();
        for (ClientEvent event : events)
            if (event.getNativeValue().equals(nativeValue))
                return event;
        return ClientEvent.UNKNOWN;
    }

    void setup(Context context) {
        mMainHandler = new Handler(context.getMainLooper());
    }

    private Handler mMainHandler;

    /**
     * Expects an object with a string "state" and an optional "data" array. A missing or JSON-null
     * "data" reaches the subclass as null, while a missing "state" or a non-array "data" throws
     * and drops the event.
     */
    @Override
    public void onSessionRoomStateChanged(String data) {
        try {
            final JSONObject json = new JSONObject(data);
            final SessionRoomState connectionState = ConnectionStateFromNativeValue(json.getString("state"));
            if (connectionState == null) {
                Log.w(LogUtils.TAG, "Received invalid connection state: " + data);
                return;
            }
            final JSONArray connectionData;
            if (json.has("data") && !json.isNull("data"))
                connectionData = json.getJSONArray("data");
            else
                connectionData = null;

            // The parsed values are captured as finals, so the subclass handles them on the main
            // thread rather than on the calling thread.
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSessionRoomEvent(connectionState, connectionData);
                }
            });
        } catch (JSONException e) {
            Log.w(LogUtils.TAG, "Failed to parse connection state " + data);
        }
    }

    @Override
    public void onSessionRoomMediaStateChanged(String state) {
        final MediaState mediaState = MediaStateFromNativeValue(state);
        if (mediaState == null) {
            Log.w(LogUtils.TAG, "Received invalid media state: " + state);
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                onMediaStateEvent(mediaState);
            }
        });
    }

    /**
     * The payload needs "event", "clientId" and "clientData", where "clientData" is itself JSON
     * text that is parsed a second time. For example,
     * {"event":"Joined","clientId":"a","clientData":"{}"} yields JOINED for client a with an empty
     * object. The id passed on is the one read from the payload.
     */
    @Override
    public void onSessionRoomClientStateChanged(String clientId, String data) {
        try {
            final JSONObject json = new JSONObject(data);
            final ClientEvent clientEvent = ClientEventFromNativeValue(json.getString("event"));
            final String jsonClientId = json.getString("clientId");
            final String clientData = json.getString("clientData");
            final JSONObject jCustomClientData = new JSONObject(clientData);

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onClientStateEvent(jsonClientId, clientEvent, jCustomClientData);
                }
            });
        } catch (JSONException e) {
            Log.w(LogUtils.TAG, "Failed to parse client state " + data);
        }
    }

    /**
     * All three hooks are invoked on the main thread through mMainHandler.
     */
    protected abstract void onSessionRoomEvent(SessionRoomState state, JSONArray customData);

    protected abstract void onMediaStateEvent(MediaState state);

    protected abstract void onClientStateEvent(String clientId, ClientEvent state, JSONObject clientData);
}
