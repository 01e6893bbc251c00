/*
 * Wraps a plain or TLS TCP socket for native code. connect() creates the socket and starts a read
 * thread that does the blocking connect, starts a write thread and reports through the native On*
 * callbacks. write() queues outgoing arrays for the write thread, and received bytes go to native
 * code in chunks of up to 2048. mIsConnected keeps both loops alive, and mIsEnding lets only the
 * first of disconnect() and the read thread's own teardown deliver the closing callback.
 */
package com.obmero.nativevideo.rtmp;

import android.os.AsyncTask;
import android.util.Log;

import com.obmero.nativevideo.log.LogUtils;
import com.spotify.jni.NativeObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SecureSocket extends NativeObject {

    /**
     * Holding mSocketLock here makes the read thread, which takes the same lock before connecting,
     * wait until mSocket and mReadThread are both assigned. Calling again while a socket exists
     * throws, and creation failures go straight to OnSecureSocketError.
     */
    public void connect(String host, int port, boolean useSsl) {
        synchronized (mSocketLock) {
            if (mSocket != null)
                throw new IllegalStateException("Socket has already been used");

            try {
                if (useSsl) {
                    mSocket = SSLSocketFactory.getDefault().createSocket();
                    // The server's certificate must name the host connected to.
                    SSLParameters sslParameters = ((SSLSocket) mSocket).getSSLParameters();
                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                    ((SSLSocket) mSocket).setSSLParameters(sslParameters);
                } else {
                    mSocket = SocketFactory.getDefault().createSocket();
                }
                try {
                    // Nagle on means TCP_NODELAY off. mUseNagle is read only here, so
                    // setNagleAlgorithm() must precede connect().
                    mSocket.setTcpNoDelay(!mUseNagle);
                } catch (SocketException e) {
                    e.printStackTrace();
                    Log.e(LogUtils.TAG, "Failed to set nagle algorithm");
                }

                mReadThread = new ReadThread(host, port);
            } catch (Exception e) {
                Log.e(LogUtils.TAG, "Failed to create socket: " + e.getMessage());
                OnSecureSocketError(e.getMessage());
            }
        }
    }

    /**
     * Arrays are queued by reference, not sent here. Anything written before the connection is up
     * or after it ends is dropped without notice.
     */
    public void write(byte[] data) {
        if (mIsConnected.get())
            mWriteQueue.add(data);
    }

    @Override
    public native void destroy();

    /**
     * The compareAndSet lets one caller run teardown and keeps the read thread from also reporting
     * a disconnect.
     */
    public void disconnect() {
        if (mIsEnding.compareAndSet(false, true)) {
            Log.i(LogUtils.TAG, "Disconnecting socket...");
            if (mSocket != null) {
                DisconnectTask task = new DisconnectTask();
                try {
                    // Clearing the flag first ends both loops and satisfies waitToExit(), which
                    // throws while connected. Closing the socket then unblocks the read thread's
                    // pending read so the join can finish.
                    mIsConnected.set(false);
                    task.execute(mSocket).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mReadThread.waitToExit();
                OnSecureSocketDisconnected();
            }
            mSocket = null;
            mIsEnding.set(false);
        }
    }

    public void setNagleAlgorithm(boolean useNagle) {
        mUseNagle = useNagle;
    }

    private native void OnSecureSocketConnected();

    private native void OnSecureSocketDisconnected();

    private native void OnSecureSocketError(String msg);

    private native void OnSecureSocketRecvData(byte[] data, int length);

    /**
     * Every OnSecureSocketRecvData call gets the same array of this size along with the count of
     * valid bytes; the next read overwrites it.
     */
    private static final int SOCKET_BUFFER_BYTES = 2048;

    private boolean mUseNagle = true;

    private Socket mSocket = null;
    private ReadThread mReadThread = null;
    private final Object mSocketLock = new Object();
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private LinkedBlockingDeque<byte[]> mWriteQueue = new LinkedBlockingDeque<>();
    private AtomicBoolean mIsConnected = new AtomicBoolean(false);
    private AtomicBoolean mIsEnding = new AtomicBoolean(false);

    private class ReadThread implements Runnable {

        private final String mHost;
        private final int mPort;
        private Thread mThread = new Thread(this);
        private WriteThread mWriteThread = null;

        ReadThread(String host, int port) {
            mHost = host;
            mPort = port;
            mThread.start();
        }

        @Override
        public void run() {
            try {
                synchronized (mSocketLock) {
                    // Connecting under mSocketLock also makes a concurrent connect() call wait
                    // until this attempt ends.
                    mSocket.connect(new InetSocketAddress(mHost, mPort));
                    mInputStream = mSocket.getInputStream();
                    mOutputStream = mSocket.getOutputStream();
                    mIsConnected.set(true);
                }
            } catch (SecurityException | IOException e) {
                e.printStackTrace();
                // Reports an error unless disconnect() already claimed shutdown. Claiming it here
                // also suppresses the disconnected callback below.
                if (mIsEnding.compareAndSet(false, true)) {
                    OnSecureSocketError(e.getMessage());
                }
            }

            if (mIsConnected.get()) {
                mWriteThread = new WriteThread();
                if (!mIsEnding.get())
                    OnSecureSocketConnected();

                final byte[] buffer = new byte[SOCKET_BUFFER_BYTES];
                try {
                    while (mIsConnected.get()) {
                        // Blocks until data arrives, the stream ends, or an exception is thrown
                        // once the socket is closed; a return of 0 just reads again.
                        final int bytesRead = mInputStream.read(buffer);
                        if (bytesRead > 0) {
                            if (!mIsEnding.get())
                                OnSecureSocketRecvData(buffer, bytesRead);
                        } else if (bytesRead == -1) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mIsConnected.set(false);
            // Wins only when the loop ended on its own, by end of stream or an I/O error. After
            // disconnect() the flag is already set, and disconnect() reports instead.
            if (mIsEnding.compareAndSet(false, true)) {
                OnSecureSocketDisconnected();
            }

            Log.i(LogUtils.TAG, "Ending socket read thread");
            // Clean up. The socket is closed here too, as disconnect() does nothing once this
            // thread has ended the connection itself.
            if (mWriteThread != null)
                mWriteThread.waitToExit();
            mWriteThread = null;
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
            mOutputStream = null;
        }

        void waitToExit() {
            if (mIsConnected.get())
                throw new IllegalStateException("Socket is still connected");

            try {
                mThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class WriteThread implements Runnable {

        private Thread mThread = new Thread(this);

        WriteThread() {
            mThread.start();
        }

        @Override
        public void run() {
            while (mIsConnected.get()) {
                try {
                    // The 250 ms poll bounds how long this loop takes to notice mIsConnected
                    // turning false. A failed write clears the flag, which also ends the read loop
                    // once its current read returns.
                    byte[] datagram = mWriteQueue.poll(250, TimeUnit.MILLISECONDS);
                    if (datagram != null)
                        mOutputStream.write(datagram);
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsConnected.set(false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Log.i(LogUtils.TAG, "Socket write thread is exiting...");
        }

        void waitToExit() {
            if (mIsConnected.get())
                throw new IllegalStateException("Socket is still connected");

            // Unsent writes are discarded, not flushed.
            mWriteQueue.clear();
            try {
                mThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the socket on a background thread.
     */
    static class DisconnectTask extends AsyncTask<Socket, Void, Void> {

        @Override
        protected Void doInBackground(Socket... params) {
            try {
                params[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

}
