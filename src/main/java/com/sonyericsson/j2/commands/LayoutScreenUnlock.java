/*
 * Command 226, with no fields and no payload data written.
 */
package com.sonyericsson.j2.commands;

public class LayoutScreenUnlock extends Command {

    public LayoutScreenUnlock() {
        super(226, 0);
    }

}
