/*
 * Manages at most one Bluetooth link to an accessory. It listens for incoming links through an
 * acceptor, opens outgoing ones through a connector run on connectionHandler's thread, and stores
 * the last peer address for reconnect(). Each new link gets a write thread, whose looper handler
 * writes queued commands one at a time, and a read thread, which passes incoming bytes to the
 * protocol. Registered observers get onConnected after a connector succeeds or a first link is
 * accepted, and onDisconnected when the connection reports closure, which also stops both threads.
 * I/O failures on either thread post the close back to connectionHandler.
 */
package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.UUID;

public class BluetoothConnectionController implements ConnectionController {

	/**
	 * Lock held around each command write; after setWriteThreadLocker, writes synchronize on the
	 * caller's object instead.
	 */
	private Object writerLockObj = new Object();

	private final Protocol protocol;
	private final Handler connectionHandler;
	private final BluetoothAdapter btAdapter;
	private final BluetoothConfiguration btConfig;
	/**
	 * The single active link; null means not connected, which is all isConnected checks.
	 */
	private Connection connection;
	private BluetoothConnector connector;
	private Acceptor acceptor;
	private AcceptorObserver acceptorObserver = new ControllerAcceptorObserver();
	private final PersistantAddressStorage addressStorage;
	/**
	 * When true, connect and reconnect do nothing, but incoming connections are still accepted.
	 */
	private boolean disabled;
	/**
	 * Set when an outgoing attempt is scheduled and cleared on success, failure or
	 * closeConnection; reconnect skips while it is set.
	 */
	private boolean isConnecting;
	/**
	 * Counts onDisconnected callbacks since the last resetDisconnectCount.
	 */
	private int disconnectCount;
	private ReadThread readThread;
	private WriteThread writeThread;
	/**
	 * Assigned on the write thread inside run(), so it can still be null just after the thread
	 * starts; sendCommand drops commands while it is null.
	 */
	private Handler mWriteHandler;

	private final ConnectionObserver connectionObserver = new ControllerConnectionObserver();
	private final ConnectorObserver connectorObserver = new ControllerConnectorObserver();
	private BluetoothHeadset mBluetoothHeadset = null;

	/**
	 * Notified on connect and disconnect; every access holds the controller lock.
	 */
	private final LinkedList<AhaConnectionObserver> mAhaConnectionObservers = new LinkedList<AhaConnectionObserver>();

	public BluetoothConnectionController(BluetoothConfiguration btConfig, BluetoothAdapter btAdapter, Context context,
			Protocol protocol) {
		this.protocol = protocol;
		// Bound to the looper of the constructing thread, which must have one; connector work and
		// failure-triggered closes run there.
		connectionHandler = new Handler();
		this.btAdapter = btAdapter;
		this.btConfig = btConfig;
		addressStorage = new PersistantAddressStorage(context);
	}

	/**
	 * Replaces the object that command writing synchronizes on.
	 * @param lockObject
	 */
	void setWriteThreadLocker(Object lockObject) {
		writerLockObj = lockObject;
	}

	public synchronized void handleNewConnection(Connection newConnection) {
		// The observer is attached so that closing this link clears controller state and stops its
		// threads.
		newConnection.addObserver(connectionObserver);
		connector = null;
		connection = newConnection;
		startReadingAndWriting();
		// The cast means only BluetoothConnection instances may be passed; the stored address is
		// what reconnect() later dials.
		addressStorage.setAddress(((BluetoothConnection)newConnection).getRemoteDevice().getAddress());
	}

	public void disableOutgoingConnections() {
		disabled = true;
	}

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

	public synchronized void closeConnection() {
		AhaLog.d("BT closeConnection");
		isConnecting = false;
		if (connection != null) {
			// close() calls back into onDisconnected, which also nulls the field.
			connection.close();
			connection = null;
		}
	}

	public synchronized void closeConnection(Connection connection) {
		AhaLog.d("BT closeConnection");
		isConnecting = false;
		// Closes only when the given connection is still the current one, so a late close posted
		// by an old read or write thread cannot end a newer link.
		if (this.connection != null && this.connection.equals(connection)) {
			this.connection.close();
			this.connection = null;
		}
	}

	public synchronized void connect(final String address) {
		AhaLog.d("Bluetooth. connect() : %s", address);
		connectWithObserver(address, connectorObserver);
	}

