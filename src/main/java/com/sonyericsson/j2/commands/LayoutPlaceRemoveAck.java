/*
 * Command 232, constructed from that value alone, with no payload fields.
 */
package com.sonyericsson.j2.commands;

public class LayoutPlaceRemoveAck extends Command {

    public LayoutPlaceRemoveAck() {
        super(232);
    }

}
