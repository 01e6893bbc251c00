/*
 * Callbacks carrying session room, media state and per-client updates as string payloads.
 */
package com.obmero.nativevideo.rtmp;

public interface SessionRoomListener {
    void onSessionRoomStateChanged(String data);

    void onSessionRoomMediaStateChanged(String state);

    void onSessionRoomClientStateChanged(String clientId, String data);
}
