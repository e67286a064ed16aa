/*
 * Sends a call operation code as a big-endian 16-bit payload; only the low 16 bits of the int are
 * kept.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutHfpCall extends Command
{
	private int operation;

	public LayoutHfpCall(int operation)
	{
		super(COMMAND_HFP_CALL, 2);
		this.operation = operation;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putShort((short) operation);
	}

	@Override
	public String toString()
	{
		return super.toString("OPERATION=%d", operation);
	}
}
