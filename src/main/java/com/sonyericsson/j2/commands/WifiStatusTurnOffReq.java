/*
 * Has no fields of its own and only passes 147 and 0 to the Command constructor.
 */
package com.sonyericsson.j2.commands;

public class WifiStatusTurnOffReq extends Command {
	public WifiStatusTurnOffReq() {
		super(147, 0);
	}
}
