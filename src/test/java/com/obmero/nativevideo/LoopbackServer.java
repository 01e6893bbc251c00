package com.obmero.nativevideo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the session-room server: a loopback listener that takes one client, prints and
 * keeps each line it sends, and can send it lines.
 */
public class LoopbackServer implements AutoCloseable {
    private final ServerSocket mServer;
    private final List<String> mLines = new ArrayList<>();
    /**
     * One thread, started by the constructor, serves a single client and then ends.
     */
    private final Thread mThread = new Thread(this::serve);
    private volatile Socket mClient;

    public LoopbackServer() throws IOException {
        // Port 0 takes any free port; the backlog is 1 and only the loopback address is bound.
        this(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
    }

    /** Serves on a listener of the test's, a TLS one for instance. */
    public LoopbackServer(ServerSocket server) {
        mServer = server;
        mThread.start();
    }

    public int port() {
        return mServer.getLocalPort();
    }

    public List<String> lines() {
        synchronized (mLines) {
            return new ArrayList<>(mLines);
        }
    }

    public void send(String line) throws IOException {
        // The client connects on its own thread. Waiting also idles the main looper, so the
        // connect can go on.
        Devices.waitFor(() -> mClient != null);
        OutputStream out = mClient.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Closes the client's connection from the server's side. */
    public void hangUp() throws IOException {
        Devices.waitFor(() -> mClient != null);
        mClient.close();
    }

    private void serve() {
        // Takes one client only. The socket is closed when its stream ends or reading fails.
        try (Socket client = mServer.accept()) {
            mClient = client;
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            // readLine returns null once the client closes its side, which ends the loop.
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("server <- " + line);
                synchronized (mLines) {
                    mLines.add(line);
                }
            }
        } catch (IOException e) {
            // Closed by the test.
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the listener first wakes a serve() still blocked in accept, so the join can end.
        mServer.close();
        if (mClient != null) {
            mClient.close();
        }
        // A bounded wait: a thread still running after 5 s is left behind.
        mThread.join(5000);
    }
}