	public synchronized void reconnect() {
		String lastAddress = addressStorage.getAddress();
		// Does nothing when no address was ever stored or an attempt is already pending.
		if (lastAddress != null && !isConnecting) {
			connect(lastAddress);
		}
	}

	
	private void connectWithObserver(final String address, final ConnectorObserver connectorObserver) {
		if (disabled) {
			AhaLog.d("Ignored connect, disabled.");
		} else {
			try {
				// getRemoteDevice throws IllegalArgumentException for a malformed address, handled
				// below by reporting failure to the observer.
				final BluetoothDevice device = btAdapter.getRemoteDevice(address);
				isConnecting = true;
				// Running on connectionHandler's thread orders connector swaps with
				// stopConnecting, which posts to the same handler.
				connectionHandler.post(new Runnable() {
						@Override
						public void run() {
							// Any earlier attempt is cancelled first, so only one connector is
							// live.
							if (connector != null) {
								connector.cancelConnect();
								connector = null;
							}
							connector = new BluetoothConnector(device, btConfig.getAhaClientUUID());
							connector.connect(connectorObserver);
						}
					});
			} catch (IllegalArgumentException e) {
				AhaLog.d("Ignored connect, invalid address: %s.", address);
				connectorObserver.onFailure("Invalid address");
			}
		}
	}

	private Acceptor createAcceptor(UUID serverUuid, String serverName, BluetoothAdapter adapter) {
		Acceptor acceptor;
		try {
			acceptor = new BluetoothAcceptor(serverName, serverUuid, adapter);
		} catch (IOException ex) {
			AhaLog.d(ex, "Failed to create connection acceptor. Caught exception:");
			// A DummyAcceptor never listens, and startAcceptingConnections replaces it on its next
			// call, so opening the server socket is retried then.
			acceptor = new DummyAcceptor();
		}
		return acceptor;
	}

	private synchronized OutputStream getOutputStream(Connection connection) throws IOException {
		return connection.getOutputStream();
	}

	public int getDisconnectCount() {
		return disconnectCount;
	}

	public boolean isConnected() {
		return connection != null;
	}

	public boolean isConnecting() {
		return isConnecting;
	}

	/**
	 * Holding the controller lock keeps other threads from changing the observer list during the
	 * loop.
	 */
	private synchronized void notifyAhaConnectionObserverConnected() {
		for (AhaConnectionObserver observer : mAhaConnectionObservers) {
			observer.onConnected();
		}
	}

	private synchronized void notifyAhaConnectionObserverDisconnected() {
		for (AhaConnectionObserver observer : mAhaConnectionObservers) {
			observer.onDisconnected();
		}
	}
	
	public void resetDisconnectCount() {
		disconnectCount = 0;
	}

	@Override
	public synchronized void sendCommand(Command cmd) {
		if (mWriteHandler == null) {
			AhaLog.d("Skipped sending, not connected.");
		} else {
			try {
				// Only queues the command on the write thread's looper; the actual write and any
				// I/O error happen in WriteHandler.handleMessage.
				mWriteHandler.obtainMessage(0, cmd).sendToTarget();
			} catch (Exception e) {
				AhaLog.d(e, "Failed sending command.");
			}
		}
	}

	@Override
	public synchronized void sendCommandMonitor(Command cmd) {
		;
	}

	@Override
	public synchronized void sendCommandEyeglass(Command cmd) {
		;
	}

	public synchronized void startAcceptingConnections() {
		// A real acceptor already present keeps listening; a missing or dummy one is replaced and
		// started with the shared acceptorObserver.
		if (acceptor == null || acceptor instanceof DummyAcceptor) {
			acceptor = createAcceptor(btConfig.getAhaServerUUID(), "AHA", btAdapter);
			acceptor.startAcceptingConnections(acceptorObserver);
		} else {
			AhaLog.d("Already listening, continues listening.");
		}
	}

	/**
	 * Called only from handleNewConnection, under the controller lock; old threads are stopped
	 * before new ones are bound to the current connection.
	 */
	private void startReadingAndWriting() {
		if (writeThread != null) {
			// WriteThread.interrupt quits the old looper, which ends its run().
			writeThread.interrupt();
			writeThread = null;
		}
		writeThread = new WriteThread(connectionHandler, connection);
		writeThread.start();
		
		if (readThread != null) {
			readThread.interrupt();
			readThread = null;
		}
		readThread = new ReadThread(connectionHandler, connection);
		readThread.start();
	}

