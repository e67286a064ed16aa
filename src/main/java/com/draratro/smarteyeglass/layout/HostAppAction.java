/*
 * Base for host actions with a delay and a duration: subclasses perform the action against a
 * renderer, and by default contribute no bytes and ignore cancel.
 */
package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.commands.LayoutEventNotify;

/**
 * HostAppAction class
 *
 */
public abstract class HostAppAction {

    protected int delay;
    protected int duration;

    protected byte[] emptyBytes = {};

    protected HostAppAction(int delay, int duration) {
        this.delay = delay;
        this.duration = duration;
    }

    public byte[] getData() {
        return emptyBytes;
    }

    public void cancel() {
    }

    public abstract boolean action(Renderer renderer, int startOffset, LayoutEventNotify notify);

}
