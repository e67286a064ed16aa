/*
 * Has no fields of its own and only passes 144 and 0 to the Command constructor.
 */
package com.sonyericsson.j2.commands;

public class WifiStatusReq extends Command {
	public WifiStatusReq() {
		super(144, 0);
	}
}
