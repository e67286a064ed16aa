/*
 * Carries a one-byte display mask mode, built from an int for sending or taken from a received
 * frame.
 */
package com.sonyericsson.j2.commands;

public class DisplayMaskSelect extends Command
{
	public DisplayMaskSelect(int mode)
	{
		super(COMMAND_DISPLAY_MASK_SELECT, 1);
		data[0] = (byte) mode;
	}

	public DisplayMaskSelect(byte[] bytes)
	{
		super(COMMAND_DISPLAY_MASK_SELECT, 1);
		// Index 3 is the first payload byte, after the 3-byte header.
		data[0] = bytes[3];
	}

	public int getDisplayMaskSelect()
	{
		return data[0];
	}

	@Override
	public String toString()
	{
		return super.toString("mode=%d", data[0]);
	}
}
