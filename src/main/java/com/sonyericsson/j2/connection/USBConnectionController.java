/*
 * Manages one serial link over USB to a device chosen by vendor and product id, sending Command
 * objects out and handing raw bytes in to the Protocol. enumerateDevices finds the device and asks
 * for permission. connect posts the creation of a USBConnector to the handler of the constructing
 * thread, and the connector's success callback installs the Connection through
 * handleNewConnection. Each installed connection gets a fresh write thread with its own Looper,
 * which drains sendCommand messages, and a read thread that passes every chunk to
 * protocol.handleIncoming. Closing the connection fires onDisconnected, which clears the
 * connection, resets the protocol, notifies the registered observers and stops both threads;
 * handleNewConnection, closeConnection and onDisconnected change these fields under the
 * controller's monitor.
 */
package com.sonyericsson.j2.connection;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 *  Handles USB connection as extension to the consumer
 */
public class USBConnectionController implements ConnectionController {
    /**
     * Action of the broadcast PendingIntent given to requestPermission; the permission result
     * arrives as a broadcast with this action.
     */
    private static final String ACTION_USB_PERMISSION = "com.sonymobile.android.USB";

    /**
     * enumerateDevices accepts only the FTDI pair and the STM pair, and USBSerialConnection uses
     * the same pairs to pick FtdiSerialDriver or CdcAcmSerialDriver; in the hex log format they
     * print as 0403:6001 and 0483:5740.
     */
    public static final int FTDI_VENDOR_ID = 1027;
    public static final int FTDI_PRODUCT_ID = 24577;
    public static final int STM_VENDOR_ID = 1155;
    public static final int STM_PRODUCT_ID = 22336;
    /**
     * startReadingAndWriting replaces readThread and writeThread on every new connection, and
     * onDisconnected clears them.
     */
    private ReadThread readThread;
    /**
     * Set from inside the write thread once its Looper is ready, and cleared by
     * WriteThread.interrupt; sendCommand treats null as not connected.
     */
    private Handler mWriteHandler;
    private WriteThread writeThread;
    /**
     * enumerateDevices sets this only when permission is already held, and closeConnection clears
     * it; connect does nothing while it is null.
     */
    private UsbDevice usbDevice;

    private final UsbManager usbManager;
    private final LinkedList<AhaConnectionObserver> mAhaConnectionObservers;
    private final PersistantAddressStorage addressStorage;
    /**
     * Counts onDisconnected callbacks since construction or the last resetDisconnectCount.
     */
    private int disconnectCount;
    /**
     * Holds the DummyAcceptor made by startAcceptingConnections; it is null before that, after
     * stopAcceptingConnections and after onStopped.
     */
    private Acceptor acceptor;
    private AcceptorObserver acceptorObserver = new ControllerAcceptorObserver();
    private final ConnectionObserver connectionObserver = new ControllerConnectionObserver();
    private final ConnectorObserver connectorObserver = new ControllerConnectorObserver();

    private Connection connection;
    private USBConnector connector;
    private final Protocol protocol;
    /**
     * Bound to the Looper of the thread that runs the constructor; connect runnables,
     * stopConnecting and the read thread's close all run there, in the order they were posted.
     */
    private final Handler connectionHandler;
    /**
     * Blocks only new connects; an existing connection stays open.
     */
    private boolean disabled;
    /**
     * Set when a connect is posted, cleared by the connector's onConnected or onFailure and by
     * closeConnection; reconnect skips while it is true.
     */
    private boolean isConnecting;
    private Context context;

	public USBConnectionController(Context context, Protocol protocol) {
        AhaLog.d("USBConnectionController created.");  
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mAhaConnectionObservers = new LinkedList<AhaConnectionObserver>();

        this.protocol = protocol;
		// new Handler() takes the calling thread's Looper, so the constructor must run on a thread
		// that has one, such as the main thread.
		connectionHandler = new Handler();
		// Holds the remote address of the last installed connection, which reconnect reads back.
		addressStorage = new PersistantAddressStorage(context);
		this.context = context;
		
    }
 
