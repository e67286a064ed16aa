/*
 * No-op ConnectionController: every call does nothing, it always reports neither connected nor
 * connecting, and getProtocol returns a new Protocol rather than null.
 */
package com.sonyericsson.j2.connection;

import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

public class DummyConnectionController implements ConnectionController {

	@Override
	public void closeConnection() {
	}

	@Override
	public void connect(String serial) {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public boolean isConnecting() {
		return false;
	}

	@Override
	public void sendCommand(Command command) {
	}

	@Override
	public synchronized void sendCommandEyeglass(Command command) {
	}

	@Override
	public void sendCommandMonitor(Command command) {
	}

	@Override
	public void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
	}

	@Override
	public void startAcceptingConnections() {
	}

	@Override
	public void stopAcceptingConnections() {
	}

	@Override
	public void stopConnecting() {
	}

	@Override
	public Protocol getProtocol() {
		// A fresh instance on each call, so two calls never share one object.
		return new Protocol();
	}

    @Override
    public void disableOutgoingConnections() {
    }

    @Override
    public void enableOutgoingConnections() {
    }

@Override
public void reconnect() {
}

public void reconnect(ConnectorObserver connectorObserver) {
}

@Override
public void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver) {
}
}
