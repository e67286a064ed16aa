/*
 * Carries a host app event type as a big-endian 16-bit payload, built from an int for sending or
 * parsed from the bytes after a received frame's header.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutHostAppEvent extends Command
{
	int eventType;

	public LayoutHostAppEvent(int eventType)
	{
		super(COMMAND_HOSTAPP_EVENT, 2);
		this.eventType = eventType;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putShort((short) eventType);
	}

	public LayoutHostAppEvent(byte[] array)
	{
		super(COMMAND_HOSTAPP_EVENT, 2);
		ByteBuffer bb = getByteBuffer(array, true);
		// getShort sign-extends, so values above 32767 read back negative; for example, 0x8001
		// gives -32767.
		eventType = bb.getShort();
	}

	public int getEventType()
	{
		return eventType;
	}

	@Override
	public String toString()
	{
		return super.toString("EVENTTYPE=%d", eventType);
	}
}
