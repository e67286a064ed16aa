/*
 * Holds a 92-byte little-endian firmware status record: three 32-bit values, two 32-byte CRC
 * blocks and a version string. The no-argument constructor writes a fixed record into data, with
 * both ROM values set to 1, zero updated blocks, zeroed CRCs and the default version padded with
 * zeros to 16 bytes. The byte[] constructor parses a received frame into the fields that the
 * getters return. The sizes add up as 4+4+4+32+32+16 = 92.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class FotaStatus extends Command
{
	private int externalRomOK;

	private int internalRomOK;

	private int updatedBlockNum;

	/**
	 * Sized to 32 so that each bb.get reads exactly 32 bytes of CRC.
	 */
	private byte[] internalCRC = new byte[32];

	private byte[] externalCRC = new byte[32];

	private String version = "1.00.1.00.2.001";

	public FotaStatus()
	{
		super(COMMAND_FOTA_STATUS, 92);
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length).order(ByteOrder.LITTLE_ENDIAN);

		bb.putInt(0x01); // externalRomOK
		bb.putInt(0x01); // internalRomOK
		bb.putInt(0x00); // updatedBlockNum
		bb.put(internalCRC);
		bb.put(externalCRC);
		byte[] str = version.getBytes();
		bb.put(str);
		// Pads the version out to 16 bytes so the payload ends at byte 92; a version of 16 or more
		// bytes gets no padding.
		for(int i = str.length ; i < 16; i++ )
			bb.put((byte)0);
	}

	public FotaStatus(byte[] input) throws IOException
	{
		super(COMMAND_FOTA_STATUS, 92);
		ByteBuffer bb = getByteBuffer(input, true).order(ByteOrder.LITTLE_ENDIAN);
		externalRomOK = bb.getInt();
		internalRomOK = bb.getInt();
		updatedBlockNum = bb.getInt();
		bb.get(internalCRC);
		bb.get(externalCRC);

		// Every byte after the CRCs becomes version text, so the string's length follows the
		// received frame rather than the 92 allocated bytes.
		int remain = bb.remaining();
		byte[] strBuf = new byte[remain];
		bb.get(strBuf);
		// The last byte is overwritten with a space, and the replace below then removes it along
		// with every other space in the text.
		strBuf[strBuf.length - 1] = 0x20;
		version = new String(strBuf, Charset.forName("UTF-8"));
		version = version.replace(" ", "");
	}

	public boolean isExternalRomOK()
	{
		return externalRomOK != 0;
	}

	public boolean isInternalRomOK()
	{
		return internalRomOK != 0;
	}

	public int getUpdatedBlockNum()
	{
		return updatedBlockNum;
	}

	public byte[] getInternalCRC()
	{
		return internalCRC;
	}

	public byte[] getExternalCRC()
	{
		return externalCRC;
	}

	public String getVersion()
	{
		return version;
	}

	@Override
	public String toString()
	{
		return super.toString("exOK=%d inOK=%d blockNum=%d version=%s", externalRomOK, internalRomOK, updatedBlockNum,
				version);
	}
}
