package com.sonyericsson.j2.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.util.UUID;

public class BluetoothAcceptor extends AbstractAcceptor {

	private final BluetoothServerSocket serverSocket;
	private final String serviceName;
	private final UUID serviceUuid;

	/**
	 * Start listening on a servers socket...
	 *
	 * @param serviceName Arbitrary string, typically the name of your application.
	 * @param serviceUuid The UUID the client must connect to.
	 */
	public BluetoothAcceptor(String serviceName, UUID serviceUuid, BluetoothAdapter btAdapter) throws IOException {
		super();
		this.serviceName = serviceName;
		this.serviceUuid = serviceUuid;
		serverSocket = btAdapter.listenUsingInsecureRfcommWithServiceRecord(this.serviceName, this.serviceUuid);
	}

	@Override
	protected Connection accept() throws IOException {
		AhaLog.d("BluetoothSocketAccept()");
		BluetoothSocket newBtSocket = serverSocket.accept();
		return new BluetoothConnection(newBtSocket, serviceUuid);
	}

	@Override
	protected void cancelAccept() {
		try {
			serverSocket.close();
			AhaLog.d("Cancelled acceptor.");
		} catch (IOException e) {
			AhaLog.d(e, "Failed cancelling accept.");
		}
	}
}
