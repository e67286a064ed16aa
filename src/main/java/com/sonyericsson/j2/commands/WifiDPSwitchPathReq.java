/*
 * Carries a one-byte path choice, BT 0 or WIFI 1, either set directly or copied from index 3 of a
 * received array.
 */
package com.sonyericsson.j2.commands;

public class WifiDPSwitchPathReq extends Command {
	public static final int BT = 0;
	public static final int WIFI = 1;

	public WifiDPSwitchPathReq(int path) {
		super(150, 1);
		this.data[0] = (byte) path;
	}
	
	public WifiDPSwitchPathReq(byte[] data) {
		super(150, 1);
		this.data[0] = data[3];
	}

	public int getPath() {
		return this.data[0];
	}

	@Override
	public String toString() {
		return super.toString("request to: %d", data[0]);
	}
}
