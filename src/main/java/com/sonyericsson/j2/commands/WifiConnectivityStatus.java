/*
 * Carries a one-byte connectivity status (DISCONNECTING 0 to UNKNOWN 4), either set directly or
 * copied from index 3 of a received array. getStatus returns that byte sign-extended.
 */
package com.sonyericsson.j2.commands;

public class WifiConnectivityStatus extends Command {
	public static final int DISCONNECTING = 0;
	public static final int DISCONNECTED = 1;
	public static final int CONNECTING = 2;
	public static final int CONNECTED = 3;
	public static final int UNKNOWN = 4;

	public WifiConnectivityStatus(int status) {
		super(149, 1);
		this.data[0] = (byte) status;
	}

	public WifiConnectivityStatus(byte[] data) {
		super(149, 1);
		this.data[0] = data[3];
	}

	public int getStatus() {
		return data[0];
	}

	@Override
	public String toString() {
		return super.toString("status: %d", data[0]);
	}
}
