/*
 * Pairs an entry state, an exit state and an event type with an ordered list of host actions, and
 * serializes the block by joining each action's bytes in list order.
 */
package com.draratro.smarteyeglass.layout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *<pre>
 * Class that represents an action block.
 *
 * An action block is a sequence of actions
 *
 *</pre>
 */
public class ActionBlock {
    protected int inState;
    protected int outState;
    protected int eventType;
    protected List<HostAppAction> mActionList = new ArrayList<HostAppAction>();

    public ActionBlock(int state1, int state2, int type) {
        inState = state1;
        outState = state2;
        eventType = type;

    }

    public int getInState() {
        return inState;
    }

    public int getOutState() {
        return outState;
    }

    public int getEventType() {
        return eventType;
    }

    public void addAction(HostAppAction action) {
        mActionList.add(action);
    }

    public List<HostAppAction> getActionList() {
        return mActionList;
    }

    public byte[] getActionData() {
        // The buffer is fixed at 2000 bytes, so if the actions' bytes add up to more than that,
        // put throws BufferOverflowException; flip then limits the copy to the bytes actually
        // written.
        ByteBuffer buf = ByteBuffer.allocate(2000);

        for(HostAppAction action : mActionList) {
            buf.put(action.getData());
        }
        buf.flip();
        byte[] ret = new byte[buf.limit()];
        buf.get(ret);

        return ret;
    }
}