    /**
     * Searches for a connected USB device and attempts grant permission if necessary.
     * 
     */
    public void enumerateDevices() {
        //Grab a list of attached devices
        HashMap<String, UsbDevice> devlist = usbManager.getDeviceList();
        // getDeviceList is a HashMap with no defined order, so when several supported devices are
        // attached, the one chosen depends on iteration order.
        Iterator<UsbDevice> deviter = devlist.values().iterator();
        AhaLog.d("Device list: " + devlist.values().toString());

        //Store permission granting mechanics
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

        //Iterate through devices and capture a first supported device
        while (deviter.hasNext()) {
            UsbDevice d = deviter.next();
            AhaLog.d("Found device: " + String.format("%04X:%04X", d.getVendorId(), d.getProductId()));
            //If we have a supported device: ACKNOWLEDGE
            if ((FTDI_VENDOR_ID == d.getVendorId() && FTDI_PRODUCT_ID == d.getProductId())
                    || (STM_VENDOR_ID == d.getVendorId() && STM_PRODUCT_ID == d.getProductId()) ) {
                if (!usbManager.hasPermission(d)) {
                    usbManager.requestPermission(d, pi);
                } else {
                    setDevice(d);
                }
                // Stops at the first supported device whether permission was requested or already
                // held; if no device matches, usbDevice keeps its previous value.
                break;
            }
        }
    }

    public void setDevice(UsbDevice device) {
        usbDevice = device;
    }

    public UsbDevice getDevice() {
        return usbDevice;
    }

    /**
     * The observer is registered first so that a later close reaches onDisconnected. connection is
     * assigned before the threads start because the read thread dereferences it at once. The
     * stored address is the connection's remote address, which for USBSerialConnection is the
     * fixed string USBSerial.
     */
    public synchronized void handleNewConnection(Connection c) {
        c.addObserver(connectionObserver);
        connector = null;
        connection = c;
        startReadingAndWriting();
        addressStorage.setAddress(c.getRemoteAddress());
    }

    @Override
    public void disableOutgoingConnections() {
        // Only connectWithObserver checks this flag.
        disabled = true;
    }
  
    @Override
    public void enableOutgoingConnections() {
        disabled = false;
    }
    
