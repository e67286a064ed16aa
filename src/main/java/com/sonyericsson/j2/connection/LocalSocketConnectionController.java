/*
 * Connects to an Android local socket by name and runs two threads over it: a Looper-based write
 * thread whose handler writes queued Command objects to the socket, and a read thread that passes
 * received bytes to Protocol.handleIncoming. connect() first tears down any earlier connection,
 * then starts both threads and notifies observers. closeConnection() shuts the socket, stops both
 * threads and clears mLocalSocket, and reconnect() and the write handler treat that null as
 * "connection down". The read thread tells observers about the disconnect when its loop ends, and
 * the accept and outgoing-connection methods do nothing for this transport.
 */
package com.sonyericsson.j2.connection;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

import java.io.IOException;
import java.util.LinkedList;

/**
 * ConnectionController implementation using local socket transport.
 */
public class LocalSocketConnectionController implements ConnectionController
{
    /**
     * Null means no connection; closeConnection and the read thread's error path set it back to
     * null, and isConnected, reconnect and the write handler test it.
     */
    private LocalSocket mLocalSocket = null;

    /**
     * Created on the write thread once its Looper is prepared, so it stays null until that thread
     * has run; sendCommand drops commands while it is null.
     */
    private Handler mWriteHandler;
    /**
     * Handed to the read thread when it is created.
     */
    private final Handler mConnectionHandler;

    private WriteThread mWriteThread;
    private ReadThread mReadThread;

    private final LinkedList<AhaConnectionObserver> mAhaConnectionObservers = new LinkedList<AhaConnectionObserver>();

    private final Protocol mProtocol;
    /**
     * Address from the last connect call, reused by reconnect.
     */
    private String socketName;

    public final static String SOCKET_NAME = "com.sonyericsson.j2.connection.LocalSocket";
    public final static String MONITOR_SOCKET_NAME = "com.sonyericsson.j2.connection.MonitorSocket";

    /**
     * Creates a local socket connection controller.
     *
     * @param protocol Protocol instance to be used.
     */
    public LocalSocketConnectionController(Protocol protocol)
    {
        AhaLog.d("###LocalSocketConnectionController()");
        mProtocol = protocol;
        // The no-argument Handler binds to the constructing thread's Looper, so the controller has
        // to be built on a thread that has one.
        mConnectionHandler = new Handler();
        socketName = null;
    }

    @Override
    public void startAcceptingConnections()
    {
        // do nothing
    }

    @Override
    public void stopAcceptingConnections()
    {
        // do nothing
    }

    @Override
    public void disableOutgoingConnections()
    {
        // do nothing
    }

    @Override
    public void enableOutgoingConnections()
    {
        // do nothing
    }

    @Override
    public void stopConnecting()
    {
        // do nothing
    }

