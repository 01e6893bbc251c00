/*
 * Broadcasts typed notifications within the app process through LocalBroadcastManager. Each
 * NotificationType's enum name is used as the intent action, so an observer registered for a type
 * receives only posts of that type, and an optional Bundle rides along under PARAMS.
 */
package com.obmero.nativevideo.rtmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NotificationCenter {

    /**
     * postNotification attaches the Bundle under this extra key, and receivers read it back with
     * it; when no Bundle was posted, the extra is absent.
     */
    public static final String PARAMS = "params";

    public static void addObserver(Context context, NotificationType type, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
            new IntentFilter(type.name()));
    }

    public static void removeObserver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void postNotification(Context context, NotificationType type) {
        postNotification(context, type, null);
    }

    public static void postNotification(Context context, NotificationType type, Bundle params) {
        Intent intent = new Intent(type.name());
        if (params != null)
            intent.putExtra(PARAMS, params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public enum NotificationType {
        VIDEO_DEVICE
    }
}