    @Override
    public synchronized void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        mAhaConnectionObservers.add(ahaConnectionObserver);
    }
    
    @Override
    public synchronized void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
        mAhaConnectionObservers.remove(ahaConnectionObserver);
    }
   
    @Override
    public synchronized void closeConnection() {
        // Clears the connecting state even when no connection exists.
        isConnecting = false;
        if (connection != null) {
            // For USBSerialConnection, close calls onDisconnected synchronously on this thread,
            // and the monitor is reentrant, so the connection and both threads are cleared before
            // close returns; clearing the device then makes later connects wait for a new device.
            connection.close();
            connection = null;
            setDevice(null);
        }
    }

    @Override
    public synchronized void connect(String address) {
        // The address only reaches a log line; the device always comes from usbDevice.
        connectWithObserver(address, connectorObserver);
    }

    @Override
    public synchronized void reconnect() {
        // Does nothing when no address was ever stored or a connect is already pending; the write
        // handler calls this when it finds no connection.
        final String lastAddress = addressStorage.getAddress();
        if (lastAddress != null && !isConnecting) {
            connect(lastAddress);
        }
    }

    private void connectWithObserver(final String address, final ConnectorObserver connectorObserver) {
        if (disabled) {
            AhaLog.d("Ignored connect, disabled.");
        } else {
            if (usbDevice == null) {
                AhaLog.d("UsbDevice not set in connectWithObserver.");
            } else {
                try {
                    // Set before posting, so reconnect calls that arrive before the runnable runs
                    // are skipped.
                    isConnecting = true;
                    connectionHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the connectionHandler thread; a connector left from an
                            // earlier attempt, including a failed one, is cancelled so only the
                            // newest one is kept.
                            if (connector != null) {
                                connector.cancelConnect();
                                connector = null;
                            }
                            AhaLog.d("Creating USBConnector");
                            connector = new USBConnector(usbManager, usbDevice);
                            connector.connect(connectorObserver);
                        }
                    });
                } catch (IllegalArgumentException e) {
                    AhaLog.d("Ignored connect, invalid address: %s.", address);
                    connectorObserver.onFailure("Invalid address");
                }
            }
        }
    }

    /**
     * serverName is ignored, and the returned DummyAcceptor accepts nothing.
     */
    private Acceptor createAcceptor(String serverName) {
        AhaLog.d("Created dummy acceptor for USB.");
        return new DummyAcceptor();
    }

    /**
     * Reads connection under the controller's monitor; WriteHandler checks it for null before
     * calling.
     */
    private synchronized OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }
    
    public int getDisconnectCount() {
        return disconnectCount;
    }
    
    @Override
    public boolean isConnected() {
        return connection != null;
    }
   
    @Override
    public boolean isConnecting() {
        return isConnecting;
    }
   
    /**
     * Callbacks run while the monitor is held, so add and remove from other threads wait and the
     * list cannot change during the loop.
     */
    private synchronized void notifyAhaConnectionObserverConnected() {
        AhaLog.d("notifyAhaConnectionObserverConnected()");
        for (AhaConnectionObserver ahaConnectionObserver : mAhaConnectionObservers) {
            ahaConnectionObserver.onConnected();
        }
    }

    /**
     * Called from onDisconnected, which already holds the monitor.
     */
    private synchronized void notifyAhaConnectionObserverDisconnected() {
        for (AhaConnectionObserver ahaConnectionObserver : mAhaConnectionObservers) {
            ahaConnectionObserver.onDisconnected();
        }
    }

    public void resetDisconnectCount() {
        disconnectCount = 0;
    }

    /**
     * Each connection gets its own Looper thread, so writes happen one at a time in arrival order
     * and never block the caller of sendCommand.
     */
    private class WriteThread extends Thread {
        public WriteThread() {
            setName("UsbWriteThread");
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            Looper.prepare();
            // The handler is created inside run, so it binds to this thread's Looper; until this
            // line runs, sendCommand finds null and drops commands.
            mWriteHandler = new WriteHandler();
            Looper.loop();
        }

        @Override
        public void interrupt() {
            if (mWriteHandler != null) {
                // Quitting the Looper is what ends run, since the interrupt flag alone does not
                // stop Looper.loop; messages still queued are discarded.
                mWriteHandler.getLooper().quit();
                mWriteHandler = null;
            }
            super.interrupt();
        }
    }

    private class WriteHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            try {
                // msg.obj must be a Command; anything else is logged and dropped by the
                // ClassCastException handler.
                Command cmd = (Command) msg.obj;
                if (connection == null) {
                    AhaLog.d("Skipped sending %s, connection is down.", cmd.toString());
                    // With no connection the command is dropped, not retried, and a reconnect is
                    // started instead.
                    reconnect();
                } else {
                    long t1 = 0;
                    if (AhaLog.isLoggable()) {
                        t1 = SystemClock.uptimeMillis();
                    }

                    cmd.writeToStream(getOutputStream());
                    if (AhaLog.isLoggable()) {
                        long t2 = SystemClock.uptimeMillis();
                        if (t2 > t1) {
                            // Rate in kB/s from bytes and milliseconds, e.g. 2048 bytes in 4 ms
                            // gives 1000*2048/(1024*4) = 500.0; the t2 > t1 check avoids dividing
                            // by zero when both timestamps fall in the same millisecond.
                            float xferrate = (1000f * cmd.getLength()) / (1024f * (t2 - t1));
                            AhaLog.d("Sent: %s in %dms = %.1f kB/s.", cmd.toString(), (t2 - t1), xferrate);
                        } else {
                            AhaLog.d("Sent: %s.", cmd.toString());
                        }
                    }
                }
            } catch (ClassCastException ex) {
                AhaLog.d(ex, "Bad command sent to write handler.");
            } catch (IOException ex) {
                AhaLog.d(ex, "Cannot write command due to connection error.");
                // Closing fires onDisconnected, which quits this thread's Looper from inside its
                // own message; the current message finishes first.
                closeConnection();
            }
        }
    }

    /**
     * Receives the results of outgoing connects from the USBConnector created in
     * connectWithObserver.
     */
    private final class ControllerConnectorObserver implements ConnectorObserver {
        @Override
        public void onConnected(Connection c) {
            AhaLog.d("Connector established connection.");
            synchronized (USBConnectionController.this) {
                isConnecting = false;
                handleNewConnection(c);
            }
            // Observers are told after the connection is installed, so isConnected already returns
            // true inside their onConnected.
            notifyAhaConnectionObserverConnected();
        }

        @Override
        public void onConnecting() {
            synchronized (USBConnectionController.this) {
                isConnecting = true;
            }
        }

        @Override
        public void onFailure(String msg) {
            // The failed connector stays in the field until the next connect cancels it.
            isConnecting = false;
            AhaLog.d("Connector failed connecting: %s", msg);
        }
    }

    /**
     * Reads chunks from the current connection until an exception ends the loop, passing each
     * chunk with its length and the USB tag to protocol.handleIncoming.
     */
    private class ReadThread extends Thread {
        private final Object readBufferLock = new Object();
        private byte[] readBuffer;
        private Handler handler;

        private ReadThread(final Handler handler) {
            this.handler = handler;
            // One buffer per thread, reused for every read, so bytes handed to
            // protocol.handleIncoming are overwritten by the next read.
            readBuffer = new byte[65539];
            setName("UsbReadThread");
        }

        private void closeConnectionOnThreadThatCreatedSocket() {
            // Posts to the handler given at construction, which is connectionHandler, so close and
            // its onDisconnected run on the controller's thread; the null check covers a
            // connection that is already cleared.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connection != null) {
                        connection.close();
                    }
                }
            });
        }

        @Override
        public void run() {
            try {
                int bytes;
                // The loop exits only through an exception: interrupt() sets a flag this loop
                // never checks, so the thread ends when read throws, including the
                // NullPointerException once onDisconnected has cleared connection.
                while (true) {
                    {
                        long t1 = 0;
                        if (AhaLog.isLoggable()) {
                            t1 = SystemClock.uptimeMillis();
                        }
                        synchronized (readBufferLock) {
                            bytes = connection.getInputStream().read(readBuffer, 0, readBuffer.length);
                            if (AhaLog.isLoggable()) {
                                long t2 = SystemClock.uptimeMillis();
                                if (t2 > t1) {
                                    float xferrate = (1000f*bytes)/(1024f*(t2-t1));
                                    AhaLog.d("Read %d bytes at %.1f kB/s.", bytes, xferrate);
                                }
                            }
                            // bytes can be 0 when the stream is closed during a read, and
                            // handleIncoming receives that count unchanged.
                            protocol.handleIncoming(readBuffer, bytes, "USB");
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including one after a deliberate close, is treated as a lost
                // connection, and the close is posted rather than run here.
                closeConnectionOnThreadThatCreatedSocket();
                AhaLog.d("Caught Exception. Can't read from InputStream as connection is closed.", e);
            }
        }
    }

    /**
     * startAcceptingConnections here only logs and keeps no reference to the observer, so
     * acceptorObserver is never called through this acceptor.
     */
    private class DummyAcceptor implements Acceptor {
        @Override
        public boolean isListening() {
            return false;
        }

        @Override
        public void startAcceptingConnections(AcceptorObserver observer) {
            AhaLog.d("Skipped accepting connections since we're using USB. Listens to ATTACHED events instead.");
        }

        @Override
        public void stopAcceptingConnections() {
        }
    }

    private final class ControllerAcceptorObserver implements AcceptorObserver {
        @Override
        public void onAccepting() {
            AhaLog.d("Acceptor accepting...");
        }

        @Override
        public void onConnected(Connection c) {
            AhaLog.d("Acceptor accepted connection.");
            synchronized (USBConnectionController.this) {
                if (connection != null) {
                    // A different endpoint is rejected and the same endpoint replaces the old
                    // connection; USBSerialConnection.isSameEndpoint returns false, so with a USB
                    // serial connection open every second connection is closed.
                    if (!connection.isSameEndpoint(c)) {
                        AhaLog.d("Rejected incoming connection. Cannot handle two devices simultaneously.");
                        c.close();
                        return;
                    }
                    AhaLog.d("onConnected with same endpoint. Closing connection.");
                    // Closing fires onDisconnected under this same monitor, which clears
                    // connection and stops the old threads before the new connection is installed.
                    connection.close();
                }
                handleNewConnection(c);
            }
            notifyAhaConnectionObserverConnected();
        }

        @Override
        public void onFailure(String msg) {
            AhaLog.d("Acceptor failed: %s.", msg);
        }

        @Override
        public void onStopped() {
            AhaLog.d("Acceptor stopped.");
            synchronized (USBConnectionController.this) {
                // Clearing acceptor lets the next startAcceptingConnections create a new one.
                acceptor = null;
            }
        }
    }

    private final class ControllerConnectionObserver implements ConnectionObserver {
        @Override
        public void onDisconnected() {
            // Runs on the thread that called close. connection is cleared first so the write
            // handler drops commands and reconnects; then the protocol's incoming-data state is
            // reset, observers are told, and both threads are stopped. The write thread ends
            // through its Looper, the read thread at its next failed read.
            synchronized (USBConnectionController.this) {
                disconnectCount++;
                connection = null;
                protocol.resetIncomingDataVariables();
                notifyAhaConnectionObserverDisconnected();
                if (readThread != null) {
                    readThread.interrupt();
                    readThread = null;
                }
                if (writeThread != null) {
                    writeThread.interrupt();
                    writeThread = null;
                }
            }
        }
    } 

    @Override
    public void sendCommand(Command cmd) {
        if (mWriteHandler == null) {
            AhaLog.d("Skipped sending, not connected.");
        } else {
            try {
                // Queues the command for the write thread and returns at once; WriteHandler reads
                // only msg.obj, and write errors show up only in that thread's log.
                mWriteHandler.obtainMessage(0, cmd).sendToTarget();
            } catch (Exception e) {
                AhaLog.d(e, "Failed sending command.");
            }
        }
    }

    @Override
    public void sendCommandEyeglass(Command cmd) {
        // Uses the same write queue as sendCommand.
        sendCommand(cmd);
    }

    /**
     * Commands passed here are dropped without logging.
     */
    @Override
    public void sendCommandMonitor(Command cmd) {
    }

    @Override
    public synchronized void startAcceptingConnections() {
        // Only a non-dummy acceptor counts as listening, so every call with a DummyAcceptor in
        // place re-runs enumerateDevices and replaces the acceptor.
        if (acceptor != null && !(acceptor instanceof DummyAcceptor)) {
            AhaLog.d("Already listening, continues listening.");
        } else {
        	enumerateDevices();
            acceptor = createAcceptor("AHA");
            acceptor.startAcceptingConnections(acceptorObserver);
        }
    }

    /**
     * The caller holds the monitor and has already set connection. Old threads are stopped before
     * new ones start, and the write handler only exists once the new thread's run begins, so
     * sendCommand calls in between are skipped.
     */
    private void startReadingAndWriting() {
        AhaLog.d("startReadingAndWriting()");
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }
        writeThread = new WriteThread();
        writeThread.start();
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        readThread = new ReadThread(connectionHandler);
        readThread.start();
    }

    @Override
    public synchronized void stopAcceptingConnections() {
        if (acceptor != null) {
            acceptor.stopAcceptingConnections();
            acceptor = null;
        }
    }

    @Override
    public void stopConnecting() {
        // Posted to the same handler as the connect runnable, so it runs after any connect already
        // posted and reaches the connector that runnable created.
        connectionHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connector != null) {
                    connector.stopConnecting();
                }
            }
        });
    }

    @Override
    public Protocol getProtocol() {
        return protocol;
    }

    public interface BluetoothConfiguration {
        UUID getAhaServerUUID();
        UUID getAhaClientUUID();
    }
}
