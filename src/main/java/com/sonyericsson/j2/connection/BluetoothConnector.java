/*
 * Opens an outgoing insecure RFCOMM connection to one device and service UUID, making up to
 * CONNECT_RETRY_COUNT (4) attempts with a fresh socket after each failure. The socket field is
 * shared with cancelConnect, which another thread can call while connect() blocks: it nulls and
 * closes the socket, which breaks the blocking call and ends the retry loop.
 */
package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnector extends AbstractConnector {
	
	static final int CONNECT_RETRY_COUNT = 4;

	private BluetoothDevice device;
	private volatile BluetoothSocket socket;
	private final Object socketLock = new Object();
	private UUID serviceUuid;

	public BluetoothConnector(BluetoothDevice device, UUID serviceUuid) {
		this.device = device;
		this.serviceUuid = serviceUuid;
	}

	/**
	 * Connect!
	 */
	protected synchronized Connection connect() throws IOException {
		// Drops any socket left from an earlier attempt before creating a new one.
		cancelConnect();
		
		// Discovery is cancelled before connecting.
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		
		socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
		
		if (socket == null) {
			throw new IOException("createRfcommSocketToServiceRecord failed. Aborted connection.");
		}
		
		IOException lastException = null;
		for (int i = 0; i < CONNECT_RETRY_COUNT; i++) {
			BluetoothSocket current = socket;
			// A null socket means cancelConnect ran between attempts, so the loop stops at once.
			if (current != null) {
				try {
					AhaLog.d("Connecting to %s using offical API...", device.getAddress());
					current.connect();
					return new BluetoothConnection(current, serviceUuid);
				} catch (IOException ex) {
					lastException = ex;
					AhaLog.d(ex, "Failed regular connect %d.", i);
					synchronized (socketLock) {
						// A new socket is made only if no cancel happened and another attempt
						// remains; after the fourth failure (i = 3) the loop exits and
						// lastException, always set by then, is thrown.
						if (socket != null && i + 1 < CONNECT_RETRY_COUNT) {
							try {
								current.close();
							} catch (IOException e) {
								AhaLog.d(e, "Failed closing socket.");
							}
							socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
						}
					}
				}
			} else {
				throw new IOException("Aborted connector.");
			}
		}
		throw lastException;
	}

	/**
	 * Closes socket and, so breaks the blocking call to connect.
	 */
	protected void cancelConnect() {
		BluetoothSocket s;
		synchronized (socketLock) {
			s = socket;
			socket = null;
		}
		try {
			if (s != null) {
				AhaLog.d("Closing outgoing socket...");
				s.close();
			}
		} catch (IOException e) {
			AhaLog.d(e, "Failed closing socket.");
		}
	}
	
}
