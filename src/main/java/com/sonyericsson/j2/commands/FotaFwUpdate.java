/*
 * Sends a 4-byte payload holding a flag as a big-endian int; the no-argument constructor sends
 * four zero bytes.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class FotaFwUpdate extends Command
{
	public FotaFwUpdate()
	{
		super(COMMAND_FOTA_FW_UPDATE, 4);
	}

	public FotaFwUpdate(int flag)
	{
		super(COMMAND_FOTA_FW_UPDATE, 4);
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putInt(flag);
	}
}
