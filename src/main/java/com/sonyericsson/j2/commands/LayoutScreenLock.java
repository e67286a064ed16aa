/*
 * Command 225, with no fields and no payload data written.
 */
package com.sonyericsson.j2.commands;

public class LayoutScreenLock extends Command {

    public LayoutScreenLock() {
        super(225, 0);
    }
}
