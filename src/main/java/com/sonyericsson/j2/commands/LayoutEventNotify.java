/*
 * Carries an event type and the resulting state id as two big-endian 16-bit values. It is built
 * for sending as a 4-byte payload or parsed from a received frame.
 */
package com.sonyericsson.j2.commands;

import java.nio.ByteBuffer;

public class LayoutEventNotify extends Command
{
	int eventType;

	int resultStateId;

	public LayoutEventNotify(byte[] array)
	{
		// The parsing path uses the id-only constructor, so length stays 0 and data null, and
		// toString then reports LEN=0.
		super(COMMAND_EVENT_NOTIFY);
		ByteBuffer bb = getByteBuffer(array, true);
		// Masking with 0xFFFF reads the values as unsigned, so the bytes 0xFF 0xFE give 65534
		// rather than -2.
		this.eventType = bb.getShort() & 0xFFFF;
		this.resultStateId = bb.getShort() & 0xFFFF;
	}

	public LayoutEventNotify(int eventType, int resultStateId)
	{
		super(COMMAND_EVENT_NOTIFY, 4);
		this.eventType = eventType;
		this.resultStateId = resultStateId;
		ByteBuffer bb = ByteBuffer.wrap(data, 0, data.length);
		bb.putShort((short) eventType);
		bb.putShort((short) resultStateId);
	}

	public int getEventType()
	{
		return eventType;
	}

	public int getResultStateId()
	{
		return resultStateId;
	}

	@Override
	public String toString()
	{
		return super.toString("eventtype=%d, resultstateid=%d", eventType, resultStateId);
	}
}