	public synchronized void stopAcceptingConnections() {
		if (acceptor != null) {
			acceptor.stopAcceptingConnections();
			// Clearing the field lets a later startAcceptingConnections create a fresh acceptor.
			acceptor = null;
		}
	}

	public void stopConnecting() {
		// Posted to the same handler as connect, so it acts on whichever connector the pending
		// connects leave current.
		connectionHandler.post(new Runnable(){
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

	public String getLastConnectionAddress() {
		return addressStorage.getAddress();
	}
	
	public synchronized BluetoothDevice getBluetoothDevice(){

		return connection != null ? ((BluetoothConnection)connection).getRemoteDevice() : null;
	}
	
	private final class ControllerConnectorObserver implements ConnectorObserver {

		@Override
		public void onConnected(Connection newConnection) {
			AhaLog.d("Connector established connection.");
			// State changes happen under the lock, while starting the acceptor and notifying
			// observers happen after it is released.
			synchronized (BluetoothConnectionController.this) {
				isConnecting = false;
				handleNewConnection(newConnection);
			}
			// Listening resumes after an outgoing attempt, whether it succeeded or failed.
			startAcceptingConnections();
			notifyAhaConnectionObserverConnected();
		}

		@Override
		public void onConnecting() {
			synchronized (BluetoothConnectionController.this) {
				isConnecting = true;
			}
		}

		@Override
		public void onFailure(String msg) {
			isConnecting = false;
			AhaLog.d("Connector failed connecting: %s", msg);
			
			startAcceptingConnections();
		}
	}

	private final class ControllerConnectionObserver implements ConnectionObserver {
		
		@Override
		public void onDisconnected() {
			synchronized (BluetoothConnectionController.this) {
				// Runs inside Connection.close(), usually while closeConnection already holds this
				// lock; the protocol's incoming data variables are reset so the next link starts
				// clean.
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
				// Nulling the handler makes sendCommand drop commands until the next link's write
				// thread creates a new one.
				mWriteHandler = null;
			}
		}
	}
	
	private final class ControllerAcceptorObserver implements AcceptorObserver {

		@Override
		public void onAccepting() {
			AhaLog.d("Acceptor accepting...");
		}

		@Override
		public void onConnected(Connection newConnection) {
			
			AhaLog.d("Acceptor accepted connection.");
			boolean isRunNotify = true;
			synchronized (BluetoothConnectionController.this) {
				// With a link already up, a link from another device is closed and rejected. One
				// from the same address replaces the old link: clearObserver stops the old close
				// from calling onDisconnected, so observers see neither a disconnect nor a second
				// connect.
				if (connection != null) {
					isRunNotify = false;
					if(!connection.isSameEndpoint(newConnection)) {
						AhaLog.d("Rejected incoming connection. Cannot handle two devices simultaneously.");
						newConnection.close();
						return;
					}
					
					AhaLog.d("Only the same address as the currently ongoing may connect again.");
					connection.clearObserver();
					connection.close();
				}
				handleNewConnection(newConnection);		
			}
			
			if (isRunNotify) {
				notifyAhaConnectionObserverConnected();
			}
		}

		@Override
		public void onFailure(String msg) {
			AhaLog.d("Acceptor failed: %s.", msg);
		}

		@Override
		public void onStopped() {
			AhaLog.d("Acceptor stopped.");
			synchronized (BluetoothConnectionController.this) {
				// Clearing the field lets startAcceptingConnections create a new acceptor.
				acceptor = null;
			}
		}
	}

	/**
	 * Used when the server socket cannot be opened: it only logs and never listens.
	 */
	private class DummyAcceptor implements Acceptor {

		@Override
		public void startAcceptingConnections(AcceptorObserver observer) {
			AhaLog.d("Skipped accepting connections. Something is wrong with the Bluetooth device.");
		}

		@Override
		public void stopAcceptingConnections() {
			;
		}

		@Override
		public boolean isListening() {
			return false;
		}
	}
	
	/**
	 * Runs on the write thread's looper and writes each queued Command to the connection it was
	 * built with, not to the controller's current field.
	 */
	private class WriteHandler extends Handler {
		
		private Handler handler;
		private Connection useConnection;
		
		public WriteHandler(Handler handler, Connection connection) {
			this.handler = handler;
			this.useConnection = connection;
		}
		
		/**
		 * The close runs on connectionHandler's thread; useConnection is nulled there, so later
		 * messages skip writing and call reconnect instead.
		 */
		private void closeConnectionOnThreadThatCreatedSocket() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (useConnection != null) {
						AhaLog.d("BT WriteHandler closeConnectionOnThreadThatCreatedSocket");
						closeConnection(useConnection);
						useConnection = null;
					}
				}
			});
		}
		
