/*
 * Names one piece of the firmware image by block and subblock, each a big-endian 32-bit int. It is
 * parsed from a received frame or built for sending as an 8-byte payload.
 */
package com.sonyericsson.j2.commands;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FotaImageRequest extends Command
{
	private final int block;

	private final int subblock;

	/**
	 * Reads the two ints right after the 3-byte header, leaving data null and length 0; a frame
	 * shorter than 11 bytes makes getInt throw BufferUnderflowException.
	 */
	public FotaImageRequest(byte[] command) throws IOException
	{
		super(COMMAND_FOTA_IMAGE_REQ);
		ByteBuffer bb = getByteBuffer(command, true);
		block = bb.getInt();
		subblock = bb.getInt();
	}

	public FotaImageRequest(int block, int subblock)
	{
		super(COMMAND_FOTA_IMAGE_REQ, 8);
		this.block = block;
		this.subblock = subblock;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putInt(block);
		bb.putInt(subblock);
	}

	public int getBlock()
	{
		return block;
	}

	public int getSubBlock()
	{
		return subblock;
	}

	@Override
	public String toString()
	{
		return super.toString("block=%d subblock=%d", block, subblock);
	}
}
