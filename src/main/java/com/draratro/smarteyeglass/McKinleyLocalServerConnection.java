/*
 * Runs an Android local server socket under the fixed SOCKET_NAME and turns what one client writes
 * into ARAnimationObject frames. connect closes any earlier session, opens the socket and starts a
 * ServerThread. That thread posts state messages to a Handler created in connect, which updates
 * isConnected and notifies the observers, and it posts each decoded frame to the caller's handler.
 * close shuts the socket, sends onDisconnected when one was open and interrupts the thread. Except
 * for failures reported directly by connect and close, observer calls therefore run on the thread
 * that called connect.
 */
package com.draratro.smarteyeglass;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Handler;
import android.os.Message;

import com.draratro.smarteyeglass.McKinleyLocalRenderAnimationManager.McKinleyARAnimationObserver;
import com.sonyericsson.j2.AhaLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.LinkedList;

public class McKinleyLocalServerConnection {

    public static final String SOCKET_NAME = "com.sonyericsson.j2.connection.LocalServerSocket";

    /**
     * CONNECT_FAILED and DISCONNECT_FAILED also serve as the code passed to onFailure. CONNECTING
     * and CONNECTED are used only as Message.what values sent to the observe handler.
     */
    public static final int MESSAGE_CONNECT_FAILED = 0;

    public static final int MESSAGE_DISCONNECT_FAILED = 1;

    public static final int MESSAGE_CONNECTING = 2;

    public static final int MESSAGE_CONNECTED = 3;

    /**
     * Written by close, by connect's catch and by the observe handler. It becomes true as soon as
     * the server thread starts listening.
     */
    private boolean isConnected;

    private ServerThread serverThread = null;

    private LocalServerSocket mLocalServerSocket = null;

    /**
     * No duplicate check is made: an observer added twice is notified twice, and remove takes out
     * one occurrence.
     */
    private final LinkedList<McKinleyARAnimationObserver> connectionObservers = new LinkedList<McKinleyARAnimationObserver>();

    public McKinleyLocalServerConnection() {
        isConnected = false;
    }

    /**
     * Add an observer so you will be informed when the connection is opened or
     * closed.
     *
     * @param observer the ARAnimationObserver.
     */
    public void addObserver(McKinleyARAnimationObserver observer) {
        connectionObservers.add(observer);
    }

    /**
     * Remove an observer if you are no longer interested in connection events.
     *
     * @param observer The ARAnimationObserver.
     */
    public void removeObserver(McKinleyARAnimationObserver observer) {
        connectionObservers.remove(observer);
    }