    @Override
    public void closeConnection()
    {
        AhaLog.d("###LocalSocketConnectionController::closeConnection()");
        // Input, output and the socket itself are closed in separate try blocks, so a failure in
        // one step does not skip the others; each IOException is only printed.
        if (mLocalSocket != null) {
            try {
                mLocalSocket.shutdownInput();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                mLocalSocket.shutdownOutput();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                mLocalSocket.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (mWriteThread != null) {
            // WriteThread overrides interrupt to quit its Looper, which is what lets Looper.loop()
            // return so this join can finish.
            mWriteThread.interrupt();
            try {
                mWriteThread.join();
                AhaLog.d("### FINISH WRITE THREAD!!!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mWriteThread = null;
        }
        if (mReadThread != null) {
            // The read loop checks the interrupt flag only between reads, so this join depends on
            // the socket shutdown above ending a blocked read.
            mReadThread.interrupt();
            try {
                mReadThread.join();
                AhaLog.d("### FINISH READ THREAD!!!");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mReadThread = null;
        }
        // Cleared last, so reconnect() and the write handler see the connection as down.
        mLocalSocket = null;
    }

    @Override
    public void connect(String address)
    {
        // Any earlier socket and threads are torn down first, so at most one pair of I/O threads
        // exists per controller.
        closeConnection();
        // Stored before dialing, so reconnect() retries the same name even when this attempt
        // fails.
        socketName = new String(address);
        AhaLog.d("###LocalSocketConnectionController::connect(): " + address);
        try {
            mLocalSocket = null;
            mLocalSocket = new LocalSocket();
            LocalSocketAddress addr = new LocalSocketAddress(address);
            mLocalSocket.connect(addr);
            // The threads start only after connect succeeds, and observers hear onConnected only
            // after both threads are running.
            startReadingAndWriting();
            notifyAhaConnectionObserverConnected();
        } catch (IOException e) {
            e.printStackTrace();
            // The unconnected socket is closed and cleared, so reconnect() dials again.
            closeConnection();
        }
    }

    @Override
    public void reconnect()
    {
        AhaLog.d("###LocalSocketConnectionController::reconnect(): " + socketName);
        // Dials only when there is no socket; an existing socket is left alone whatever its state.
        if(mLocalSocket == null)
            connect(socketName);
    }

    @Override
    public boolean isConnected()
    {
        // False when there is no socket, otherwise whatever the socket itself reports.
        return mLocalSocket==null?false:mLocalSocket.isConnected();
    }

    @Override
    public boolean isConnecting()
    {
        return false;
    }

    @Override
    public void sendCommand(Command cmd)
    {
        if (mWriteHandler == null) {
            AhaLog.d("Skipped sending, not connected.");
        } else {
            try {
                // The command travels as the message object and is queued on the write thread's
                // Looper, so writes happen one at a time in the order they were sent; if posting
                // throws, the command is logged and dropped.
                mWriteHandler.obtainMessage(0, cmd).sendToTarget();
            } catch (Exception e) {
                AhaLog.d(e, "Failed sending command.");
            }
        }
    }

    @Override
    public void sendCommandEyeglass(Command cmd)
    {
        // Eyeglass and monitor commands share the single socket.
        sendCommand(cmd);
    }

    @Override
    public void sendCommandMonitor(Command cmd)
    {
        sendCommand(cmd);
    }

    @Override
    public void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver)
    {
        mAhaConnectionObservers.add(ahaConnectionObserver);
    }

    @Override
    public void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver)
    {
        mAhaConnectionObservers.remove(ahaConnectionObserver);
    }

    /**
     * Runs on the thread that called connect, while the disconnect notice below runs on the read
     * thread.
     */
    private synchronized void notifyAhaConnectionObserverConnected()
    {
        for (AhaConnectionObserver observer : mAhaConnectionObservers) {
            observer.onConnected();
        }
    }

    private synchronized void notifyAhaConnectionObserverDisconnected()
    {
        for (AhaConnectionObserver observer : mAhaConnectionObservers) {
            observer.onDisconnected();
        }
    }

    @Override
    public Protocol getProtocol()
    {
        return mProtocol;
    }

    private void startReadingAndWriting()
    {
        // Use the connection to listen for and send data
        mWriteThread = new WriteThread();
        // The write thread is started before the read thread.
        mWriteThread.start();

        mReadThread = new ReadThread(mConnectionHandler);
        mReadThread.start();
    }

    private class WriteThread extends Thread
    {
        public WriteThread()
        {
            setName("LocalSocketWriteThread");
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run()
        {
            AhaLog.d("[start WriteThread]");
            // prepare() must come before the handler is created so the handler binds to this
            // thread's queue; loop() blocks until interrupt() quits the Looper.
            Looper.prepare();
            mWriteHandler = new WriteHandler();
            Looper.loop();
            AhaLog.d("[exit WriteThread]");
        }

        @Override
        public void interrupt()
        {
            if (mWriteHandler != null) {
                // Looper.quit() discards messages still pending, so queued commands are not
                // written.
                mWriteHandler.getLooper().quit();
            }
            super.interrupt();
        }
    }

    private class WriteHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            try {
                Command cmd = (Command) msg.obj;
                // A null socket means the connection has gone down: the command is dropped and a
                // reconnect is attempted from the write thread.
                if (mLocalSocket == null) {
                    AhaLog.d("Skipped sending %s, connection is down.", cmd.toString());
                    reconnect();
                } else {
                    cmd.writeToStream(mLocalSocket.getOutputStream());
                    if (AhaLog.isLoggable()) {
                        AhaLog.d("Sent: id=0x%02x %s.", cmd.getId(), cmd.toString());
                    }
                }
            } catch (ClassCastException ex) {
                AhaLog.d(ex, "Bad command sent to write handler.");
            } catch (IOException ex) {
                AhaLog.d(ex, "Cannot write command due to connection error.");
                // A write failure tears the whole connection down.
                closeConnection();
            }
        }
    }

    private class ReadThread extends Thread
    {
        private Handler handler;
        private byte[] readBuffer;
        private final Object readBufferLock = new Object();

        private ReadThread(Handler handler)
        {
            this.handler = handler;
            // One buffer is reused for every read, and handleIncoming gets the count of valid
            // bytes with it.
            this.readBuffer = new byte[65539];
            setName("LocalSocketReadThread");
        }

        @Override
        public void run()
        {
            AhaLog.d("[start ReadThread]");
            while (!Thread.interrupted()) {
                try {
                    synchronized (readBufferLock) {
                        int bytes = mLocalSocket.getInputStream().read(readBuffer, 0, readBuffer.length);
                        // A read of -1 (end of stream) or 0 is treated as a disconnect.
                        if(bytes > 0) {
                            mProtocol.handleIncoming(readBuffer, bytes, "LocalSock");
                        } else {
                            AhaLog.d("[may be disconnect] bytes=%d", bytes);
                            // Sets this thread's own interrupt flag, so the loop ends after this
                            // pass.
                            interrupt();
                        }
                    }
                }
                catch(Exception e)
                {
                    // Close the socket
                    if (mLocalSocket != null) {
                        try {
                            // The socket is cleared here as well, so the write handler and
                            // reconnect see the connection as down.
                            mLocalSocket.close();
                            mLocalSocket = null;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    AhaLog.d(e, "Can't read from InputStream as connection is closed.");
                    interrupt();
                }
            }
            // Reached however the loop ended, whether through end of stream, a read error or an
            // interrupt from closeConnection.
            notifyAhaConnectionObserverDisconnected();
            AhaLog.d("[exit ReadThread]");
        }

    }
}
