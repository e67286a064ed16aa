/*
 * Builds the reply carrying one image piece: block and subblock as big-endian ints, followed by
 * the block bytes, so a 256-byte block gives a 264-byte payload.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class FotaImageResponse extends Command
{
	public FotaImageResponse(int block, int subblock, byte[] blockData)
	{
		super(COMMAND_FOTA_IMAGE_RES, blockData.length + 8);
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putInt(block);
		bb.putInt(subblock);
		bb.put(blockData);
	}
}
