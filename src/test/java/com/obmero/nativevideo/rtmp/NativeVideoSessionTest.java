package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obmero.nativevideo.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The session room as the media engine runs it, over a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoSessionTest {
    private final List<String> mReports = new ArrayList<>();
    private ServerSocket mServer;

    private final SessionRoomListener mListener = new SessionRoomListener() {
        @Override public void onSessionRoomStateChanged(String data) { add(data); }
        @Override public void onSessionRoomMediaStateChanged(String state) { add(state); }
        @Override public void onSessionRoomClientStateChanged(String clientId, String data) { add(clientId + " " + data); }
    };

    private void add(String report) {
        synchronized (mReports) {
            mReports.add(report);
        }
    }

    private List<String> reports() {
        synchronized (mReports) {
            return new ArrayList<>(mReports);
        }
    }

    @Before
    public void setUp() throws Exception {
        NativeVideo.INSTANCE.initialise(RuntimeEnvironment.getApplication());
        NativeVideo.INSTANCE.setHandler(mListener);
        mServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws Exception {
        NativeVideo.INSTANCE.disconnect();
        mServer.close();
    }

    private static final String CONNECTING = "{\"state\":\"Connecting\"}";
    private static final String CONNECTED = "{\"state\":\"Connected\"}";
    private static final String DISCONNECTED = "{\"state\":\"Disconnected\"}";

    @Test
    public void sessionConnectsCallsTheServerHandsOnEventsAndDisconnects() throws Exception {
        NativeVideo.INSTANCE.connect("127.0.0.1", mServer.getLocalPort(), false, "app", "args", "{}");
        try (Socket server = mServer.accept()) {
            Devices.waitFor(() -> reports().contains(CONNECTED));
            assertNotNull(NativeVideo.INSTANCE.getClientId());
            assertTrue(NativeVideo.INSTANCE.getPingMs() >= 0);

            NativeVideo.INSTANCE.callServerMethod("setName", "{\"name\":\"a\"}");
            BufferedReader fromClient = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("callServerMethod setName {\"name\":\"a\"}", fromClient.readLine());

            String event = "{\"event\":\"Joined\",\"clientId\":\"c2\",\"clientData\":\"{}\"}";
            String command = "{\"state\":\"OnCommand\",\"data\":[1]}";
            OutputStream toClient = server.getOutputStream();
            toClient.write((event + "\n" + command + "\n").getBytes(StandardCharsets.UTF_8));
            toClient.flush();
            Devices.waitFor(() -> reports().contains(command));

            NativeVideo.INSTANCE.disconnect();
            assertEquals(Arrays.asList(CONNECTING, CONNECTED, "c2 " + event, command, DISCONNECTED), reports());
        }
    }

    @Test
    public void refusedPortEndsDisconnected() throws Exception {
        int port = mServer.getLocalPort();
        mServer.close();
        NativeVideo.INSTANCE.connect("127.0.0.1", port, false, "app", "args", "{}");
        Devices.waitFor(() -> reports().contains(DISCONNECTED));
        assertEquals(Arrays.asList(CONNECTING, DISCONNECTED), reports());
        assertEquals(null, NativeVideo.INSTANCE.getClientId());
    }
}
