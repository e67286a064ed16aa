/*
 * Builds the command lists that place and remove layout objects. Sub-commands collect in one queue
 * and ready-made commands in another. getQueuedCommand packs the sub-commands into
 * LayoutPlaceRemoveCommand objects, each kept under the size limit. It then appends the plain
 * commands and, when asked and more than one packed command was needed, wraps everything in a
 * screen lock and unlock. initializeScene runs the same packing on sub-commands from
 * createInitSubCmd, which adds none here.
 */
package com.draratro.smarteyeglass.layout;

import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand;
import com.sonyericsson.j2.commands.LayoutScreenLock;
import com.sonyericsson.j2.commands.LayoutScreenUnlock;
import com.sonyericsson.j2.commands.layout.LayoutRemoveAction;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImageData;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImgObj;
import com.sonyericsson.j2.commands.layout.LayoutRemoveState;
import com.sonyericsson.j2.commands.layout.LayoutSubCommand;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/** Layout Place/Remove command generator.
 *
 */
public class PlaceRemoveCommandMaker {
    /**
     * Size bound for one packed command: a sub-command joins only while the running length stays
     * strictly below this.
     */
    protected static final int COMMAND_SIZE_LIMIT = 59000;
    /**
     * Only stored and returned here.
     */
    protected int loadingId = 0;
    protected Queue<LayoutSubCommand> layoutComandQueue;
    protected Queue<Command> commandQueue;

    /**
     * Constructor
     */
    public PlaceRemoveCommandMaker() {
        layoutComandQueue = new ArrayDeque<LayoutSubCommand>();
        commandQueue = new ArrayDeque<Command>();
    }

    /**
     * Clear queued command
     */
    public void clear() {
        layoutComandQueue.clear();
        commandQueue.clear();
    }

    public int getLoadingId() {
        return loadingId;
    }

    public void setLoadingId(int loadingId) {
        this.loadingId = loadingId;
    }

    public List<Command> initializeScene(Scene scene) {
        Queue<LayoutSubCommand> queue = new ArrayDeque<LayoutSubCommand>();
        createInitSubCmd(scene, queue);
        List<Command> cmdList = makeCommandList(queue);
        return cmdList;
    }

    /**
     * Packs greedily in queue order and drains the queue it is given. For example, if a command
     * reports 30000 after its first sub-command and the next has 25000, then 55000 < 59000 and
     * they share a command. A further 10000 would give 65000, so it starts a new command.
     */
    protected List<Command> makeCommandList(Queue<LayoutSubCommand> queue) {
        List<Command> cmdList = new ArrayList<Command>();
        LayoutSubCommand subCmd;

        subCmd = queue.poll();
        while( subCmd != null ) {
            LayoutPlaceRemoveCommand cmd = new LayoutPlaceRemoveCommand();
            // The do-while adds the first sub-command without any size check, so a single
            // oversized sub-command still gets its own command. An empty queue yields an empty
            // list.
            do{
                cmd.addSubCommand(subCmd);
                subCmd = queue.poll();
            } while( subCmd != null &&
                    (cmd.getLength()+subCmd.getLength() < COMMAND_SIZE_LIMIT)
                );
            cmdList.add(cmd);
        }

        return cmdList;
    }

    /**
     * Adds nothing here, so initializeScene returns an empty list.
     */
    protected void createInitSubCmd(Scene scene, Queue<LayoutSubCommand> queue) {
    }

    public List<Command> getQueuedCommand(boolean enableScreenLock) {
        // Polling empties layoutComandQueue, and commandQueue is cleared below, so each queued
        // item is returned once.
        List<Command> commandList = makeCommandList(layoutComandQueue);
        // Only the packed layout commands count toward the lock decision; plain commands never
        // trigger it.
        boolean needScreenLock = (commandList.size() > 1) ? true : false;
        commandList.addAll(commandQueue);
        commandQueue.clear();
        if (enableScreenLock && needScreenLock) {
            // Wrap split layout commands with screen lock/unlock.
            commandList.add(0, new LayoutScreenLock());
            commandList.add(new LayoutScreenUnlock());
        }
        return commandList;
    }

    public void addCommand(Command command) {
        // Null commands are ignored here and in addSubCommand; the addRemove methods below always
        // add a new sub-command.
        if (command != null) commandQueue.add(command);
    }

    public void addSubCommand(LayoutSubCommand subCommand) {
        if (subCommand != null) layoutComandQueue.add(subCommand);
    }

    public void addRemoveAction(int state, int action) {
        layoutComandQueue.add(new LayoutRemoveAction(state, action));
    }

    public void addRemoveImgObj(int objId) {
        layoutComandQueue.add(new LayoutRemoveImgObj(objId));
    }

    public void addRemoveImageData(int imageKey) {
        layoutComandQueue.add(new LayoutRemoveImageData(imageKey));
    }

    public void addRemoveState(int state) {
        layoutComandQueue.add(new LayoutRemoveState(state));
    }

}
