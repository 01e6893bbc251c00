package com.galvelor.components;

import android.view.View;

import com.obmero.nativevideo.Devices;
import com.obmero.nativevideo.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: it plays React Native and the phone, under Robolectric, for one VideoCameraView,
 * with a loopback listener as the session-room server. Every event the view sends to JS is printed
 * as a "JS <-" line, and every line the server gets as a "server <-" line.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCameraExample {

    @Test
    public void run() throws Exception {
        Devices.register(RuntimeEnvironment.getApplication());
        try (LoopbackServer server = new LoopbackServer()) {
            ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());

            // Connect, then publish the back camera once its surface is there.
            host.connectAndPublish(server.port());
            View camera = host.view.getChildAt(0);
            System.out.println("layout: camera view " + camera.getWidth() + "x" + camera.getHeight()
                    + " at " + camera.getLeft() + "," + camera.getTop() + " in " + host.view.getWidth() + "x" + host.view.getHeight());

            host.manager.setUseTorch(host.view, true);
            host.manager.setZoomFactor(host.view, 2f);

            host.command("switchCamera", null);
            host.handOverSurface();
            host.waitForJs("\"started\"", 2);

            host.command("subscribe", ReactHost.options("clientId", "client-2"));
            host.command("unsubscribe", ReactHost.options("clientId", "client-2"));

            host.command("unpublish", ReactHost.options(null, null));
            host.waitForJs("\"Unpublished\"", 1);
            host.command("disconnect", ReactHost.options(null, null));
            host.waitForJs("\"Disconnected\"", 1);

            host.manager.onDropViewInstance(host.view);
        }
    }
}
