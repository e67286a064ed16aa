/*
 * Carries a layout state id as a big-endian 16-bit payload, built from an int or parsed from a
 * received frame.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutChangeState extends Command
{
	int state;

	public LayoutChangeState(int state)
	{
		super(COMMAND_CHANGE_STATE, 2);
		this.state = state;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putShort((short) state);
	}

	public LayoutChangeState(byte[] array)
	{
		super(COMMAND_CHANGE_STATE, 2);
		ByteBuffer bb = getByteBuffer(array, true);
		// getShort sign-extends, so a received 0xFFFF reads as -1; sending keeps only the low 16
		// bits of the int.
		state = bb.getShort();
	}

	public int getState()
	{
		return state;
	}

	@Override
	public String toString()
	{
		return super.toString("STATE=%d", state);
	}
}
