package com.draratro.smarteyeglass.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.SparseArray;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.scene.TelephonyBaseLevel;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.LayoutChangeState;
import com.sonyericsson.j2.commands.LayoutChangeViewport;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;
import com.sonyericsson.j2.commands.LayoutInit;
import com.sonyericsson.j2.commands.LayoutPlaceRemoveCommand;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.commands.layout.LayoutPlaceAction;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.commands.layout.LayoutPlaceState;
import com.sonyericsson.j2.commands.layout.LayoutRemoveAction;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImageData;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImgObj;
import com.sonyericsson.j2.commands.layout.LayoutRemoveState;
import com.sonyericsson.j2.content.AhaImage;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The Class Scene.
 */
public abstract class Scene {

    /** The Constant ANIM_OBJID. */
    public static final int ANIM_OBJID = 4;

    /** The Constant SCREEN_HEIGHT. */
    public static final int SCREEN_HEIGHT = 138;

    /** The Constant SCREEN_WIDTH. */
    public static final int SCREEN_WIDTH = 419;

    /** The Constant VOICEINPUTICON_OBJID. */
    public static final int VOICEINPUTICON_OBJID = 5;

    /** The renderer. */
    protected Renderer mRenderer;

    /** The maker. */
    protected PlaceRemoveCommandMaker maker = new PlaceRemoveCommandMaker();

    /** The record command. */
    private boolean recordCommand = false;

    /** The action block list. */
    private List<ActionBlock> actionBlockList = new ArrayList<ActionBlock>();

    /** The image object array. */
    private SparseArray<ImageObject> imageObjectArray = new SparseArray();

    /** The loading image obj. */
    private ImageObject loadingImageObj = null;

    /** The voice text input img obj. */
    private ImageObject voiceTextInputImgObj = null;

    /** The state list. */
    private SparseArray<State> stateList = new SparseArray<State>();

    /** Current viewport position. */
    protected int viewPosX;

    protected int viewPosY;

    /** The current state. */
    private int currentState;

    /** The mask mode. */
    protected int maskMode = 0;

    /** The start camera. */
    protected boolean startCamera = false;

    protected boolean mVoiceIconEnable = false;

    protected final AccessoryState mAccessoryState;

    protected final LayoutFunction mLayoutFunction;
    protected final Context mContext;

    /** The image factory. */
    protected final MisiImageFactory imageFactory;

    /**
     * Instantiates a new scene.
     *
     * @param x the x
     * @param y the y
     * @param initState the initial state
     * @param accessoryState the accessory info
     * @param layoutFunction the layout function
     * @param imageFactory the image factory
     * @param context the context
     */
    public Scene(final int x, final int y, final int initState, final AccessoryState accessoryState,
            final LayoutFunction layoutFunction, final MisiImageFactory imageFactory, final Context context) {
        this.viewPosX = x;
        this.viewPosY = y;
        this.mAccessoryState = accessoryState;
        this.mLayoutFunction = layoutFunction;
        this.imageFactory = imageFactory;
        // The state list starts empty, so the first setState call overwrites this value with its
        // own state number.
        this.currentState = initState;
        this.mContext = context;
        clearScene();
    }

    /**
     * Sets the renderer.
     *
     * @param renderer the new renderer
     */
    public void setRenderer(final Renderer renderer) {
        this.mRenderer = renderer;
    }

    /**
     * Gets the renderer.
     *
     * @return the renderer
     */
    public Renderer getRenderer() {
        return mRenderer;
    }

    /**
     * Gets the view pos x.
     *
     * @return the view pos x
     */
    public int getViewPosX() {
        return viewPosX;
    }

    /**
     * Gets the view pos y.
     *
     * @return the view pos y
     */
    public int getViewPosY() {
        return viewPosY;
    }

    /**
     * Sets the view pos x.
     *
     * @param viewPosX the new view pos x
     */
    public void setViewPosX(final int viewPosX) {
        this.viewPosX = viewPosX;
    }

    /**
     * Sets the view pos y.
     *
     * @param viewPosY the new view pos y
     */
    public void setViewPosY(final int viewPosY) {
        this.viewPosY = viewPosY;
    }

    /**
     * Sets the mask mode.
     *
     * @param maskMode the new mask mode
     */
    public void setMaskMode(final int maskMode) {
        this.maskMode = maskMode;
    }

    /**
     * Gets the mask mode.
     *
     * @return the mask mode
     */
    public int getMaskMode() {
        return maskMode;
    }

    /**
     * Debug log str of the scene.
     *
     * @return the string
     */
    public abstract String getLogStr();

    /**
     * Gets the scene log str.
     *
     * @return the scene log str
     */
    public abstract String getSceneLogStr();

    /**
     * Gets the state list.
     *
     * @return the state list
     */
    public final SparseArray<State> getStateList() {
        return stateList;
    }

    /**
     * Gets the current state num.
     *
     * @return the current state num
     */
    public int getCurrentStateNum() {
        return currentState;
    }

