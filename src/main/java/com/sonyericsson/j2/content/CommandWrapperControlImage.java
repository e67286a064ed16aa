package com.sonyericsson.j2.content;

import com.sonyericsson.j2.commands.Command;

import java.util.LinkedList;
import java.util.List;

/**
 * The command control image specific when handling commands.
 */
public class CommandWrapperControlImage extends ControlImage {

    /**
     * Commands keep the order in which they were added.
     */
    private LinkedList<Command> mCommandList;

    /**
     * Constructs a new instance of CommandWrapperControlImage.
     */
    public CommandWrapperControlImage() {
        super(null, 0, 0, 0, 0);
        mCommandList = new LinkedList<Command>();
    }
    /**
     * Add command to list.
     * @param cmd the command to add.
     */
    public void addCommand(final Command cmd) {
        mCommandList.add(cmd);
    }

    /**
     * Get the list of commands.
     * @return the command list.
     */
    public final List<Command> getCommandList() {
        // Returns the internal list itself, so changes made through it change this object.
        return mCommandList;
    }
}
