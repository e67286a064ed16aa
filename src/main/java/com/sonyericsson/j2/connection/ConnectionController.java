/*
 * Contract for a connection manager that listens for and opens connections, sends commands, and
 * reports connects and disconnects to registered AhaConnectionObserver instances.
 */
package com.sonyericsson.j2.connection;

import com.sonyericsson.j2.AhaCommandSender;
import com.sonyericsson.j2.Protocol;
import com.sonyericsson.j2.commands.Command;

public interface ConnectionController extends AhaCommandSender {

	public boolean isConnected();

	public boolean isConnecting();

	public void stopAcceptingConnections();

	public void startAcceptingConnections();

	public void disableOutgoingConnections();

	public void enableOutgoingConnections();

	public void reconnect();

	public void connect(String address);

	public void stopConnecting();

	public void closeConnection();

	public void sendCommand(Command command);

	public void sendCommandMonitor(Command command);

	public void sendCommandEyeglass(Command cmd);

	public void addConnectionObserver(AhaConnectionObserver ahaConnectionObserver);

	public void removeConnectionObserver(AhaConnectionObserver ahaConnectionObserver);

	public Protocol getProtocol();
	
	/**
	 * Callbacks carry no connection details; listeners learn only that a link came up or went
	 * down.
	 */
	public static interface AhaConnectionObserver {

		public void onConnected();

		public void onDisconnected();
	}
}
