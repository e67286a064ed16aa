/*
 * Tests the acceptor and connector base classes through their Bluetooth subclasses, which run on
 * Robolectric's Bluetooth shadows, and through anonymous subclasses whose accept or connect fails
 * or blocks. One Recorder serves as both observer kinds and turns each callback into a string in a
 * queue. Acceptor callbacks go through the main looper, so those checks call Recorder.next, which
 * idles the looper while it waits. The Bluetooth connector reports on the caller's thread, so its
 * checks poll the queue directly.
 */
package com.sonyericsson.j2.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** AbstractAcceptor and AbstractConnector, through BluetoothAcceptor/BluetoothConnector and small subclasses. */
@RunWith(RobolectricTestRunner.class)
public class AcceptorConnectorTest {

    private static final UUID SERVER_UUID = UUID.fromString("8E780512-3c51-11e1-8d8d-001cc4d601d8");

    /** Records every observer call as a string, connections are kept aside. */
    private static class Recorder implements AcceptorObserver, ConnectorObserver {
        /**
         * Blocking queues, so the test thread can poll safely while another thread adds events.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        final BlockingQueue<Connection> connections = new LinkedBlockingQueue<Connection>();

        @Override public void onAccepting() { events.add("accepting"); }
        @Override public void onConnecting() { events.add("connecting"); }
        @Override public void onConnected(Connection c) { connections.add(c); events.add("connected"); }
        @Override public void onFailure(String msg) { events.add("failure:" + msg); }
        @Override public void onStopped() { events.add("stopped"); }

        /** Waits for the next call; the acceptor reports through the main looper. */
        String next() throws InterruptedException {
            // Up to 500 rounds of 10 ms, about five seconds in all, idling the main looper each
            // round so posted callbacks run. It returns null on timeout, which fails the caller's
            // assertEquals.
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                String event = events.poll(10, TimeUnit.MILLISECONDS);
                if (event != null) {
                    return event;
                }
            }
            return null;
        }
    }

    private static BluetoothServerSocket serverSocketOf(BluetoothAcceptor acceptor) throws Exception {
        // The shadow that simulates incoming devices belongs to the acceptor's private server
        // socket, so the socket is read by reflection.
        Field field = BluetoothAcceptor.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        return (BluetoothServerSocket) field.get(acceptor);
    }

    private static BluetoothAdapter enabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The Bluetooth acceptor and connector are given this adapter switched on; the connector
        // test later switches it off to force a failure.
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    @Test
    public void bluetoothAcceptorReportsEachConnectionAndStopsOnRequest() throws Exception {
        BluetoothAcceptor acceptor = new BluetoothAcceptor("AHA", SERVER_UUID, enabledAdapter());
        Recorder recorder = new Recorder();
        acceptor.startAcceptingConnections(recorder);
        assertEquals("accepting", recorder.next());
        assertTrue(acceptor.isListening());

        // Each deviceConnected call hands the waiting accept a connection from that device.
        ShadowBluetoothServerSocket server = Shadow.extract(serverSocketOf(acceptor));
        BluetoothDevice glasses = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        server.deviceConnected(glasses);
        assertEquals("connected", recorder.next());
        assertEquals("AA:BB:CC:DD:EE:01", recorder.connections.poll().getRemoteAddress());
        // The loop keeps accepting after a connection.
        server.deviceConnected(glasses);
        assertEquals("connected", recorder.next());

        acceptor.stopAcceptingConnections();
        assertEquals("stopped", recorder.next());
        assertFalse(acceptor.isListening());
        // The accept thread ends quietly: no failure after a requested stop.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void failingAcceptReportsFailureThenStopped() throws Exception {
        AbstractAcceptor acceptor = new AbstractAcceptor() {
            @Override
            protected Connection accept() throws IOException {
                throw new IOException("adapter off");
            }

            @Override
            protected void cancelAccept() {
            }
        };
        Recorder recorder = new Recorder();
        acceptor.startAcceptingConnections(recorder);
        assertEquals("accepting", recorder.next());
        assertEquals("failure:adapter off", recorder.next());
        assertEquals("stopped", recorder.next());
        assertFalse(acceptor.isListening());
    }

    @Test
    public void bluetoothConnectorReportsConnectedOrFailureOnCallersThread() throws Exception {
        BluetoothAdapter adapter = enabledAdapter();
        BluetoothDevice glasses = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        Recorder recorder = new Recorder();

        new BluetoothConnector(glasses, SERVER_UUID).connect(recorder);
        // Reported before connect returns.
        assertEquals("connecting", recorder.events.poll());
        assertEquals("connected", recorder.events.poll());
        assertEquals("AA:BB:CC:DD:EE:02", recorder.connections.poll().getRemoteAddress());

        // With the adapter off no socket can be created.
        shadowOf(adapter).setEnabled(false);
        new BluetoothConnector(glasses, SERVER_UUID).connect(recorder);
        assertEquals("connecting", recorder.events.poll());
        // Exactly one failure follows connecting, with no connected event.
        assertTrue(recorder.events.poll().startsWith("failure:"));
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void stopConnectingCancelsConnectInProgress() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        final AbstractConnector connector = new AbstractConnector() {
            @Override
            protected Connection connect() throws IOException {
                // Blocks until cancelConnect counts the latch down, then fails as a cancelled
                // connect would; an interrupt is wrapped in an IOException.
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                throw new IOException("cancelled");
            }

            @Override
            protected void cancelConnect() {
                cancelled.countDown();
            }
        };
        final Recorder recorder = new Recorder();
        // connect blocks, so it runs on its own thread while the test calls stopConnecting.
        Thread caller = new Thread(new Runnable() {
            @Override
            public void run() {
                connector.connect(recorder);
            }
        });
        caller.start();
        assertEquals("connecting", recorder.next());
        connector.stopConnecting();
        assertEquals("failure:cancelled", recorder.next());
        // After the failure the blocked connect has returned, so the thread must end within five
        // seconds.
        caller.join(5000);
        assertFalse(caller.isAlive());
    }
}
