/*
 * Carries a viewport position as two big-endian 32-bit ints, x then y, in an 8-byte payload. It is
 * built from coordinates or parsed after a received frame's 3-byte header.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutChangeViewport extends Command
{
	int x;

	int y;

	public LayoutChangeViewport(int x, int y)
	{
		super(COMMAND_CHANGE_VIEWPORT, 8);
		this.x = x;
		this.y = y;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putInt(x);
		bb.putInt(y);
	}

	public LayoutChangeViewport(byte[] array)
	{
		super(COMMAND_CHANGE_VIEWPORT, 8);
		// A frame with fewer than 8 payload bytes makes getInt throw BufferUnderflowException.
		ByteBuffer bb = getByteBuffer(array, true);
		this.x = bb.getInt();
		this.y = bb.getInt();
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	@Override
	public String toString()
	{
		return super.toString("X=%d, Y=%d", x, y);
	}
}
