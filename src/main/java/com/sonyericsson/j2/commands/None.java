/*
 * Command 0 with no payload; the buffer argument is ignored.
 */
package com.sonyericsson.j2.commands;

public class None extends Command {

    public None(byte[] buffer) {
        super(0, 0);
    }

    public None() {
        super(0);
    }

}