    /**
     * Gets the state.
     *
     * @param stateNum the state num
     * @return the state object
     */
    public State getState(final int stateNum) {
        return stateList.get(stateNum);
    }

    /**
     * Gets the jog current position.
     *
     * @return the jog current pos
     */
    public int getJogCurrentPos() {
        // Returns 0 when the current state is not in the list.
        int pos = 0;
        State state = stateList.get(currentState);
        if (state != null) {
            pos = state.getJogPosition();
        } else {
            AhaLog.d("cannot find state: %d", currentState);
        }
        return pos;
    }

    /**
     * Sets the state.
     *
     * @param state the state
     * @param min the min
     * @param max the max
     * @param init the init
     */
    public void setState(final int state, final int min, final int max, final int init) {
        setState(state, min, max, init, 0);
    }

    /**
     * Sets the state.
     *
     * @param state the state Number
     * @param min the jogShuttle Min Position
     * @param max the jogShuttle Max Position
     * @param init the jogShuttle Init Position
     * @param option the State Option
     */
    public void setState(final int state, final int min, final int max, final int init, final int option) {

        // The first state added to an empty list becomes the current state; later calls leave it
        // alone. Adding a number that already exists replaces that state.
        if (stateList.size() == 0) {
            currentState = state;
        }

        stateList.put(state, new State(state, min, max, init, option));

        if (recordCommand == true) {
            LayoutPlaceState cmd = new LayoutPlaceState();
            cmd.addState(state, init, min, max, option);
            maker.addSubCommand(cmd);
        }
    }

    /**
     * Removes a state from states list.
     *
     * @param stateNum state number to remove
     */
    public void removeState(final int stateNum) {
        // Never queues a remove command, even while recording.
        stateList.delete(stateNum);
    }

    /**
     * Sets the jog current pos.
     *
     * @param pos the new jog current pos
     */
    public void setJogCurrentPos(final int pos) {
        // Does nothing when the current state is not in the list.
        State item = stateList.get(currentState);
        if (item != null) {
            item.setJogPosition(pos);
        }
    }

    /**
     * While recording, scene changes also queue matching commands on maker. Otherwise only the
     * local data changes.
     */
    public void startRecordCommand() {
        recordCommand = true;
    }

