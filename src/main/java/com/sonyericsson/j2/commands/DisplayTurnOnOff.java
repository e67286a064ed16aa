/*
 * Carries one payload byte holding the display state (0 off, 1 on, 2 temporarily on), set from a
 * boolean, a raw int, or byte 3 of a received frame.
 */
package com.sonyericsson.j2.commands;

public class DisplayTurnOnOff extends Command
{
	public static final int DISPLAY_TURN_OFF = 0;

	public static final int DISPLAY_TURN_ON = 1;

	public static final int DISPLAY_TURN_TEMPORARY_ON = 2;

	public DisplayTurnOnOff(boolean onoff)
	{
		super(COMMAND_DISPLAY_TURN_ON, 1);
		// true maps to 1 and false to 0; the temporary-on value can only be sent through the int
		// constructor.
		data[0] = (byte) (onoff ? DISPLAY_TURN_ON : DISPLAY_TURN_OFF);
	}

	public DisplayTurnOnOff(int onoff)
	{
		super(COMMAND_DISPLAY_TURN_ON, 1);
		data[0] = (byte) onoff;
	}

	public DisplayTurnOnOff(byte[] bytes)
	{
		super(COMMAND_DISPLAY_TURN_ON, 1);
		data[0] = bytes[3];
	}

	public int getDisplayTurnOnOff()
	{
		return data[0];
	}

	@Override
	public String toString()
	{
		return super.toString("state=%d", data[0]);
	}
}
