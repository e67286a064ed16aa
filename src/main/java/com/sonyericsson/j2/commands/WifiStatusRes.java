/*
 * Carries a one-byte Wi-Fi enable status (DISABLING 0 to UNKNOWN 4), either set directly or copied
 * from index 3 of a received array.
 */
package com.sonyericsson.j2.commands;

public class WifiStatusRes extends Command {
	public static final int DISABLING = 0;
	public static final int DISABLED = 1;
	public static final int ENABLING = 2;
	public static final int ENABLED = 3;
	public static final int UNKNOWN = 4;

	public WifiStatusRes(int status) {
		super(145, 1);
		data[0] = (byte) status;
	}

	/**
	 * Masking with 0xFF yields 0 to 255, so a byte above 127 is not returned as a negative value.
	 */
	public int getStatus() {
		return (data[0] & 0x000000FF);
	}

	public WifiStatusRes(byte[] data) {
		super(145, 1);
		this.data[0] = data[3];
	}

	@Override
	public String toString() {
		return super.toString("status: %d", data[0] & 0x000000FF);
	}
}
