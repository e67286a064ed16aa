/*
 * Builds the Wi-Fi connect request by packing the SSID, passphrase, optional GO, DNS and gateway
 * addresses, the required STA address, the subnet mask, channel, port and PSK into the inherited
 * data array at fixed offsets, or by reading one back from received bytes. The four fields only
 * feed toString.
 */
package com.sonyericsson.j2.commands;

import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class WifiConnectReq extends Command {
	private int mPortNum;
	private String mSSID;
	private short mFreq;
	private String mIPAddress;

	/**
	 * Constructor
	 * 
	 * @param ssid
	 *            GO SSID
	 * @param passphrase
	 * @param psk
	 * @param goAddress
	 *            GO IP
	 * @param staAddress
	 *            STA IP
	 * @param subnetMask
	 * @param dnsServer
	 * @param gateway
	 * @param gOChannel
	 * @param acceptPortNum
	 */
	public WifiConnectReq(String ssid, String passphrase, String psk, Inet4Address goAddress, Inet4Address staAddress,
			Inet4Address subnetMask, Inet4Address dnsServer, Inet4Address gateway, short gOChannel, int acceptPortNum) {
		super(148, 184);

		// Zeroing first leaves zero bytes after an SSID or passphrase shorter than its region, and
		// in any unused space.
		Arrays.fill(data, (byte) 0); // fill all data with 0
		System.arraycopy(ssid.getBytes(), 0, data, 0, ssid.getBytes().length);
		System.arraycopy(passphrase.getBytes(), 0, data, 32, passphrase.getBytes().length);

		byte[] noneAddress = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

		// Addresses start at offset 96 (32*2 + 16*2), after the SSID at 0 and the passphrase at
		// 32, and the puts land big-endian in this order: GO 96, STA 100, mask 104, DNS 108,
		// gateway 112, channel 116, port 118, PSK from 120.
		ByteBuffer bb = ByteBuffer.wrap(data, 32 * 2 + 16 * 2, data.length - 32 * 2 - 16 * 2);
		if (goAddress != null) {
			bb.put(goAddress.getAddress());
		} else {
			bb.put(noneAddress);
		}

		if (staAddress != null) {
			bb.put(staAddress.getAddress());
		} else {
			throw new IllegalArgumentException("must set sta address");
		}
		bb.put(subnetMask.getAddress());
		if (dnsServer != null) {
			bb.put(dnsServer.getAddress());
		} else {
			bb.put(noneAddress);
		}

		if (gateway != null) {
			bb.put(gateway.getAddress());
		} else {
			bb.put(noneAddress);
		}

		bb.putShort(gOChannel);
		// Only the low 16 bits are kept, so port 50000 (0xC350) is stored as the bytes C3 50.
		bb.putShort((short) (acceptPortNum & 0xffff));
		bb.put(psk.getBytes());

		this.mSSID = ssid;
		if (staAddress != null)
			this.mIPAddress = staAddress.toString();
		this.mPortNum = acceptPortNum;
		this.mFreq = gOChannel;
	}

	public WifiConnectReq(byte[] data) {
		super(148, 120);
		// Skips the first three bytes of the received array. The SSID is decoded from its whole
		// 32-byte region, so any zero padding stays in the string as NUL characters.
		System.arraycopy(data, 3, this.data, 0, this.data.length);
		this.mSSID = new String(this.data, 0, 32, Charset.forName("UTF-8"));
	}

	@Override
	public String toString() {
		return super.toString("ssid:%s, freq:%d, ipAddr:%s, port:%d", mSSID, mFreq, mIPAddress, mPortNum);
	}
}
