/*
 * Carries the one-byte path answer, BT 0 or WIFI 1, either set directly or copied from index 3 of
 * a received array.
 */
package com.sonyericsson.j2.commands;

public class WifiDPSwitchPathRes extends Command {
	public static final int BT = 0;
	public static final int WIFI = 1;

	public WifiDPSwitchPathRes(int path) {
		super(151, 1);
		this.data[0] = (byte) path;
	}

	public int getPath() {
		return this.data[0];
	}

	public WifiDPSwitchPathRes(byte[] data) {
		super(151, 1);
		this.data[0] = data[3];
	}

	@Override
	public String toString() {
		return super.toString("request to: %d", data[0]);
	}
}
