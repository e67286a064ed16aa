/*
 * Has no fields of its own and only passes 146 and 0 to the Command constructor.
 */
package com.sonyericsson.j2.commands;

public class WifiStatusTurnOnReq extends Command {
	public WifiStatusTurnOnReq() {
		super(146, 0);
	}
}