    /**
     * Open the local server socket and wait for a client connection
     *
     * @param handler The handler that should be used when the ARAnimation is
     *                received.
     */
    public void connect(Handler handler) {
        // Tears down any previous socket and thread first, so a second connect replaces the old
        // session. If a socket was open, observers get onDisconnected before the new one starts.
        close();

        try {
            // If binding the name fails, this throws IOException and control goes to the catch
            // below.
            mLocalServerSocket = new LocalServerSocket(SOCKET_NAME);
            if (mLocalServerSocket == null) {
                AhaLog.d("Could not create new local server socket");
            }

            // Bound to the Looper of the thread calling connect, so that thread must have a Looper
            // or the Handler constructor throws.
            Handler observeHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == McKinleyLocalServerConnection.MESSAGE_CONNECT_FAILED) {
                        for (McKinleyARAnimationObserver observer : connectionObservers) {
                            observer.onFailure((String) msg.obj,
                                    McKinleyLocalServerConnection.MESSAGE_CONNECT_FAILED);
                            isConnected = false;
                        }

                    } else if (msg.what == McKinleyLocalServerConnection.MESSAGE_CONNECTING) {
                        for (McKinleyARAnimationObserver observer : connectionObservers) {
                            observer.onConnecting();
                            isConnected = true;
                        }

                    } else if (msg.what == McKinleyLocalServerConnection.MESSAGE_CONNECTED) {
                        for (McKinleyARAnimationObserver observer : connectionObservers) {
                            observer.onConnected();
                            isConnected = true;
                        }

                    }
                }
            };

            // The thread keeps its own reference to the socket, so close clearing the field does
            // not reach the thread's copy.
            serverThread = new ServerThread(handler, observeHandler, mLocalServerSocket);
            serverThread.start();
        } catch (IOException e) {
            // A failure to open is reported synchronously on the caller's thread, with
            // MESSAGE_CONNECT_FAILED as the code.
            for (McKinleyARAnimationObserver observer : connectionObservers) {
                observer.onFailure(e.getMessage(),
                        McKinleyLocalServerConnection.MESSAGE_CONNECT_FAILED);
            }

            isConnected = false;
        }
    }

    /**
     * Used to close the socket and stop the server thread
     */
    synchronized public void close() {
        // Captured before the field is cleared, so onDisconnected fires only when a socket was
        // actually open. Closing an idle connection notifies no one.
        boolean wasOpen = mLocalServerSocket != null;
        try {
            if (mLocalServerSocket != null) {
                AhaLog.d("Closing outgoing socket...");
                mLocalServerSocket.close();
            }

        } catch (IOException e) {
            // A failed close is reported as MESSAGE_DISCONNECT_FAILED, and the finally block still
            // clears the state and sends onDisconnected.
            AhaLog.d(e, "Failed closing socket.");
            for (McKinleyARAnimationObserver observer : connectionObservers) {
                observer.onFailure(e.getMessage(),
                        McKinleyLocalServerConnection.MESSAGE_DISCONNECT_FAILED);
            }

        } finally {
            mLocalServerSocket = null;
            isConnected = false;

            if (wasOpen) {
                for (McKinleyARAnimationObserver observer : connectionObservers) {
                    observer.onDisconnected();
                }
            }

            AhaLog.d("mLocalServerSocket disconnected");
        }

        // Interrupted only after the server socket has been closed.
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }

    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Runs one session. It announces CONNECTING, waits for a single client, announces CONNECTED,
     * then decodes frames until it is interrupted or an IOException ends it.
     */
    private class ServerThread extends Thread {
        private final Handler mHandler;

        private final Handler mObserveHandler;

        private final LocalServerSocket mLocalServerSocket;

        /**
         * Marked volatile because the server thread writes it and interrupt reads it from another
         * thread.
         */
        private volatile LocalSocket mClientSocket;

        public ServerThread(Handler handler, Handler observeHandler,
                LocalServerSocket localServerSocket) {
            this.mHandler = handler;
            this.mObserveHandler = observeHandler;
            this.mLocalServerSocket = localServerSocket;
        }

        /**
         * Also closes the accepted client socket, because setting the interrupt flag alone does
         * not stop a blocking stream read.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            LocalSocket client = mClientSocket;
            if (client != null) {
                try {
                    client.close();
                } catch (IOException e) {
                    AhaLog.d(e, "Failed closing client socket.");
                }
            }
        }

        @Override
        public void run() {
            try {
                AhaLog.d("mLocalServerSocket connected");

                // Sent before accept, so observers see onConnecting and isConnected becomes true
                // while the server is still waiting for a client.
                Message msg = new Message();
                msg.what = McKinleyLocalServerConnection.MESSAGE_CONNECTING;
                mObserveHandler.sendMessage(msg);

                mClientSocket = mLocalServerSocket.accept();
                // If close ran while accept was blocked, the interrupt flag is already set, and
                // the new client is closed without reading.
                if (isInterrupted()) {
                    mClientSocket.close();
                    return;
                }
                DataInputStream inStream = new DataInputStream(mClientSocket.getInputStream());

                AhaLog.d("mLocalServerSocket connected");
                msg = new Message();
                msg.what = McKinleyLocalServerConnection.MESSAGE_CONNECTED;
                mObserveHandler.sendMessage(msg);

                // Frames are read back to back. A null frame from a truncated image is skipped,
                // and the loop reads the next header.
                while (!isInterrupted()) {
                    ARAnimationObject data = decodeARAnimationData(inStream);

                    if (data != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(0, data));
                    }

                }
            } catch (IOException e) {
                // Any read error, including EOFException when the client stops partway through a
                // header, ends the session and is reported as MESSAGE_CONNECT_FAILED through the
                // observe handler.
                AhaLog.d("LocalServerSocket read data error");
                Message msg = new Message();
                msg.what = McKinleyLocalServerConnection.MESSAGE_CONNECT_FAILED;
                msg.obj = e.getMessage();
                mObserveHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Reads one frame: three big-endian ints giving object id, transaction number and data size. A
     * positive size is followed by that many image bytes; any other size is followed by one more
     * int holding a status.
     */
    private ARAnimationObject decodeARAnimationData(DataInputStream inStream) throws IOException {

        int objectId = inStream.readInt();
        int transaction = inStream.readInt();
        int dataSize = inStream.readInt();

        if (dataSize > 0) {
            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
            // Reads in chunks of at most 8192 bytes and never past dataSize. For a dataSize of
            // 20000 the reads ask for 8192, 8192 and then 3616 bytes, and a short read simply
            // loops again.
            byte[] buffer = new byte[Math.min(dataSize, 8192)];
            int totalBytes = 0;
            do {
                int bytesRead = inStream.read(buffer, 0,
                        Math.min(buffer.length, dataSize - totalBytes));

                // If the stream ends partway through an image, the loop stops and the size check
                // below discards the partial data.
                if (bytesRead == -1) {
                    break;
                }

                imageStream.write(buffer, 0, bytesRead);
                totalBytes += bytesRead;

            } while (totalBytes < dataSize);

            // The stream ended before the whole image was read
            if (totalBytes != dataSize) {
                return null;
            }

            return new ARAnimationObject(objectId, transaction, dataSize, imageStream.toByteArray());

        } else {

            // A zero or negative size carries no payload, so the status int is stored in place of
            // image bytes.
            int status = inStream.readInt();
            return new ARAnimationObject(objectId, transaction, dataSize, status);
        }
    }
}