    /**
     * Ends recording and, if asked, sends everything queued. Returns true whenever commands were
     * queued, even when no renderer is set to send them. Returns false when needSend is false.
     */
    public boolean finishRecordCommand(final boolean needSend) {
        recordCommand = false;
        if (needSend == true) {
            List<Command> cmd = maker.getQueuedCommand(true);
            if (cmd.size() > 0) {
                if (mRenderer != null) {
                    mRenderer.sendCommand(cmd);
                } else {
                    AhaLog.d("mRenderer is " + mRenderer + " !!");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Like finishRecordCommand, but the result is the renderer's answer. It is false when nothing
     * was queued or no renderer is set.
     */
    public boolean finishRecordCommandLowPriority(final boolean needSend) {
        recordCommand = false;
        boolean rc = false;
        if (needSend == true) {
            List<Command> cmd = maker.getQueuedCommand(true);
            if (cmd.size() > 0) {
                if (mRenderer != null) {
                    rc = mRenderer.sendCommandLowPriority(cmd);
                } else {
                    AhaLog.d("mRenderer is " + mRenderer + " !!");
                }
            }
        }
        return rc;
    }

    public boolean isRecordingCommand() {
        return recordCommand;
    }

    /**
     * No layout commands go out without a renderer or while the accessory is in standby mode.
     */
    protected boolean isSendLayoutCommand() {
        if (mRenderer == null || mAccessoryState.getStandbyMode()) {
            return false;
        }
        return true;
    }

    /**
     * The state is looked up by the result id, so any jog step applies to the result state. Event
     * type 16 never changes currentState and never steps a jog. Types 4 and 22 step forward, 5 and
     * 23 step back.
     */
    public void applyEvent(final LayoutEventNotify eventObj) {
        State state = stateList.get(eventObj.getResultStateId());
        if (eventObj.getEventType() != 16) {
            currentState = eventObj.getResultStateId();
        }
        if (state != null) {
            switch (eventObj.getEventType()) {
                case 4:
                case 22:
                    state.incrementJogPos();
                    break;
                case 5:
                case 23:
                    state.decrementJogPos();
                    break;
            }
        }
    }

    public void addImageObject(final ImageObject obj) {

        imageObjectArray.put(obj.getObjId(), obj);

        // The object placement is queued before its image data.
        if (recordCommand == true) {
            LayoutPlaceImgObj cmd = obj.getLayoutPlaceImgObj();
            maker.addSubCommand(cmd);

            LayoutPlaceImageData cmd2 = obj.getLayoutPlaceImageData();

            maker.addSubCommand(cmd2);
        }
    }

    /**
     * Add Image Object with Callback
     *
     * @param obj Image Object
     * @param transaction the transaction number
     * @param type the image type
     */
    public void addImageObjectWithCallback(final ImageObject obj, final int transaction, final int type) {

        imageObjectArray.put(obj.getObjId(), obj);

        if (recordCommand == true) {
            LayoutPlaceImgObj cmd = obj.getLayoutPlaceImgObj();
            maker.addSubCommand(cmd);

            LayoutPlaceImageData cmd2 = obj.getLayoutPlaceImageData();

            cmd2.setImageTransaction(type, transaction);
            maker.addSubCommand(obj.getLayoutPlaceImageData());
        }
    }

    /**
     * Remove a image object.
     *
     * @param objId the id
     */
    public void removeImgObject(final int objId) {
        // Image data removal is queued before object removal, the same order
        // getClearScreenCommands uses.
        imageObjectArray.delete(objId);

        if (recordCommand == true) {
            maker.addRemoveImageData(objId);

            maker.addRemoveImgObj(objId);
        }
    }

    /**
     * Contains img object.
     *
     * @param objId the obj id
     * @return true, if successful
     */
    public boolean containsImgObject(final int objId) {
        return imageObjectArray.indexOfKey(objId) >= 0;
    }

    /**
     * Removes all image objects.
     */
    public void clearImageObjects() {
        imageObjectArray.clear();
    }

    /**
     * Gets the image object.
     *
     * @param objId the obj id
     * @return the image object
     */
    public ImageObject getImageObject(final int objId) {
        return imageObjectArray.get(objId);
    }

    /**
     * Gets the image object count.
     *
     * @return the image object count
     */
    public int getImageObjectCount() {
        return imageObjectArray.size();
    }

    /**
     * Adds action to the layout.
     *
     * @param inState the in state
     * @param eventType the event type
     * @param outState the out state
     * @param action the action
     */
    public void addAction(final int inState, final int eventType, final int outState,
            final HostAppAction action) {

        ActionBlock ab = new ActionBlock(inState, outState, eventType);
        ab.addAction(action);

        actionBlockList.add(ab);

        if (recordCommand == true) {
            LayoutPlaceAction cmd = new LayoutPlaceAction();

            byte[] data = ab.getActionData();

            // A block with empty action data still queues an empty LayoutPlaceAction.
            if (data.length > 0) {
                cmd.addActionBlock(ab.getInState(), ab.getEventType(), ab.getOutState(), data);
            }
            maker.addSubCommand(cmd);
        }
    }

    /**
     * 指定されたState, Eventに対するアクション定義を削除. State Eventの対応は1対nなので適当なものを一つ削除
     *
     * @param inState the in state
     * @param eventType the event type
     */
    public void removeAction(final int inState, final int eventType) {
        boolean discover = false;
        for (ActionBlock actionBlock : actionBlockList) {
            if (actionBlock.getEventType() == eventType && actionBlock.getInState() == inState) {
                // Removing inside the for-each is allowed only because the loop breaks right
                // after. Continuing would make the iterator throw ConcurrentModificationException.
                // Only the first matching block is removed.
                actionBlockList.remove(actionBlock);
                discover = true;
                break;
            }
        }

        // A remove command is queued only when recording is on and a block was actually found.
        if (recordCommand && discover) {
            maker.addSubCommand(new LayoutRemoveAction(inState, eventType));
        }
    }

    /**
     * Gets the action block list.
     *
     * @return the action block list
     */
    public List<ActionBlock> getActionBlockList() {
        return actionBlockList;
    }

    /**
     * Resets all contained states images and actions.
     */
    public void clearScene() {

        // 画像の登録解除
        loadingImageObj = null;
        // Does not reset currentState, the voice icon reference or commands already queued on
        // maker.
        imageObjectArray.clear();

        actionBlockList.clear();
        stateList.clear();
    }

    /**
     * Sets the loading image.
     *
     * @param imgobj the new loading image
     */
    public void setLoadingImage(final ImageObject imgobj) {
        this.loadingImageObj = imgobj;
    }

    /**
     * Gets the loading image.
     *
     * @return the loading image
     */
    public ImageObject getLoadingImage() {
        return loadingImageObj;
    }

    /**
     * adjust the jog position.
     *
     * @param jogPosition jog position
     * @return the position wrapped into the jog range of the current state
     */
    protected int adjustLoopPosition(final int jogPosition) {
        int currentPosition = jogPosition;

        State state = getState(getCurrentStateNum());
        if (state != null) {
            if (currentPosition < state.getJogMinPos()) {
                // Wraps a position one step past either end of the jog range. With min 0 and max
                // 9, -1 becomes 9 and 10 becomes 0.
                currentPosition = state.getJogMaxPos() + (currentPosition - state.getJogMinPos()) + 1;
            } else if (currentPosition > state.getJogMaxPos()) {
                currentPosition = state.getJogMinPos() + (currentPosition - state.getJogMaxPos() - 1);
            }
        } else {
            AhaLog.d("invalid state ,%d", getCurrentStateNum());
        }
        return currentPosition;
    }

    /**
     * Render current scene to the glass.
     *
     * @param init the init
     */
    public void renderScreen(final boolean init) {
        renderScreen(init, true, null);
    }

    /**
     * Synchronized, so concurrent renderScreen calls on one scene run one after another.
     */
    public synchronized void renderScreen(final boolean init, final boolean useLayoutInitCmd,
            final List<LayoutPlaceImageData> imageSendList) {
        if (mRenderer != null) {
            if (init == true) {
                // Drops anything recorded earlier, so the init batch holds only the full scene
                // description.
                maker.clear();
                @SuppressWarnings("unused")
                long start = System.currentTimeMillis();

                // state load
                LayoutPlaceState placeStateCmd = new LayoutPlaceState();
                // Init order: all states first, then the loading image with its data, then every
                // object without its data, then actions, and last the image data for objects
                // inside the viewport. Data for objects outside the viewport is held back until
                // after the first batch.
                for (int i = 0, len = stateList.size(); i < len; i++) {
                    State state = stateList.valueAt(i);

                    placeStateCmd.addState(state.getState(),
                        state.getJogPosition(),
                        state.getJogMinPos(),
                        state.getJogMaxPos(),
                        state.getOption());
                }
                maker.addSubCommand(placeStateCmd);

                // 画像の読み込み(loading画面に出す画像のみ、他はあとで)
                ImageObject img = getLoadingImage();
                if (img != null) {
                    maker.addSubCommand(img.getLayoutPlaceImgObj());
                    maker.addSubCommand(img.getLayoutPlaceImageData());
                    maker.setLoadingId(img.getObjId());
                } else {
                    maker.setLoadingId(0);
                }
                for (int i = 0; i < imageObjectArray.size(); i++) {
                    ImageObject imgobj = imageObjectArray.valueAt(i);
                    maker.addSubCommand(imgobj.getLayoutPlaceImgObj());
                }

                LayoutPlaceAction placeActionCmd = new LayoutPlaceAction();
                for (ActionBlock ab : actionBlockList) {
                    byte[] data = ab.getActionData();
                    if (data.length > 0) {
                        placeActionCmd.addActionBlock(ab.getInState(), ab.getEventType(), ab.getOutState(), data);
                    }
                }
                maker.addSubCommand(placeActionCmd);
                List<ImageObject> laterObjectList = new ArrayList<ImageObject>();
                // Viewport in scene coordinates. At viewPos (419, 0) it is Rect(419, 0, 838, 138).
                Rect screenRect = new Rect(viewPosX, viewPosY, viewPosX + SCREEN_WIDTH, viewPosY + SCREEN_HEIGHT);

                for (int i = 0; i < imageObjectArray.size(); i++) {
                    ImageObject imgobj = imageObjectArray.valueAt(i);
                    if (imgobj.isVisibleScreen(screenRect)) {
                        LayoutPlaceImageData cmdObj = imgobj.getLayoutPlaceImageData();
                        if (cmdObj != null) {
                            maker.addSubCommand(cmdObj);
                        }
                    } else {
                        laterObjectList.add(imgobj);
                    }
                }

                // LayoutInit and the ANIM_OBJID cross-face object go out before the queued batch.
                // Otherwise only a viewport change is sent ahead of it.
                if (useLayoutInitCmd) {
                    AhaLog.d("LayoutInit with x:%d, y:%d", viewPosX, viewPosY);
                    mRenderer.sendCommand(new LayoutInit(viewPosX, viewPosY, currentState));
                    mRenderer.sendCommand(new LayoutPlaceRemoveCommand()
                            .addSubCommand(new LayoutPlaceImgObj()
                                    .addCrossFaceImage(ANIM_OBJID, SCREEN_WIDTH, SCREEN_HEIGHT)));
                } else {
                    AhaLog.d("LayoutViewport with x:%d, y:%d", viewPosX, viewPosY);
                    mRenderer.sendCommand(new LayoutChangeViewport(viewPosX, viewPosY));
                }
                mRenderer.sendCommand(maker.getQueuedCommand(false));

                // With a caller list, off-screen image data is handed back to the caller and
                // nothing more is sent here. Without one, it goes out now as a second batch.
                if (imageSendList != null) {
                    for (ImageObject obj : laterObjectList) {
                        LayoutPlaceImageData cmdObj = obj.getLayoutPlaceImageData();
                        if (cmdObj != null) {
                            imageSendList.add(cmdObj);
                        }
                    }
                } else {
                    for (ImageObject obj : laterObjectList) {
                        LayoutPlaceImageData cmdObj = obj.getLayoutPlaceImageData();
                        if (cmdObj != null) {
                            maker.addSubCommand(cmdObj);
                        }
                    }
                    mRenderer.sendCommand(maker.getQueuedCommand(true));
                }
            } else {
                // When init is false, this only flushes whatever is already queued on maker.
                mRenderer.sendCommand(maker.getQueuedCommand(true));
            }
        }
    }

    /**
     * Sends the image data of the given image object.
     *
     * @param imgobj the image object
     */
    public void updateImageObject(final ImageObject imgobj) {

        if (mRenderer != null) {
            // Sends at once, whether or not recording is on. Sub-commands already queued on maker
            // go out in the same batch.
            LayoutPlaceImageData cmdObj = imgobj.getLayoutPlaceImageData();
            if (cmdObj != null) {
                maker.addSubCommand(cmdObj);
                mRenderer.sendCommand(maker.getQueuedCommand(true));
            }
        }
    }

    /**
     * Gets the clear screen command.
     *
     * @return the clear screen command
     */
    public List<Command> getClearScreenCommands() {
        // Clears maker first, so anything queued earlier is dropped and the returned list holds
        // only removals. Order: states, loading image, image objects, then actions. Image data
        // always comes before its object.
        maker.clear();

        /* remove state. */
        for (int i = 0, len = stateList.size(); i < len; i++) {
            State state = stateList.valueAt(i);

            maker.addSubCommand(new LayoutRemoveState(state.getState()));
        }

        /* remove loading image. */
        ImageObject img = getLoadingImage();
        if (img != null) {
            maker.addSubCommand(new LayoutRemoveImageData(img.getObjId()));
            maker.addSubCommand(new LayoutRemoveImgObj(img.getObjId()));
        }

        /* remove all imageobject. */
        for (int i = 0; i < imageObjectArray.size(); i++) {
            ImageObject imageObj = imageObjectArray.valueAt(i);
            maker.addSubCommand(new LayoutRemoveImageData(imageObj.getObjId()));
            maker.addSubCommand(new LayoutRemoveImgObj(imageObj.getObjId()));
        }

        /* remove action block. */
        for (ActionBlock ab : actionBlockList) {
            byte[] data = ab.getActionData();

            // Blocks with no action data are never placed by this class, so no removal is queued
            // for them.
            if (data.length > 0) {
                maker.addSubCommand(new LayoutRemoveAction(ab.getInState(), ab.getEventType()));
            }
        }

        return maker.getQueuedCommand(false);
    }

    /**
     * On scene change start.
     *
     * @param isNext the is next
     */
    public void onSceneChangeStart(final boolean isNext) {
    }

    /**
     * On scene change finished.
     *
     * @param isNext the is next
     */
    public void onSceneChangeFinished(final boolean isNext) {
    }

    /**
     * Changes the current state and queues the state change command.
     *
     * @param state the state
     */
    public void changeState(final int state) {
        this.currentState = state;
        // Queued whether or not recording is on, and sent with the next flush. The state is then
        // placed again with its current jog values.
        maker.addCommand(new LayoutChangeState(state));

        State upstate = getState(state);
        if (upstate != null) {
            LayoutPlaceState subCmd = new LayoutPlaceState();
            subCmd.addState(state,
                upstate.getJogPosition(),
                upstate.getJogMinPos(),
                upstate.getJogMaxPos(),
                upstate.getOption());
            maker.addSubCommand(subCmd);
        }
    }

    /**
     * invalidate Image Object (update image,and draw position attributes) to
     * layout.#state
     *
     * @param objId the image object id
     */
    public void invalidateImageObject(final int objId) {
        invalidateImageObject(objId, true);
    }

    public void invalidateImageObject(final int objId, final boolean isUpdate) {
        ImageObject obj = getImageObject(objId);
        // An id not present in the scene queues removal of its data and object instead.
        if (obj != null) {
            maker.addSubCommand(obj.getLayoutPlaceImgObj());
            // With isUpdate false, only the placement is queued, without the image data.
            if (isUpdate) {
                maker.addSubCommand(obj.getLayoutPlaceImageData());
            }
        } else {
            maker.addRemoveImageData(objId);
            maker.addRemoveImgObj(objId);
        }
    }

    private final boolean isExecTelevent(final int type) {
        boolean ret = false;

        // Event 31 needs call state 1, and events 32 and 33 need call state 2. Any other type is
        // rejected.
        int telState = mLayoutFunction.getTelephoneCallState();
        switch (type) {
            case 31:
                if (telState == 1) {
                    ret = true;
                }
                break;
            case 32:
                if (telState == 2) {
                    ret = true;
                }
                break;
            case 33:
                if (telState == 2) {
                    ret = true;
                }
                break;

        }

        return ret;
    }

    private final boolean startTelLevel(final int type, final boolean increaseView) {

        // True for any display status other than 1. It is passed on as the startPhoneapp argument.
        final boolean directionsOfDisplayOff =
            mAccessoryState.getDisplayStatus()
            != 1;

        return changeTelStatus_impl(type, increaseView, directionsOfDisplayOff);
    }

    /**
     * Called instead of startTelLevel when the accessory is already in a telephony level. This
     * default declines the event.
     */
    protected boolean changeTelStatus(final int type, final boolean increaseView) {
        // for sub class implements
        return false;
    }

    /**
     * Starts the telephony level matching the event type.
     *
     * @param type the event type
     * @param increaseView whether to save the current scene on the stack
     * @param startPhoneapp whether the display is off
     *
     * @return true if a telephony level was started
     */
    protected final boolean changeTelStatus_impl(final int type, final boolean increaseView, final boolean startPhoneapp) {
        boolean ret = false;
        switch (type) {
            case 31:
                mLayoutFunction.startIncomingCallLevel(increaseView, startPhoneapp);
                ret = true;
                break;
            case 32:
                mLayoutFunction.startOutgoingCallLevel(increaseView, startPhoneapp);
                ret = true;
                break;
            case 33:
                mLayoutFunction.startTelephoneCallOngoing(increaseView, true, startPhoneapp);
                ret = true;
                break;
        }
        return ret;
    }

    /**
     * Acts only when the event matches the call state. With telephony enabled, event 31 while the
     * display status is not 1 becomes a notification instead of a level.
     */
    private final boolean execTelTransitionEvent(final int type) {
        boolean ret = false;
        if (!isExecTelevent(type)) {
            return ret;
        }
        if (mLayoutFunction.getTelephonyEnable()) {
            if (mAccessoryState.getDisplayStatus() == 1
                    || type != 31) {
                boolean increaseView = true;
                if (mRenderer != null) {
                    Scene currentScene = mRenderer.getScene();
                    // Noise cancel and the stored name and number are reset only when the current
                    // scene is not already a telephony scene.
                    if (!(currentScene instanceof TelephonyBaseLevel)
                        && !(currentScene instanceof TelephonyNotificationLevel)) {
                        mLayoutFunction.sendNoiseCancelCommand(0);
                        mLayoutFunction.clearTelNameNumber();
                    }
                    increaseView = isSaveStackTelEvent(type, currentScene);
                } else {
                    mLayoutFunction.sendNoiseCancelCommand(0);
                    mLayoutFunction.clearTelNameNumber();
                }

                if (!mAccessoryState.isTelephoneLevel()) {
                    ret = startTelLevel(type, increaseView);
                } else {
                    // 既にIncomingCall/Outgoing/OngoingView
                    ret = changeTelStatus(type, increaseView);
                }
            } else {
                mLayoutFunction.startTelephonyNotification(type);
            }

        }
        else if (getImageObject(VOICEINPUTICON_OBJID) != null) {
            // With telephony disabled, the voice icon is hidden and mVoiceIconEnable records that.
            // Event 30 can then show it again and put voice input back on standby.
            enableVoiceInputIcon(false);
            mVoiceIconEnable = true;
            mLayoutFunction.finishVoiceTextInputServiceManager();

            ret = true;
        }
        return ret;
    }

    /**
     * Whether the current scene is kept on the stack for a telephony event.
     *
     * @param eventType the event type
     * @param currentScene the current scene
     *
     * @return true if the current scene is kept
     */
    private boolean isSaveStackTelEvent(final int eventType, final Scene currentScene) {
        // For event 32 the current scene is not kept only when it is a telephony base level. Other
        // events also drop a NotificationLevel.
        boolean isSave = true;

        if (eventType == 32) {
            if (currentScene instanceof TelephonyBaseLevel) {
                isSave = false;
            }
        } else if (currentScene instanceof TelephonyBaseLevel
                || currentScene instanceof NotificationLevel) {
            isSave = false;
        }

        return isSave;
    }

    /**
     * Acts only if a telephony event hid the icon. It clears the flag, so a repeated event does
     * nothing.
     */
    private final boolean exceHfpCallHangup() {
        boolean ret = false;
        if (mVoiceIconEnable) {
            mVoiceIconEnable = false;
            enableVoiceInputIcon(true);
            mLayoutFunction.standbyVoiceTextInput();

            ret = true;
        }
        return ret;
    }

    private final boolean execCameraEvent(final int hostEventType, final boolean isCameraStart) {
        boolean ret = false;
        if (isCameraStart) {
            boolean bromovie = false;
            // Event types 9 and 37 pass false, and 15 and 38 pass true, to startCameraWidgetLevel.
            switch (hostEventType) {
                case 9:
                case 37:
                    bromovie = false;
                    break;
                case 15:
                case 38:
                    bromovie = true;
                    break;
            }
            ret = mLayoutFunction.startCameraWidgetLevel(bromovie);
        } else {
            // When the camera may not start, the scene is sent again in full and false is
            // returned.
            renderScreen(true);
        }

        return ret;
    }

    private final boolean execPttEvent() {
        boolean ret;
        // With the voice icon shown, voice input starts only when the call state is 0. Either way
        // the event counts as handled.
        if (voiceTextInputImgObj != null) {
            if (mLayoutFunction.getTelephoneCallState() != 0) {
                mLayoutFunction.faildVoiceTextInputTellUsed();
            } else {
                mLayoutFunction.startVoiceTextInput();
            }
            ret = true;
        } else if (mRenderer.getScene() instanceof TelephonyBaseLevel) {
            ret = false;
        } else {
            ret = mLayoutFunction.startSPOTExtension();
        }
        return ret;
    }

    /**
     * global event handler
     *
     * @param cmd the event notification
     * @param isCameraStart whether the camera may be started
     *
     * @return true if the event was handled
     */
    protected boolean execCommonOnHostNotify(final LayoutEventNotify cmd, final boolean isCameraStart) {
        int hostEventType = cmd.getEventType();
        boolean ret = false;

        switch (hostEventType) {
            case 9:
            case 15:
            case 37:
            case 38:
                ret = execCameraEvent(hostEventType, isCameraStart);
                break;
            case 10:
                // Starts the widget level but still reports the event as unhandled.
                mLayoutFunction.startWidgetLevel(true);
                break;
            case 11:
                ret = execPttEvent();
                break;
            case 30:
                ret = exceHfpCallHangup();
                break;
            case 31:
            case 32:
            case 33:
                ret = execTelTransitionEvent(hostEventType);
                break;
        }


        return ret;

    }

    /**
     * 現在シーンを絵にはき出す
     *
     * @param withAlpha 透明度が有効か？
     *
     * @return Image化された出力画像
     */
    public Bitmap getRenderedImage(final boolean withAlpha) {

        Bitmap out = getBlankScreenImage();
        Canvas canvas = new Canvas(out);
        Rect screenRect = new Rect(viewPosX, viewPosY, viewPosX + SCREEN_WIDTH, viewPosY + SCREEN_HEIGHT);

        TreeMap<String, ImageObject> drawImgObjMap = new TreeMap<String, ImageObject>();
        TreeMap<String, ImageObject> drawInFrameObjMap = new TreeMap<String, ImageObject>();
        // そのシーンの描画対象ImageObjectを登録
        // その際だいたい（わかる範囲で）描画順に論理並び替えする
        // key = layer + "_" + (255 - objectid)
        for (int i = 0; i < imageObjectArray.size(); i++) {
            ImageObject imgObj = imageObjectArray.valueAt(i);

            switch (imgObj.getType()) {
                case IMAGE:
                case FILLCOLOR:
                case LAYERFRAME:
                    // layerあるものだけ再度別テーブルに下ごしらえ
                    String key = "";
                    if (imgObj.getLayer() > 0) {
                        // Keys are compared as strings. Zero padding keeps string order equal to
                        // numeric order while both parts stay between 0 and 999. Lower layers come
                        // first. Within a layer a higher object id comes first: id 5 gives
                        // "000_250" and id 4 gives "000_251", so id 4 is drawn later and lands on
                        // top.
                        key = String.format("%03d_%03d", imgObj.getLayer(), 255 - imgObj.getObjId());
                        drawInFrameObjMap.put(key, imgObj);
                    } else {
                        key = String.format("%03d_%03d", imgObj.getLayer(), 255 - imgObj.getObjId());
                        drawImgObjMap.put(key, imgObj);
                    }
                    break;
                default:
                    break;
            }
        }

        //
        // draw image to bitmap
        //
        for (ImageObject imgObj : drawImgObjMap.values()) {
            // Only layer 0 objects are drawn directly. Objects on a higher layer appear only
            // through a LAYERFRAME whose frame layer id matches their layer.
            if (imgObj.getLayer() != 0 || !imgObj.isVisibleScreen(screenRect)) {
                continue;
            }
            ImageObject.EImageObjectType objType = imgObj.getType();
            if (objType == ImageObject.EImageObjectType.IMAGE) {
                AhaImage img = imgObj.getImg();
                if (img != null) {
                    Bitmap bmp = img.getFullSizeBitmap();
                    if (img instanceof MisiImage) {
                        MisiImage misiImage = (MisiImage) img;
                        // A block height other than -1 makes only the first block of the image get
                        // drawn.
                        if (misiImage.getBlockHeight() != -1) {
                            bmp = misiImage.getBlockImageData(0);
                        }
                    }

                    if (bmp != null) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(imgObj.getWidth() / (float) bmp.getWidth(), imgObj.getHeight()
                                / (float) bmp.getHeight());

                        // Sticky objects keep their screen position whatever the viewport is. The
                        // others are shifted by the viewport, so world x 500 with viewPosX 419
                        // lands at x 81.
                        if (imgObj.isSticky()) {
                            matrix.postTranslate(imgObj.getX(), imgObj.getY());
                        } else {
                            matrix.postTranslate(imgObj.getX() - viewPosX, imgObj.getY() - viewPosY);
                        }

                        Paint paint = new Paint();
                        paint.setFilterBitmap(true);
                        if (withAlpha) {
                            paint.setAlpha(imgObj.getAlpha());
                        } else {
                            paint.setAlpha(255);
                        }
                        canvas.drawBitmap(bmp, matrix, paint);
                    }
                } else {
                    AhaLog.d("getRenderedImage:   not found image");
                }
            } else if (objType == ImageObject.EImageObjectType.LAYERFRAME) {
                final int layerId = imgObj.getFrameLayerId();
                // レイヤー使用オブジェクト
                for (ImageObject obj : drawInFrameObjMap.values()) {
                    if (obj.getLayer() != layerId) {
                        continue;
                    }

                    // Child position relative to the frame's layer origin. With frame layer x 100
                    // and child x 150, tx is 50, and the child is drawn 50 pixels right of the
                    // frame's left edge.
                    int tx = obj.getX() - imgObj.getFrameLayerPosX();
                    int ty = obj.getY() - imgObj.getFrameLayerPosY();

                    // Skips children lying wholly outside the frame. Partial overlaps are drawn
                    // and cut by the clip below.
                    if (tx > imgObj.getWidth() || obj.getWidth() + tx < 0
                        || ty > imgObj.getHeight() || obj.getHeight() + ty < 0) {
                        continue;
                    }

                    AhaImage img = obj.getImg();
                    if (img != null) {
                        final int cx = imgObj.getX() - viewPosX;
                        final int cy = imgObj.getY() - viewPosY;
                        // save and restore keep the clip limited to this child, so later draws are
                        // not cut by this frame.
                        canvas.save();

                        canvas.clipRect(cx, cy, cx + imgObj.getWidth(), cy + imgObj.getHeight());
                        Bitmap bmp = img.getFullSizeBitmap();
                        if (img instanceof MisiImage) {
                            MisiImage misiImage = (MisiImage) img;
                            AhaLog.d("anim image w = %d, h = %d, block = %d", misiImage.getWidth(), misiImage.getHeight(),
                                misiImage.getBlockHeight());
                            if (misiImage.getBlockHeight() != -1) {
                                bmp = misiImage.getBlockImageData(0);
                            }
                        }

                        if (bmp != null) {
                            Matrix matrix = new Matrix();
                            matrix.postScale(obj.getWidth() / (float) bmp.getWidth(), obj.getHeight()
                                    / (float) bmp.getHeight());
                            matrix.postTranslate(tx + cx, ty + cy);
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            if (withAlpha) {
                                // The alpha comes from the frame, so every child drawn in one
                                // frame shares it.
                                paint.setAlpha(imgObj.getAlpha());
                            } else {
                                paint.setAlpha(255);
                            }
                            canvas.drawBitmap(bmp, matrix, paint);
                        }

                        canvas.restore();
                    }
                }
            } else {
                // FILLCOLOR objects reach this branch and are not drawn.
                AhaLog.d("getRenderedImage:   not support still frame");
            }
        }
        return out;
    }

    /**
     * getRenderedImage向けに必要なのを返す
     *
     * @return 透明の背景で初期化された透明度有効のビットマップ画像
     */
    public static Bitmap getBlankScreenImage() {
        // Android fills a new ARGB_8888 bitmap with transparent pixels, so this is a blank 419 by
        // 138 image with alpha.
        return Bitmap.createBitmap(Scene.SCREEN_WIDTH, Scene.SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    public void onHfpNotify(final LayoutHfpNotify notifyObj) {

    }

    protected boolean isTelEventEnable() {
        boolean ret = false;
        // True only when telephony is enabled and the call state is not 0.
        if (mLayoutFunction.getTelephonyEnable()
                && mLayoutFunction.getTelephoneCallState() != 0) {
            ret = true;
        }
        return ret;
    }

    public void buildScreen() {
    }

    public abstract void onHostEvent(final Scene beforScene, final LayoutEventNotify receiveEventObj);

    /**
     * 音声認識中の音声入力アイコンの表示切り替え
     *
     * @param enable 表示する場合はtrueそれ以外はfalse
     */
    public void enableVoiceInputIcon(final boolean enable) {
        // Runs the change in its own recording and sends it at once. This also ends any recording
        // already in progress.
        startRecordCommand();
        if (enable) {
            voiceTextInputImgObj = new ImageObject(VOICEINPUTICON_OBJID, 372, 96,
                    imageFactory.createVoiceTextInputIndicator());
            // Sticky, so the icon stays at screen position 372, 96 whatever the viewport is.
            voiceTextInputImgObj.setSticky(true);
            addImageObject(voiceTextInputImgObj);
        } else {
            removeImgObject(VOICEINPUTICON_OBJID);
            voiceTextInputImgObj = null;
        }

        finishRecordCommand(true);
    }

    public void setCameraEnable(final boolean isCameraEnable) {
        startCamera = isCameraEnable;
    }

    public void playSoundEffect(final int soundEffect) {
        Renderer r = getRenderer();
        if (r != null) {
            r.sendCommand(new PlaySoundEffect(soundEffect));
        }
    }

    /**
     * レイヤー再構築後にEventNotifyを受け付けるのか
     *
     * @return true if the scene accepts event notifications
     */
    public boolean isEventNotifiedScene() {
        return false;
    }
}
