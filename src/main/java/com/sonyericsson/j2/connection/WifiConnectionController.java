/*
 * Accepts incoming Wi-Fi connections through a WifiAcceptor and keeps at most one active
 * Connection, which it services with two threads. One is a write thread whose Looper-backed
 * handler writes queued Commands to the connection's output stream. The other is a read thread
 * that passes received bytes to the Protocol. Connection state lives in mConnection, which is
 * guarded by the controller's monitor when it is swapped or cleared. Registered
 * AhaConnectionObservers hear of connects and disconnects. startAcceptingConnections must run
 * before any connection arrives, and sendCommand drops commands until the write thread has created
 * its handler.
 */
package com.sonyericsson.j2.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

public class WifiConnectionController implements ConnectionController {

    private final ControllerConnectionObserver mConnectionObserver = new ControllerConnectionObserver();
    private final ControllerAcceptorObserver mAcceptorObserver = new ControllerAcceptorObserver();

    private final Protocol mProtocol;
    private Connection mConnection;
    private ReadThread mReadThread;
    private WriteThread mWriteThread;
    private Handler mWriteHandler;
    private final Handler mConnectionHandler;

    /** Observer registered by client. */
    private final LinkedList<AhaConnectionObserver> mAhaConnectionObservers = new LinkedList<AhaConnectionObserver>();

    private WifiAcceptor mAcceptor;

    public WifiConnectionController(Protocol protocol) {
        this.mProtocol = protocol;
        // A Handler with no Looper argument binds to the constructing thread's Looper, so the
        // controller must be built on a thread that has one; the read threads post connection
        // closes to it.
        this.mConnectionHandler = new Handler();
    }

    /**
     * The observer is registered before the connection is stored, so a disconnect on the new
     * connection reaches ControllerConnectionObserver; the new threads then read and write this
     * connection.
     */
    public synchronized void handleNewConnection(Connection c) {
        c.addObserver(mConnectionObserver);
        this.mConnection = c;
        this.startReadingAndWriting();
    }

    @Override
    public void closeConnection() {
        if (this.mConnection != null) {
            this.mConnection.close();
            this.mConnection = null;
        }
    }

    @Override
    public void connect(String address) {
        // Outgoing connections are not supported; with Java assertions disabled, as is usual on
        // Android, the call returns without effect.
        assert false;
    }

    @Override
    public void reconnect() {
        assert false;
    }

    @Override
    public boolean isConnected() {
        // True as soon as a connection is stored, which can be before the write thread has a
        // handler, so sendCommand may still skip.
        return mConnection != null;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public void sendCommand(Command cmd) {
        // Make sure we have a write handler
        if (this.mWriteHandler == null) {
            // The command is logged and discarded, not queued for later.
            AhaLog.d("[Wifi] Skipped sending, not connected.");
        } else {
            try {
                // Send command to write handler
                this.mWriteHandler.obtainMessage(0, cmd).sendToTarget();
            } catch (Exception e) {
                AhaLog.d(e, "[Wifi] Failed sending command.");
            }
        }
    }

    @Override
    public void sendCommandEyeglass(Command cmd) {
        // do nothing on wifi connection controller
    }

    @Override
    public void sendCommandMonitor(Command cmd) {
        // do nothing on wifi connection controller
    }

    @Override
    public void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        // Duplicates are not checked, so an observer added twice is notified twice; remove drops
        // only the first occurrence.
        this.mAhaConnectionObservers.add(ahaConnectionObserver);
    }

