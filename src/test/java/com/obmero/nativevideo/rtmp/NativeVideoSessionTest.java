package com.obmero.nativevideo.rtmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obmero.nativevideo.Calls;
import com.obmero.nativevideo.Devices;
import com.obmero.nativevideo.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The session room as the media engine runs it, over a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeVideoSessionTest {
    /**
     * Holds the keystores the TLS tests generate; the rule deletes them after each test.
     */
    @Rule public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * All three listener callbacks feed this one list, so their order relative to each other is
     * kept.
     */
    private final Calls mReports = new Calls();

    private final SessionRoomListener mListener = new SessionRoomListener() {
        @Override public void onSessionRoomStateChanged(String data) { add(data); }
        @Override public void onSessionRoomMediaStateChanged(String state) { add(state); }
        // A client report is stored as its client id, a space, then the raw data.
        @Override public void onSessionRoomClientStateChanged(String clientId, String data) { add(clientId + " " + data); }
    };

    private void add(String report) {
        mReports.add(report);
    }

    private List<String> reports() {
        return mReports.list();
    }

    @Before
    public void setUp() {
        NativeVideo.INSTANCE.initialise(RuntimeEnvironment.getApplication());
        // The listener is set on the shared singleton before any connect, so the first Connecting
        // report is not missed.
        NativeVideo.INSTANCE.setHandler(mListener);
    }

    @After
    public void tearDown() {
        NativeVideo.INSTANCE.disconnect();
    }

    /**
     * State reports arrive as exactly these JSON strings and are compared by equality.
     */
    private static final String CONNECTING = "{\"state\":\"Connecting\"}";
    private static final String CONNECTED = "{\"state\":\"Connected\"}";
    private static final String DISCONNECTED = "{\"state\":\"Disconnected\"}";

    @Test
    public void sessionConnectsCallsTheServerHandsOnEventsAndDisconnects() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The third argument, false, asks for a plain connection; the secure test passes true.
            NativeVideo.INSTANCE.connect("127.0.0.1", server.port(), false, "app", "args", "{}");
            Devices.waitFor(() -> reports().contains(CONNECTED));
            assertNotNull(NativeVideo.INSTANCE.getClientId());
            // Once connected, a ping time of zero or more is available.
            assertTrue(NativeVideo.INSTANCE.getPingMs() >= 0);

            NativeVideo.INSTANCE.callServerMethod("setName", "{\"name\":\"a\"}");
            Devices.waitFor(() -> !server.lines().isEmpty());
            // The server sees one line per call: the fixed callServerMethod prefix, the method
            // name and its JSON argument.
            assertEquals(Arrays.asList("callServerMethod setName {\"name\":\"a\"}"), server.lines());

            String event = "{\"event\":\"Joined\",\"clientId\":\"c2\",\"clientData\":\"{}\"}";
            String command = "{\"state\":\"OnCommand\",\"data\":[1]}";
            // The Joined event must come back as a client report under the id in its clientId
            // field, and the OnCommand state as a room report, in the order sent.
            server.send(event);
            server.send(command);
            Devices.waitFor(() -> reports().contains(command));

            NativeVideo.INSTANCE.disconnect();
            // This is compared right after disconnect returns, so the Disconnected report must
            // already be in the list.
            assertEquals(Arrays.asList(CONNECTING, CONNECTED, "c2 " + event, command, DISCONNECTED), reports());
        }
    }

    @Test
    public void refusedPortEndsDisconnected() throws Exception {
        int port;
        // Binding a socket and closing it again leaves a loopback port with nothing listening, so
        // the connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        NativeVideo.INSTANCE.connect("127.0.0.1", port, false, "app", "args", "{}");
        Devices.waitFor(() -> reports().contains(DISCONNECTED));
        // No Connected report comes between the two states, and no client id is kept.
        assertEquals(Arrays.asList(CONNECTING, DISCONNECTED), reports());
        assertEquals(null, NativeVideo.INSTANCE.getClientId());
    }

    @Test
    public void remoteCloseEndsTheSession() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            NativeVideo.INSTANCE.connect("127.0.0.1", server.port(), false, "app", "args", "{}");
            Devices.waitFor(() -> reports().contains(CONNECTED));
            // The server closes the connection from its side, and the session must notice and
            // report Disconnected.
            server.hangUp();
            Devices.waitFor(() -> reports().contains(DISCONNECTED));
            assertEquals(null, NativeVideo.INSTANCE.getClientId());
        }
    }

    @Test
    public void aSecureSocketConnectsOnceAndClosesWhenTheServerHangsUp() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // SecureSocket is used on its own and without TLS here to check its connection
            // lifecycle.
            SecureSocket socket = new SecureSocket();
            socket.connect("127.0.0.1", server.port(), false);
            // A second connect on a socket that is already connected must throw
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> socket.connect("127.0.0.1", server.port(), false));
            server.hangUp();
            // The private connection is read by reflection, so the test can wait until the socket
            // has closed itself after the hang-up.
            Socket connection = (Socket) Devices.field(socket, "mSocket");
            Devices.waitFor(connection::isClosed);
            socket.disconnect();
        }
    }

    @Test
    public void aSecureSessionTakesOnlyACertificateForItsHost() throws Exception {
        // tlsServer replaces the JVM-wide default context, so the original is saved and restored
        // in finally.
        SSLContext system = SSLContext.getDefault();
        // The certificate's SAN is the IP address the client dials, so the handshake is expected
        // to succeed.
        try (LoopbackServer server = tlsServer("ip:127.0.0.1")) {
            NativeVideo.INSTANCE.connect("127.0.0.1", server.port(), true, "app", "args", "{}");
            Devices.waitFor(() -> reports().contains(CONNECTED));
            NativeVideo.INSTANCE.callServerMethod("setName", "{}");
            Devices.waitFor(() -> !server.lines().isEmpty());
            NativeVideo.INSTANCE.disconnect();
        }
        mReports.clear();
        // The impostor's own context is made the default, so its certificate is trusted; only the
        // host name mismatch can make the client refuse it, and no line reaches the server.
        try (LoopbackServer impostor = tlsServer("dns:other.example")) {
            NativeVideo.INSTANCE.connect("127.0.0.1", impostor.port(), true, "app", "args", "{}");
            Devices.waitFor(() -> reports().contains(DISCONNECTED));
            assertTrue(impostor.lines().isEmpty());
        } finally {
            SSLContext.setDefault(system);
        }
    }

    // A TLS listener whose own certificate names the given host, and which the socket's default
    // SSL context trusts.
    private LoopbackServer tlsServer(String host) throws Exception {
        // The file name is the host with ':' replaced, for example ip-127.0.0.1.p12, so each host
        // gets its own store.
        File store = new File(mFolder.getRoot(), host.replace(':', '-') + ".p12");
        // Generates an EC key pair with a self-signed certificate naming the host in its SAN and
        // valid for one day, stored as PKCS12.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-alias", "server", "-dname", "CN=server", "-ext", "SAN=" + host, "-validity", "1",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
        // keytool must exit with 0; otherwise the store would be missing when it is loaded below.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust anchors, so the self-signed certificate trusts
        // itself.
        trustManagers.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // setDefault changes the context for the whole JVM, which is why the secure test restores
        // the saved one.
        SSLContext.setDefault(context);
        // The server socket comes from the same context and listens on a free loopback port with a
        // backlog of 1.
        return new LoopbackServer(context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress()));
    }
}
