/*
 * Builds a payload of the 272-byte header followed by a 4-byte starting block number, 276 bytes in
 * all.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class FotaRecipe extends Command
{
	public static final int REQUIRE_HEADER_SIZE = 272;

	private int startBlockNum;

	public FotaRecipe(byte[] header, int blockNum)
	{
		super(COMMAND_FOTA_RECIPE, REQUIRE_HEADER_SIZE + 4);
		assert (header.length == REQUIRE_HEADER_SIZE);

		startBlockNum = blockNum;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.put(header);

		// The block number is written least significant byte first, unlike the big-endian ints in
		// other commands; for example, 258 becomes 0x02 0x01 0x00 0x00.
		byte[] blockNumArray = { (byte) (blockNum & 0xFF), (byte) (blockNum >> 8 & 0xFF), (byte) (blockNum >> 16 & 0xFF),
				(byte) (blockNum >> 24 & 0xFF) };
		bb.put(blockNumArray);
	}

	@Override
	public String toString()
	{
		return super.toString("startBlockNum=%d", startBlockNum);
	}
}
