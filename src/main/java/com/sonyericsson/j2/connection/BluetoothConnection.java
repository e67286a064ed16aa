/*
 * Wraps one Bluetooth socket as a Connection. Both streams come straight from the socket, close()
 * does its work at most once and reports to at most one observer, and two connections count as the
 * same endpoint when their remote device addresses match.
 */
package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothConnection implements Connection {

	private BluetoothSocket socket;
	private UUID uuid;
	/**
	 * Only one observer is held; addObserver replaces any earlier one and clearObserver removes
	 * it.
	 */
	private ConnectionObserver observer;
	private boolean isClosed;

	public BluetoothConnection(BluetoothSocket socket, UUID uuid) {
		this.socket = socket;
		this.uuid = uuid;
		this.isClosed = false;
		
		AhaLog.d("[BT]connection UUID: " + getUuid());
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public UUID getUuid() {
		return uuid;
	}

	public void close() {
		AhaLog.d("[BT]connection close()");
		// The isClosed flag keeps a second close() from closing the socket again or notifying the
		// observer twice.
		if (!isClosed) {
			AhaLog.d("[BT]close connection UUID: " + getUuid());
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The observer is told of the disconnection even when socket.close() threw.
			if (observer != null) {
				observer.onDisconnected();
			}
			isClosed = true;
		} else {
			AhaLog.d("[BT] TEST : Closed connection");
		}
	}

	public void addObserver(ConnectionObserver observer) {
		this.observer = observer;
	}
	
	public void clearObserver() {
		observer = null;
	}
	
	public BluetoothDevice getRemoteDevice() {
		return socket.getRemoteDevice();
	}
	
	public String getRemoteAddress() {
		return socket.getRemoteDevice().getAddress();
	}

	/**
	 * A Connection that is not a BluetoothConnection fails the cast and yields false rather than
	 * an exception.
	 */
	public boolean isSameEndpoint(Connection btConnection) {
		boolean isSame = false;
		try {
			BluetoothConnection bc = (BluetoothConnection) btConnection;
			isSame = bc.socket.getRemoteDevice().getAddress().equals(this.socket.getRemoteDevice().getAddress());
		} catch (ClassCastException e) {
			// Incompatible parameter
		}
		return isSame;
	}
}