		@Override
		public void handleMessage(Message msg) {
			try {
				// Holding writerLockObj keeps one command's bytes from interleaving with other
				// writes that use the same lock.
				synchronized (writerLockObj) {
					// A message whose obj is not a Command fails this cast and is logged by the
					// ClassCastException handler.
					Command cmd = (Command) msg.obj;
					if (useConnection == null) {
						AhaLog.d("Skipped sending %s, connection is down.", cmd.toString());
						reconnect();
					} else {
						cmd.writeToStream(getOutputStream(useConnection));
						if (AhaLog.isLoggable()) {
							AhaLog.d("[BT] Sent: id=0x%02x %s.", cmd.getId(), cmd.toString());
						}
					}
				}
			} catch (ClassCastException ex) {
				AhaLog.d(ex, "Bad command sent to write handler.");
			} catch (IOException ex) {
				AhaLog.d(ex, "Cannot write command due to connection error.");
				AhaLog.d("[BT]Exception connection UUID: " + ((BluetoothConnection)useConnection).getUuid());
				closeConnectionOnThreadThatCreatedSocket();
			}
		}
		
	}
	
	private class WriteThread extends Thread {
		
		private Handler handler;
		private Connection useConnection;

		public WriteThread(Handler handler, Connection connection) {
			setName("BtWriteThread");
			setPriority(MAX_PRIORITY);
			this.handler = handler;
			this.useConnection = connection;
		}
		
		@Override
		public void run() {
			
			// The handler must be created after Looper.prepare so it binds to this thread's
			// looper; loop() then handles messages until that looper quits.
			Looper.prepare();
			mWriteHandler = new WriteHandler(handler, useConnection);
			Looper.loop();
			
		}
		
		@Override
		public void interrupt() {
			if (mWriteHandler != null) {
				mWriteHandler.getLooper().quit();
			}
			super.interrupt();
		}
	}

	private class ReadThread extends Thread {
		
		private Handler handler;
		private Connection useConnection;
		private byte[] readBuffer;
		private final Object readBufferLock = new Object();

		private ReadThread(Handler handler, Connection connection) {
			this.handler = handler;
			// One buffer is reused for every read, and handleIncoming gets it with the byte count
			// that read returned.
			this.readBuffer = new byte[65539];
			setName("BtReadThread");
			this.useConnection = connection;
		}
		
		private void closeConnectionOnThreadThatCreatedSocket() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (useConnection != null) {
						AhaLog.d("BT closeConnectionOnThreadThatCreatedSocket");
						closeConnection(useConnection);
						useConnection = null;
					}
				}
			});
		}

		public void run() {
			// Keep listening to the InputStream while connected
			try {
				// The loop ends only when read or handleIncoming throws, for example once the
				// socket is closed.
				while (true) {
					synchronized (readBufferLock) {
						AhaLog.d("[BT] read data start");
						int numBytes = useConnection.getInputStream().read(readBuffer, 0, readBuffer.length);
						protocol.handleIncoming(readBuffer, numBytes, "BT");
					}
				}
			} catch (Exception e) {
				AhaLog.d(e, "[BT]Can't read from InputStream as connection is closed.");
				AhaLog.d("[BT]Exception connection UUID: " + ((BluetoothConnection)useConnection).getUuid());
				// Any exception ends the thread and posts the close, which applies only if this
				// connection is still the current one.
				closeConnectionOnThreadThatCreatedSocket();
			}
		}
	}

	public void setBlutoothHeadset(BluetoothHeadset bluetoothHeadset) {
		mBluetoothHeadset = bluetoothHeadset;
	}
	
	public BluetoothHeadset getBluetoothHeadset() {
		return mBluetoothHeadset;
	}
	
	/**
	 * Supplies the UUID dialled by outgoing connects and the UUID the acceptor listens on.
	 */
	public interface BluetoothConfiguration {

		public UUID getAhaClientUUID();

		public UUID getAhaServerUUID();
	}

}