    @Override
    public void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        this.mAhaConnectionObservers.remove(ahaConnectionObserver);
    }

    private synchronized void notifyAhaConnectionObserverConnected() {
        for (AhaConnectionObserver ahaConnectionObserver: this.mAhaConnectionObservers) {
            ahaConnectionObserver.onConnected();
        }
    }

    private synchronized void notifyAhaConnectionObserverDisconnected() {
        for (AhaConnectionObserver ahaConnectionObserver: this.mAhaConnectionObservers) {
            ahaConnectionObserver.onDisconnected();
        }
    }

    /**
     * Starts listening for incoming connections, creating the acceptor if there is none yet.
     */
    @Override
    public void startAcceptingConnections() {

        // An existing acceptor is reused and only restarted if it has stopped listening; onStopped
        // clears mAcceptor, so after a stop the next call builds a fresh one.
        if (mAcceptor != null) {
            AhaLog.d("[Wifi] already create connection acceptor");
            if (!this.mAcceptor.isListening()) {
                this.mAcceptor.startAcceptingConnections(mAcceptorObserver);

            }
            return;
        }

        try {
            // If the constructor throws, mAcceptor stays null; if starting throws, mAcceptor is
            // kept and the next call retries through the isListening branch.
            this.mAcceptor = new WifiAcceptor();
            this.mAcceptor.startAcceptingConnections(mAcceptorObserver);
        } catch (IOException ex) {
            AhaLog.d(ex, "[Wifi] to create connection acceptor. Caught exception:");
        }
    }

    @Override
    public void stopAcceptingConnections() {
        if (this.mAcceptor != null) {
            this.mAcceptor.stopAcceptingConnections();
        }
    }

    public int getAcceptingPortNumber() {
        // Returns -1 when no acceptor exists.
        return this.mAcceptor != null ? this.mAcceptor.getPortNumber() : -1;
    }

    @Override
    public void stopConnecting() {
    }

    @Override
    public Protocol getProtocol() {
        return this.mProtocol;
    }

    @Override
    public void disableOutgoingConnections() {
    }

    @Override
    public void enableOutgoingConnections() {
    }

    private final class ControllerAcceptorObserver implements AcceptorObserver {

        @Override
        public void onAccepting() {
            AhaLog.d("[Wifi] Acceptor accepting...");
        }

        @Override
        public void onConnected(Connection c) {
            AhaLog.d("[Wifi] Acceptor accepted connection.");
            // The check and the swap happen under the controller's monitor, and observers are
            // notified only after it is released.
            synchronized (WifiConnectionController.this) {
                if (mConnection != null) {
                    // A second device is rejected, but a reconnect from the same endpoint closes
                    // the old connection and adopts the new one.
                    if (!mConnection.isSameEndpoint(c)) {
                        // There is already a connection. For now, we reject any other connections until the
                        // current connection is shut down:
                        //
                        AhaLog.d("[Wifi] Rejected incoming connection. Cannot handle two devices simultaneously.");
                        c.close();
                        return;
                    } else {
                        AhaLog.d("WifiConnectionController::isSameEndpoint close()");
                        mConnection.close();
                    }
                }

                handleNewConnection(c);
            }
            WifiConnectionController.this.notifyAhaConnectionObserverConnected();
        }

        @Override
        public void onFailure(String msg) {
            AhaLog.d("[Wifi] Acceptor failed: %s.", msg);
        }

        @Override
        public void onStopped() {
            AhaLog.d("[Wifi] Acceptor stopped.");
            synchronized (WifiConnectionController.this) {
                // Cleared so that the next startAcceptingConnections creates a new acceptor.
                mAcceptor = null;
            }
        }
    }

    private final class ControllerConnectionObserver implements ConnectionObserver {

        @Override
        public void onDisconnected() {
            synchronized (WifiConnectionController.this) {
                AhaLog.d("WifiConnectionController::onDisconnected()");
                WifiConnectionController.this.mConnection = null;
                // Resetting the protocol's incoming state keeps a partly received message from the
                // old link from being joined with data from a later one.
                WifiConnectionController.this.mProtocol.resetIncomingDataVariables();
                WifiConnectionController.this.notifyAhaConnectionObserverDisconnected();
                // Both threads are stopped and dropped; a later connection gets new ones from
                // startReadingAndWriting.
                if (WifiConnectionController.this.mReadThread != null) {
                    WifiConnectionController.this.mReadThread.interrupt();
                    WifiConnectionController.this.mReadThread = null;
                }
                if (WifiConnectionController.this.mWriteThread != null) {
                    WifiConnectionController.this.mWriteThread.interrupt();
                    WifiConnectionController.this.mWriteThread = null;
                }
            }
        }
    }


    /**
     * Obtains output stream of underlying connection in a synchronized manner.
     *
     * @return output stream
     * @throws IOException if a connection is not established
     */
    private synchronized OutputStream getOutputStream() throws IOException {
        // The null check and the stream fetch share the monitor, so a concurrent disconnect yields
        // this IOException, which WriteHandler turns into closeConnection.
        if (this.mConnection == null) {
            throw new IOException("connection is down");
        }
        return this.mConnection.getOutputStream();
    }


    /**
     * IO writing thread that wraps the handler used to send messages to the message queue.
     */
    private class WriteThread extends Thread {

        public WriteThread() {
            this.setName("WifiWriteThread");
            this.setPriority(MAX_PRIORITY);
        }

        @Override
        public void run() {
            // Initialize the message queue for this thread
            Looper.prepare();
            // The handler is created on this thread, so it exists only once run has started; until
            // then sendCommand logs and skips.
            WifiConnectionController.this.mWriteHandler = new WriteHandler();
            Looper.loop();
        }

        @Override
        public void interrupt() {
            if (WifiConnectionController.this.mWriteHandler != null) {
                // Looper.quit discards messages still in the queue, so commands not yet written
                // are lost.
                WifiConnectionController.this.mWriteHandler.getLooper().quit(); // Exits Looper.loop()
            }
            super.interrupt();
        }
    }

    /**
     * Message handler that extends the standard handler.
     */
    private class WriteHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The default lock is private to this controller; setWriteThreadLocker can swap in
                // a shared object so writes are serialized with other code.
                synchronized (writerLockObj) {
                    Command cmd = (Command)msg.obj;
                    if (WifiConnectionController.this.mConnection == null) {
                        AhaLog.d("[Wifi] Skipped sending %s, connection is down.", cmd.toString());
                        WifiConnectionController.this.reconnect();
                    } else {
                        // mConnection may be cleared after the null check above; getOutputStream
                        // re-checks under the monitor and throws IOException in that case.
                        cmd.writeToStream(WifiConnectionController.this.getOutputStream());
                        if (AhaLog.isLoggable()) {
                            AhaLog.d("[Wifi] Sent: id=0x%02x %s.", cmd.getId(), cmd.toString());
                        }
                    }
                }
            } catch (ClassCastException ex) {
                AhaLog.d(ex, "[Wifi] Bad command sent to write handler.");
                // Will continue with the next message
            } catch (IOException ex) {
                AhaLog.d(ex, "[Wifi] Cannot write command due to connection error.");
                closeConnection();
            }
        }
    };

    /**
     * IO reading thread that uses blocking reads and pushes bytes received to the
     * {@link Protocol} for processing.
     */
    private class ReadThread extends Thread {
        private final Object readBufferLock = new Object();
        private byte[] readBuffer;
        private Handler handler;
        private final Connection connection;

        private ReadThread(Handler handler) {
            this.handler = handler;
            // The connection is captured at construction, so this thread keeps reading the same
            // connection even after mConnection is replaced.
            this.connection = WifiConnectionController.this.mConnection;
            this.readBuffer = new byte[65539];
            this.setName("WifiReadThread");
        }

        /**
         * Closing is posted to mConnectionHandler, so the close runs on the controller's thread
         * rather than on this read thread.
         */
        private void closeConnectionOnThreadThatCreatedSocket() {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted task runs, since onDisconnected may have cleared the
                    // connection, or a new one from the same device replaced it, by then.
                    if (WifiConnectionController.this.mConnection == connection) {
                        connection.close();
                    }
                }
            });
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // A negative read result means the stream has been closed
                    synchronized (readBufferLock) {
                        // Blocks until data arrives; the buffer is reused, so only the first
                        // bytesize bytes are valid and they are overwritten on the next read.
                        int bytesize = connection.getInputStream().read(readBuffer, 0, readBuffer.length);
                        // A read of zero bytes is still handed to the Protocol; only a negative
                        // result ends the loop.
                        if (bytesize >= 0) {
                            WifiConnectionController.this.mProtocol.handleIncoming(readBuffer, bytesize, "WiFi");
                        } else {
                            closeConnectionOnThreadThatCreatedSocket();
                            AhaLog.d("[Wifi] Can't read from InputStream as connection is closed. bytesize = " + bytesize);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread, including one raised because its connection was
                // closed between reads.
                closeConnectionOnThreadThatCreatedSocket();
                AhaLog.d(e, "[Wifi] Can't read from InputStream as connection is closed.");
            }
        }
    };

    /**
     * Called under the controller's monitor from handleNewConnection; the old threads are
     * interrupted before replacements start, and the write thread starts first.
     */
    private void startReadingAndWriting() {
        if (this.mWriteThread != null) {
            this.mWriteThread.interrupt();
            this.mWriteThread = null;
        }
        this.mWriteThread = new WriteThread();
        this.mWriteThread.start();

        if (this.mReadThread != null) {
            this.mReadThread.interrupt();
            this.mReadThread = null;
        }
        this.mReadThread = new ReadThread(mConnectionHandler);
        this.mReadThread.start();
    }

    /**
     * Per-controller lock held by WriteHandler around each command write.
     */
    private Object writerLockObj = new Object();

    // Replaces the lock the write handler synchronizes on
    void setWriteThreadLocker(Object lockObject) {
        this.writerLockObj = lockObject;
    }

    public void closeWifiSocket() {
        if (this.mConnection != null) {
            // The cast assumes the stored connection is a WifiConnection and throws
            // ClassCastException otherwise.
            WifiConnection wifiConnection = (WifiConnection)this.mConnection;
            wifiConnection.closeWifiSocket();
        } else {
            AhaLog.d("Wifi connection closed");
        }
    }
}
