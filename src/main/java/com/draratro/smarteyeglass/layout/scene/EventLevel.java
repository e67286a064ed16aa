/*
 * Displays the notification events of one selected Aea as a horizontal strip of pages, each 419
 * pixels wide, with one page per event, and lets the shown event's text scroll vertically.
 * initialize sets up a horizontal event state and a vertical scroll state with their viewport move
 * actions. buildScreen then creates image objects for the current event and up to two on each
 * side, and createAction binds the vertical scroll actions to the shown event's text frame.
 * onHostEvent sends page changes to updateViewEvent, scroll codes to the block-swapping vertical
 * scroll methods, and selections to an action dialog. An observer registered in onSceneChangeStart
 * rebuilds the strip through updateNewEventScreen.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.draratro.smarteyeglass.image.MisiEventTextImageFactory;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.ControlImage;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.EventObserver;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.PngDecoder;
import com.sonyericsson.j2.content.Source;

/**
 * The event level of the launcher. This scene displays notification events provided
 * by different applications.
 *
 */
public class EventLevel extends Scene {

    /** The event object IDs **/
    protected static final int EVENT_BASE = 20;
    /**
     * Number of consecutive object IDs reserved per event: event n owns IDs EVENT_BASE + 4n up to
     * EVENT_BASE + 4n + 3, for example 32 to 35 for event 3.
     */
    protected static final int OBJ_COUNT = 4;

    /**
     * Fixed object IDs stay below EVENT_BASE, so for non-negative positions they cannot collide
     * with per-event IDs.
     */
    protected static final int TOTAL_STATUS_BAR = 11;
    protected static final int VERTICAL_STATUS_BAR = 12;

    /**
     * Three reusable object IDs that hold text blocks 1, 2, 3, … in rotation. Block b always goes
     * into MESSAGE_PARTS[(b - 1) % 3], and block 0 stays inside the event's own text object.
     */
    protected static final int[] MESSAGE_PARTS = {13, 14, 15};

    /** The UI positions on a single event **/
    protected static final Rect AUTHOR_RECT = new Rect(0, 0, 419, 138);
    /**
     * A 352 x 84 pixel text viewport. Its width feeds BLOCK_LINE_LENGTH, and its height is the
     * visible text height subtracted in createAction.
     */
    protected static final Rect TEXT_RECT = new Rect(15, 49, 367, 133);
    protected static final Rect TOTAL_STATUS_BAR_RECT = new Rect(15, 134, 405, 136);
    /**
     * Gives a status bar image 2 pixels wide and 84 pixels tall, the same height as the text
     * viewport.
     */
    protected static final Rect VERTTICAL_STATUS_BAR_RECT = new Rect(6, 42, 8, 126);


    /**
     * State number 0 is never passed to setState or changeState here. Only STATE and STATE_VSCROLL
     * are registered.
     */
    private final int NO_STATE = 0;

    /** The default scene state **/
    private final int STATE = 1;
    /** The vertical scroll state **/
    private final int STATE_VSCROLL = 2;

    protected final AeaProvider mAeaProvider;
    protected final AhaIntentSender mAhaIntentSender;
    protected final EventProvider mEventProvider;
    protected final Aea selectedAea;
    /**
     * Created again on each restoring onSceneChangeStart, and unregistered on a non-restoring
     * change or on host event 336.
     */
    protected EventObserver mEventObserver;
    /**
     * Shares the sticky flag with the object it is built with, is added when vertical scroll mode
     * is entered and removed when it is left. Its image is swapped in place by
     * updateVerticalStatusBarImage.
     */
    protected ImageObject verticalStatusBarObj;
    /**
     * Slot (0 to 2) in MESSAGE_PARTS of the block currently nearest the viewport, or -1 when the
     * text is too short for more blocks, which stops fillNextMessageBlock from doing anything.
     */
    protected int windowCenterIndex;
    /**
     * Highest block-window position that fillNextMessageBlock may move to, computed as real text
     * height / blockHeight - 1.
     */
    protected int windowMaxIndex;
    protected final MisiImageFactory mImageFactory;
    protected final MisiTextLineImageFactory tif;

    /**
     * Pixels moved per vertical scroll step. fillNextMessageBlock repeats this value as the
     * literal 28 when turning jog steps into pixels.
     */
    protected final int SCROLL_HEIGHT = 28;

    /**
     * Set to event 0 by initialize and to the browsed event by updateViewEvent.
     * updateNewEventScreen uses it to find the page again after the event list changes.
     */
    private Event mCurrentEvent;
    private int mCurrentIndex = 0;
    /**
     * Snapshot of the event count. The observer compares it with the live count to decide whether
     * a rebuild is needed.
     */
    private int mTotalEventCount;

    public EventLevel(AccessoryState accessoryState, LayoutFunction layoutFunction,
            Aea selectedAea, Context context, MisiImageFactory imageFactory,
            AeaProvider aeaProvider, AhaIntentSender ahaIntentSender, EventProvider eventProvider) {
        super(0, 0, 1, accessoryState, layoutFunction, imageFactory, context);

        mEventObserver = null;

        this.selectedAea = selectedAea;
        mAeaProvider = aeaProvider;
        mEventProvider = eventProvider;
        mAhaIntentSender = ahaIntentSender;
        mImageFactory = imageFactory;
        // Only its typeface is used, handed to each MisiEventTextImageFactory in createEvent.
        tif = new MisiTextLineImageFactory(context);
        // Must be set before the observer's onOldEventsAddedOrDeleted first compares it with the
        // live count.
        mTotalEventCount = selectedAea.getTotalEventCount();

        // Runs after all field initializers, so blockHeight already holds its computed value here.
        initialize();
    }

    @Override
    public String getLogStr() {
        // Reports the jog position of the current state as the index.
        return "EventLevel(" + selectedAea.getName() + ", index:" +
                Integer.toString(getJogCurrentPos()) + ")";
    }

    @Override
    public String getSceneLogStr() {
        return "EventLevel(" + selectedAea.getName() + ")";
    }

    /** The message block length on view **/
    private final int BLOCK_LINE_LENGTH = 55000 / (TEXT_RECT.width()) / 10 * 10;
    /**
     * 55000 / 352 = 156, then 156 / 10 * 10 = 150 through integer division. Each text block is
     * therefore 150 pixels tall.
     */
    private final int blockHeight = BLOCK_LINE_LENGTH;

    /**
     * Initialize the scene. This method creates and registers the layout layers,
     * animation actions and objects.
     */
    protected void initialize() {
        int index = 0;

        // mCurrentEvent always starts at event 0, even when the page chosen below is a different
        // one.
        mCurrentEvent = selectedAea.getEvent(index);

        int eventCount = selectedAea.getTotalEventCount();

        if (eventCount > 0) {
            // Prefers the Aea's chosen first event. If that index returns no event, the page falls
            // back to 0.
            index = selectedAea.getIndexOfFirstEventToShow();

            Event event = selectedAea.getEvent(index);

            if (event == null) {
                index = 0;

                event = selectedAea.getEvent(index);
            }
        }

        // Create default state.
        int stateOpts = 0;

        // The option value is only non-zero when there is more than one event to browse.
        // updateNewEventScreen applies the same rule.
        if (eventCount > 1) {
            stateOpts = 3;
        }

        // The horizontal viewport starts at the chosen page. For example, index 2 gives x = 838.
        viewPosX = 419 * index;

        // Jog range is 0 to count - 1 and never negative. For example, 3 events starting at index
        // 1 give range 0..2 at position 1, and 0 events give range 0..0.
        setState(STATE, 0, Math.max(0, eventCount - 1), index, stateOpts);

        // Create vertical scroll state.
        setState(STATE_VSCROLL, 0, 10, 0, 0);

        // Created once and reused. enterVerticalScrollMode and leaveVerticalScrollMode only add
        // and remove it from the layout.
        verticalStatusBarObj = new ImageObject(
                VERTICAL_STATUS_BAR, VERTTICAL_STATUS_BAR_RECT).setSticky(true);

        // Each horizontal move shifts the viewport by one page width, which matches the 419-pixel
        // offset used for every event's objects.
        final int scroll_width = 419;
        final int state_default = STATE;

        // Single moves to the next / previous event
        addAction(
            state_default, 4, 1,
            new MoveViewportAction(
                0, scroll_width,
                0,
                12,
                MoveViewportAction.PROFILE_SLOW,
                MoveViewportAction.REPEAT_NORMAL
            )
        );

        addAction(
            state_default, 5, 1,
            new MoveViewportAction(
                0, -scroll_width,
                0,
                12,
                MoveViewportAction.PROFILE_SLOW,
                MoveViewportAction.REPEAT_NORMAL
            )
        );

        // Repeated moves to the next / previous event
        addAction(
            state_default, 22, 1,
            new MoveViewportAction(
                0, scroll_width,
                0,
                8,
                MoveViewportAction.PROFILE_SLOW,
                MoveViewportAction.REPEAT_REPEAT
            )
        );

        addAction(
            state_default, 23, 1,
            new MoveViewportAction(
                0, -scroll_width,
                0,
                8,
                MoveViewportAction.PROFILE_SLOW,
                MoveViewportAction.REPEAT_REPEAT
            )
        );

        // Stops the horizontal move
        addAction(
            state_default, 24, 1,
            new MoveViewportAction(
                0, 0,
                0,
                8,
                MoveViewportAction.PROFILE_NORMAL,
                MoveViewportAction.REPEAT_STOP
            )
        );

        // Layer transition animation
        addAction(
            state_default, 8, 1,
            new LayerTransitionAnimationAction(1)
        );

        // Build the current state
        buildScreen();

        // Logs the block height computed at field initialization (150).
        AhaLog.d("BLOCK_LINE_LENGTH : %d", BLOCK_LINE_LENGTH);
    }

    /**
     * This method takes the current jog position and generates five
     * notification events: the current one and two on each side of it.
     * Also move actions are created for scroll up/down of the content.
     */
    @Override
    public void buildScreen() {
        // Retrieve the current jog position
        State curState = getState(STATE);

        // Does nothing when STATE has not been registered.
        if (curState != null) {
            // Clear current image objects
            clearImageObjects();

            // Remove the previous transition animation
            removeAction(STATE, 1);

            // If there is at least one event, add a transition animation
            if (selectedAea.getTotalEventCount() > 0) {
                // The code-1 action removed just above is re-registered only when events exist, so
                // an empty list has no transition action.
                addAction(
                        STATE, 1, 1,
                        new LayerTransitionAnimationAction(0)
                );
            }

            // Retrieve jog position
            int curJogPos = curState.getJogPosition();

            // Estimate the total amount of notification events we need to create
            int totalEventObjCount = curState.getJogMaxPos() + 1;

            AhaLog.d("notification total count: %d", totalEventObjCount);

            // An empty list shows a single "no events" object under EVENT_BASE instead of any
            // event pages, after the image factory's cache is cleared.
            if (totalEventObjCount <= 0 || selectedAea.getTotalEventCount() == 0) {
                // Remove all cached resources from the image factory
                mImageFactory.clearCachedResources();

                // Create the no notification event icon image
                ControlImage iconImage = mImageFactory.createNoEventsImage();

                // Create a no notifications event image object
                ImageObject imgObj = new ImageObject(
                        EVENT_BASE, iconImage.getXOffset(), iconImage.getYOffset(),
                        mImageFactory.createNoEventsAhaImage()
                );

                // Add the image object to the layout layer
                addImageObject(imgObj);
            } else {
                // Create the events around the current position
                for (int i = -2; i < 3; i++) {
                    // Builds five pages centred on the jog position. createEvent skips positions
                    // with no event, so short lists simply produce fewer objects.
                    createEvent(adjustLoopPosition(curJogPos + i));
                }

                // Called after the pages exist, because createAction looks up the current page's
                // text object and skips the scroll actions if it is missing.
                createAction(curJogPos);
            }
        }
    }

    /**
     * Create the event on position posIdx.
     *
     * @param posIdx
     *            The event position index.
     */
    private void createEvent(int posIdx) {
        // Retrieve event at position
        Event curEvent = selectedAea.getEvent(posIdx);

        // A position with no event is skipped without error.
        if (curEvent != null) {

            // Example: posIdx 2 gives base ID 28, so the header is 28, the frame 29 and the text
            // 30. ID 31 is only touched by deleteEvent.
            int objBaseId = EVENT_BASE + (posIdx * OBJ_COUNT);
            int offsetX = 419 * posIdx;

            // An existing header ID means the page is already built, so the window update in
            // updateViewEvent never duplicates objects.
            if (getImageObject(objBaseId) == null) {
                AhaLog.d("*** createEvent %d", posIdx);

                // The message bitmap is cut at blockHeight. Later blocks are fetched from the same
                // MisiImage through getBlockImageData in the vertical scroll methods.
                MisiEventTextImageFactory factory = new MisiEventTextImageFactory(mContext, curEvent, tif.getTypeface());

                Bitmap headerBitmap = factory.createMessageImage(blockHeight);
                MisiImage textImage = new MisiImage(headerBitmap);
                textImage.setBlockMode(blockHeight);

                // Create the header object
                AhaImage headerAhaImg = new MisiImage(factory.createHeaderImage());
                ImageObject headerObj = new ImageObject(objBaseId, AUTHOR_RECT.left + offsetX,
                        AUTHOR_RECT.top, headerAhaImg);

                // Create the text frame object
                ImageObject textFrame = new ImageObject(objBaseId + 1,
                        TEXT_RECT.left + offsetX,
                        TEXT_RECT.top,
                        TEXT_RECT.width(),
                        TEXT_RECT.height());

                // The frame shows layer 1 starting at this page's x offset, and the text object
                // below lives on layer 1 at the same offset. Vertical scroll actions move this
                // frame, not the text.
                textFrame.setFrameLayerId(1, 0 + offsetX, 0);

                // Create the event text object
                ImageObject textObj = new ImageObject(
                        objBaseId + 2, offsetX, 0, textImage
                );

                // Layer 1 is the layer viewed through the frame set above.
                textObj.setLayer(1);
                textObj.setShowLoading(true);

                // Add the objects to the layout layer
                addImageObject(headerObj);
                addImageObject(textFrame);
                addImageObject(textObj);
            }
        }
    }

    /**
     * Registers vertical scroll actions 25 to 28 on the current page's frame (objBaseId + 1): 25
     * and 26 move by +SCROLL_HEIGHT and 27 and 28 by -SCROLL_HEIGHT, at 24 or 8 frames, and 29
     * stops. It then resizes STATE_VSCROLL to the text's scroll length.
     */
    private void createAction(int curJogPos) {
        AhaLog.d("*** createAction %d", curJogPos);

        int eventIdx = curJogPos;
        int objBaseId = EVENT_BASE + (eventIdx * OBJ_COUNT);

        ImageObject textObj = getImageObject(objBaseId + 2);

        final int FRAMES_NORMAL = 24;
        final int FRAMES_FAST = 8;

        if (textObj != null) {
            // Calc. maximum vertical scroll length
            final int vpHeight = TEXT_RECT.height();            // Retrieve viewport height
            // Pixels of text hidden below the 84-pixel viewport.
            int maxScrollLen =
                    textObj.getMisiImage().getRealHeight() - vpHeight;  // Estimate scroll length

            // Example: real height 400 gives 400 - 84 = 316 and 316 / 28 + 1 = 12 steps, while
            // text of 84 pixels or less gives 0. The state set afterwards starts its jog position
            // at this maximum, so scrolling down counts down toward 0.
            int maxScrollFrames = maxScrollLen > 0
                    ? maxScrollLen / SCROLL_HEIGHT + 1// Estimate length of the vertical scroll
                    : 0; // No vertical scrolling required

            // Vertical scroll actions
            addAction(
                    STATE_VSCROLL, 25, 2,
                    new MoveViewportAction(
                            objBaseId + 1,
                            0, SCROLL_HEIGHT,
                            FRAMES_NORMAL,
                            MoveViewportAction.PROFILE_NORMAL,
                            MoveViewportAction.REPEAT_REPEAT
                    )
            );

            addAction(
                    STATE_VSCROLL, 26, 2,
                    new MoveViewportAction(
                            objBaseId + 1, 0,
                            SCROLL_HEIGHT,
                            FRAMES_FAST,
                            MoveViewportAction.PROFILE_NORMAL,
                            MoveViewportAction.REPEAT_REPEAT
                    )
            );

            addAction(
                    STATE_VSCROLL, 27, 2,
                    new MoveViewportAction(
                            objBaseId + 1, 0,
                            -SCROLL_HEIGHT,
                            FRAMES_NORMAL,
                            MoveViewportAction.PROFILE_NORMAL,
                            MoveViewportAction.REPEAT_REPEAT
                    )
            );

            addAction(
                    STATE_VSCROLL, 28, 2,
                    new MoveViewportAction(
                            objBaseId + 1, 0,
                            -SCROLL_HEIGHT,
                            FRAMES_FAST,
                            MoveViewportAction.PROFILE_NORMAL,
                            MoveViewportAction.REPEAT_REPEAT
                    )
            );

            // Code 29 stops the frame's vertical motion with zero distance and zero frames.
            addAction(
                    STATE_VSCROLL, 29, 2,
                    new MoveViewportAction(
                            objBaseId + 1, 0,
                            0,
                            0,
                            MoveViewportAction.PROFILE_NORMAL,
                            MoveViewportAction.REPEAT_STOP
                    )
            );

            // Set the vertical scroll state to the correct length to scroll.
            setState(STATE_VSCROLL, 0, maxScrollFrames, maxScrollFrames, 0);
        }
    }

    /**
     * Removes all four IDs of the event's block, including the unused fourth one. Missing objects
     * are handled by removeImgObject.
     */
    protected void deleteEvent(int eventId) {
        int objBaseId = EVENT_BASE + (eventId * OBJ_COUNT);

        for (int i = 0; i < OBJ_COUNT; i++) {
            removeImgObject(objBaseId + i);
        }
    }

    /**
     * This method is called when the user browses through the events.
     *
     * @param index
     *            The new index.
     * @param forward
     *            Whether the to view is a forward move or not.
     */
    protected void updateViewEvent(int index, boolean forward) {
        // mCurrentIndex is what the observer compares against the event's live index, so it must
        // follow each browse.
        mCurrentEvent = selectedAea.getEvent(index);
        mCurrentIndex = index;

        State curState = getState(STATE);

        if (curState != null) {
            int eventCount = curState.getJogMaxPos() + 1;

            AhaLog.d("updateViewEvent: %d / %d", index, eventCount);

            // With more than five events, only a five-page window is kept: one page entering the
            // window is built and one leaving is deleted. Events are marked read only in this
            // branch.
            if (eventCount > 5) {
                selectedAea.markEventAsRead(selectedAea.getEvent(index));

                int updatePos = 0;
                int deletePos = 0;

                // Forward from index 10 builds page 12 and deletes page 7 (index - 3). Backward
                // builds page 8 and deletes page 13, keeping pages index - 2 to index + 2.
                if (forward) {
                    updatePos = index + 2;
                    deletePos = index - (OBJ_COUNT - 1);
                } else {
                    updatePos = index - (OBJ_COUNT - 2);
                    deletePos = index + (OBJ_COUNT - 1);
                }

                deletePos = adjustLoopPosition(deletePos);
                updatePos = adjustLoopPosition(updatePos);

                // Deletion happens before the old scroll actions are removed and the new page is
                // built, so the page that left the window is cleared first.
                deleteEvent(deletePos);

                //reset the actions
                removeAction(STATE_VSCROLL, 25);
                removeAction(STATE_VSCROLL, 26);
                removeAction(STATE_VSCROLL, 27);
                removeAction(STATE_VSCROLL, 28);
                removeAction(STATE_VSCROLL, 29);

                createEvent(updatePos);
            }

            // Drops the block objects of the previous event's vertical scroll, so
            // enterVerticalScrollMode builds fresh ones for the new event.
            for (int partid: MESSAGE_PARTS) {
                removeImgObject(partid);
            }

            // Reset the frame of the previously shown event
            int presentedObjectPosition = adjustLoopPosition(
                    forward ? (index - 1) : (index + 1));
            // Frame ID of the page just left: 4 is OBJ_COUNT and + 1 selects the frame.
            int objLeftId = EVENT_BASE + (presentedObjectPosition * 4) + 1;
            ImageObject frameObj = getImageObject(objLeftId);

            if (frameObj != null) {
                // Returns that frame's vertical layer position to 0, so the event shows from the
                // top of its text when it is revisited.
                frameObj.setFrameLayerPos(frameObj.getFrameLayerPosX(), 0);
                invalidateImageObject(frameObj.getObjId(), false);
            }

            // Rebinds the vertical scroll actions and scroll length to the newly shown event.
            createAction(index);
        }
    }

    /**
     * Enters the vertical scroll level with the current event. The
     * current event is split into block images and placed into the message part objects.
     */
    protected void enterVerticalScrollMode() {
        // The state is switched first so updateVerticalStatusBarImage draws from STATE_VSCROLL's
        // jog values.
        changeState(STATE_VSCROLL);

        updateVerticalStatusBarImage();

        addImageObject(verticalStatusBarObj);

        // Blocks are only created on the first entry after a page change. updateViewEvent removes
        // them, so re-entering the same event keeps their scroll positions.
        if (!containsImgObject(MESSAGE_PARTS[0])) {
            State state1 = getState(STATE);

            if (state1 != null) {

                int idx = state1.getJogPosition();
                int objBaseId = EVENT_BASE + (idx * OBJ_COUNT) + 2;
                int offsetX = 419 * idx;

                ImageObject imgObj = getImageObject(objBaseId);
                // imgObj is the text object (base + 2) built by createEvent for the current page.
                MisiImage mFullMisiImage = imgObj.getMisiImage();

                int height = (int) mFullMisiImage.getRealHeight();

                windowCenterIndex = 0;
                // Example: real height 500 gives 500 / 150 - 1 = 2.
                windowMaxIndex = (int)mFullMisiImage.getRealHeight() / blockHeight - 1;

                // Preloads blocks 1 and 2 at y = 150 and 300 below block 0. If text of height 200
                // ends before y = 300, the loop stops and windowCenterIndex = -1 turns off later
                // block swapping.
                for (int i = 0; i < 2; i++) {
                    int ypos = blockHeight * (i + 1);

                    if (ypos >= height) {
                        windowCenterIndex = -1;

                        break;
                    }

                    addImageObject(new ImageObject(
                            MESSAGE_PARTS[i], offsetX, ypos, mFullMisiImage.getBlockImageData(i + 1)).setLayer(1));
                }
            }
        }
    }

    /**
     * Leaves the vertical scroll level.
     */
    protected void leaveVerticalScrollMode() {
        // Only the state and the status bar change. The block objects and frame position stay for
        // the next entry.
        changeState(STATE);// Switch to scene scroll state

        // Remove vertical status bar
        removeImgObject(verticalStatusBarObj.getObjId());
    }

    /**
     * Moves the existing block objects back to blocks 1 to 3 at y = 150, 300 and 450, matching a
     * jump to the top of the text. It only updates parts that already exist.
     */
    private void resetVerticalScrollObjectPosition() {
        State state1 = getState(STATE);

        if (state1 != null) {
            int idx = state1.getJogPosition();
            int objBaseId = EVENT_BASE + (idx * OBJ_COUNT) + 2;
            ImageObject imgObj = getImageObject(objBaseId);
            MisiImage mFullMisiImage = imgObj.getMisiImage();
            int height = (int) mFullMisiImage.getRealHeight();

            windowCenterIndex = 0;
            windowMaxIndex = (int)mFullMisiImage.getRealHeight() / blockHeight -1;

            for (int i = 0; i < 3; i++) {
                int ypos = blockHeight * (i + 1);

                AhaLog.d("toriaezu ypos = " + ypos);

                if (containsImgObject(MESSAGE_PARTS[i])) {
                    ImageObject imageObj = getImageObject(MESSAGE_PARTS[i]);

                    // A block starting at or past the text height ends the reset and disables
                    // further swapping through windowCenterIndex = -1.
                    if (ypos >= height) {
                        windowCenterIndex = -1;

                        break;
                    } else {
                        imageObj.setImg(mFullMisiImage.getBlockImageData(i + 1));
                        imageObj.setY(ypos);
                        invalidateImageObject(MESSAGE_PARTS[i]);
                    }
                }
            }
        }
    }

    /**
     * Keeps the three MESSAGE_PARTS objects one block ahead of the viewport in the scroll
     * direction by reassigning the least needed one to the next block.
     */
    protected void fillNextMessageBlock(State s, boolean forward) {
        if (windowCenterIndex == -1) {
            // no more background update needed
            return;
        }

        State state1 = getState(STATE);

        if (state1 == null && s == null) {
            AhaLog.d("invalid state" + s);
        } else {
            int idx = state1.getJogPosition();
            int objBaseId = EVENT_BASE + (idx * OBJ_COUNT) + 2;
            int offsetX = 419 * idx;
            ImageObject imgObj = getImageObject(objBaseId);
            MisiImage mFullMisiImage = imgObj.getMisiImage();
            // Pixels scrolled from the top: jog steps taken down from the maximum times 28.
            // Example: max 20 at position 7 gives 13 × 28 = 364.
            int pos = ( (s.getJogMaxPos() - s.getJogPosition()) * 28); // vscroll
            // Block window position, shifted by half a block. Example: pos 392 gives (392 - 75) /
            // 150 = 2, and pos 364 gives 1.
            int newWinCenterPos = (pos - blockHeight / 2) / blockHeight;

            // No swap happens before position 2, because blocks 1 and 2 come from
            // enterVerticalScrollMode. It also stops before windowMaxIndex.
            if (newWinCenterPos >= 2 && newWinCenterPos < windowMaxIndex) {
                // Slot of block newWinCenterPos - 1. Example: position 2 gives slot 1, which holds
                // block 2.
                int newWinCenterIndex = (newWinCenterPos - 1) % MESSAGE_PARTS.length;

                if (windowCenterIndex != newWinCenterIndex) {
                    // Forward from slot 1 selects slot 2 (ID 15) and loads block 3 at y = 450. At
                    // position 3, slot 0 (ID 13) receives block 4 at y = 600, overwriting block 1.
                    if (forward) {
                        int newIndex = (newWinCenterIndex + 1) % MESSAGE_PARTS.length;
                        ImageObject obj = getImageObject(MESSAGE_PARTS[newIndex]);

                        if (obj == null) {
                            obj = new ImageObject(MESSAGE_PARTS[newIndex], offsetX, (newWinCenterPos + 1) * blockHeight,
                                    mFullMisiImage.getBlockImageData(newWinCenterPos + 1)).setLayer(1);
                            addImageObject(obj);
                        } else {
                            obj.setY((newWinCenterPos + 1) * blockHeight);
                            obj.setImg(mFullMisiImage.getBlockImageData(newWinCenterPos + 1));
                        }

                        invalidateImageObject(MESSAGE_PARTS[newIndex]);
                    } else {
                        // Backward loads block newWinCenterPos - 1 into the preceding slot.
                        // Example: back at position 2, slot 0 takes block 1 at y = 150 again.
                        int newIndex = (newWinCenterIndex - 1 + MESSAGE_PARTS.length)
                                % MESSAGE_PARTS.length;
                        ImageObject obj = getImageObject(MESSAGE_PARTS[newIndex]);
                        obj.setY((newWinCenterPos - 1) * blockHeight);
                        obj.setImg(mFullMisiImage.getBlockImageData(newWinCenterPos - 1));
                        invalidateImageObject(MESSAGE_PARTS[newIndex]);
                    }

                    // Recording the new slot makes repeated calls at the same position do nothing.
                    windowCenterIndex = newWinCenterIndex;
                }
            }
        }
    }

    /**
     * Updates status bar and window.
     *
     * @param forward
     *            Defines whether the move is forward.
     */
    protected void updateVerticalStatusBar(boolean forward) {
        State s = getState(STATE_VSCROLL);

        if (s != null) {
            // Forward scrolling decrements, because createAction starts the jog position at the
            // maximum and counts down.
            if (forward) {
                s.decrementJogPos();
            } else {
                s.incrementJogPos();
            }

            // The jog position is updated first because fillNextMessageBlock derives the scrolled
            // pixels from it.
            fillNextMessageBlock(s, forward);

            updateVerticalStatusBarImage();
        }
    }

    protected void updateVerticalStatusBarImage() {
        // Update vertical status bar image
        State s = getState(STATE_VSCROLL);

        // Bar image sized to its 2 x 84 rectangle, drawn from the current step and the step count
        // (max + 1).
        if (s != null) {
            // Create vertical status bar image
            AhaImage image = imageFactory.createVerticalStatusBarImage(
                    VERTTICAL_STATUS_BAR_RECT.width(),
                    VERTTICAL_STATUS_BAR_RECT.height(),
                    s.getJogPosition(), s.getJogMaxPos() + 1);

            // Set vertical status bar image
            verticalStatusBarObj.setImg(image);

            // Invalidate vertical status bar object
            invalidateImageObject(verticalStatusBarObj.getObjId());
        }
    }

    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        // When the common handler reports the event as handled, none of the cases below run.
        if (!execCommonOnHostNotify(cmd, true)) {
            switch (cmd.getEventType()) {

                case 1:
                    // genActionScene returns null when the event's source has no actions, and the
                    // dialog is then not shown.
                    if (selectedAea.getTotalEventCount() > 0) {
                        // Retrieve the selected event
                        Event curEvent = selectedAea.getEvent(getJogCurrentPos());

                        Scene dialogScene = genActionScene(curEvent);

                        if (dialogScene != null) {
                            mRenderer.setScene(dialogScene, true, false);
                        }
                    }
                    break;

                case 2:
                    enterVerticalScrollMode();
                    break;

                case 3:
                    leaveVerticalScrollMode();
                    break;

                case 4:
                case 22:

                    updateViewEvent(getJogCurrentPos(), true);
                    break;

                case 5:
                case 23:

                    updateViewEvent(getJogCurrentPos(), false);
                    break;

                case 8:
                    mLayoutFunction.startWidgetLevel(false);
                    break;

                // Sets the scroll jog to its maximum, which is the top of the text, then resets
                // the block objects. updateNewEventScreen runs even when STATE_VSCROLL is missing.
                case 14: {
                    // Focus on the last item.
                    State state = getState(STATE_VSCROLL);
                    if (state != null) {
                        state.setJogPosition(state.getJogMaxPos());
                        updateVerticalStatusBarImage();
                        resetVerticalScrollObjectPosition();
                    }
                    updateNewEventScreen();
                    break;
                }

                case 25:
                case 26:
                    updateVerticalStatusBar(true);
                    break;

                case 27:
                case 28:
                    updateVerticalStatusBar(false);
                    break;

                // Unregisters the current observer. A later restoring onSceneChangeStart registers
                // a new one.
                case 336:
                    mEventProvider.removeObserver(mEventObserver);
                    break;

                default:
                    /*
                     * Do nothing
                     */
                    break;
            }
        }
    }

    /**
     * Builds one dialog button per action index of the event's source, and returns null when there
     * are none.
     */
    protected Scene genActionScene(Event event) {
        Source source = event.getSource();

        int actionCount = source.getActionsCount();

        DialogScene dialogScene = null;

        if (actionCount > 0) {
            dialogScene = new DialogScene(mAccessoryState, mLayoutFunction, mContext, imageFactory);

            for (int i = 0; i < actionCount; i++) {
                dialogScene.addButton(new ActionButton(event, i));
            }

            dialogScene.prepare();
        }

        return dialogScene;
    }

    @Override
    public void applyEvent(LayoutEventNotify ev) {
        super.applyEvent(ev);

        int csNum = getCurrentStateNum();

        if (csNum == STATE) {
            State s = getState(csNum);

            if (s != null) {
                // Keeps the horizontal view at the jog page after each event in STATE. Example:
                // jog position 3 gives x = 1257.
                setViewPosX(s.getJogPosition() * 419);
            }
        }
    }

    @Override
    public void onSceneChangeStart(boolean willRestore) {
        super.onSceneChangeStart(willRestore);

        if (willRestore) {
            // Coming back into this scene always resumes in horizontal browsing, even if it was
            // left during vertical scrolling.
            if (getCurrentStateNum() == STATE_VSCROLL) {
                changeState(STATE);// Switch to scene scroll state
            }

            mAccessoryState.setLevel(AccessoryState.MenuLevel.EventLevel);

            // Each callback rebuilds only when the changed source's package matches the package of
            // the scene now shown. The cast requires the renderer's current scene to be an
            // EventLevel.
            mEventObserver = new EventObserver() {

                @Override
                public void onUnreadEventsAdded(Source source) {
                    AhaLog.d("EventLevel::onUnreadEventsAdded");

                    if (mRenderer != null) {
                        Aea aea = mAeaProvider.getAea(source.getPackageName());
                        EventLevel currentEventScene = (EventLevel) mRenderer.getScene();
                        if (aea.getPackageName()
                                .equals(currentEventScene.getSelectedAea().getPackageName())) {
                            updateNewEventScreen();
                        }
                    }
                }

                @Override
                public void onUnreadCountChanged(Source source) {
                    AhaLog.d("EventLevel::onUnreadCountChanged");
                }

                @Override
                public void onOldEventsAddedOrDeleted(Source source) {
                    AhaLog.d("EventLevel::onOldEventsAddedOrDeleted ");

                    // Rebuilds only when the event count changed or the shown event moved to
                    // another index, comparing against the snapshots kept in mTotalEventCount and
                    // mCurrentIndex.
                    if (mRenderer != null && mCurrentEvent != null &&
                            (
                                    mTotalEventCount != selectedAea.getTotalEventCount() ||
                                            mCurrentIndex != selectedAea.getIndexOfEvent(mCurrentEvent)
                            )
                            ) {
                        Aea aea = mAeaProvider.getAea(source.getPackageName());
                        EventLevel currentEventScene = (EventLevel) mRenderer.getScene();

                        if (aea.getPackageName()
                                .equals(currentEventScene.getSelectedAea().getPackageName())) {
                            updateNewEventScreen();
                        }
                    }
                }

                @Override
                public void onAllEventsDeleted(Source source) {
                    AhaLog.d("EventLevel::onAllEventsDeleted");

                    if (mRenderer != null) {
                        Aea aea = mAeaProvider.getAea(source.getPackageName());
                        EventLevel currentEventScene = (EventLevel) mRenderer.getScene();

                        if (aea.getPackageName()
                                .equals(currentEventScene.getSelectedAea().getPackageName())) {
                            updateNewEventScreen();
                        }
                    }
                }
            };

            // A new observer is created and registered on each restoring change. The non-restoring
            // branch removes the most recent one.
            mEventProvider.addObserver(mEventObserver);
        } else {
            mEventProvider.removeObserver(mEventObserver);
        }
    }

    /**
     * Re-syncs the horizontal state with the Aea's current events, keeping the same event on
     * screen. For example, if the shown event now sits at index 3, the jog position becomes 3 and
     * x becomes 1257. It then rebuilds and renders.
     */
    public void updateNewEventScreen() {
        AhaLog.d("updateNewEventScreen");

        // Refreshing the snapshot here stops the observer from rebuilding again for the same
        // count.
        mTotalEventCount = selectedAea.getTotalEventCount();

        int eventCount = mTotalEventCount;
        int index = mCurrentIndex;

        // The shown event's new index takes priority. mCurrentIndex is used only when no event is
        // remembered.
        if( mCurrentEvent != null ) {
            index = selectedAea.getIndexOfEvent(mCurrentEvent);
            mCurrentIndex = index;
        }

        // Alter last element position
        super.getState(STATE).setJogMaxPos(Math.max(0, eventCount - 1));

        mCurrentIndex = index;

        // The jog maximum is set before the position, so the new position is checked against the
        // updated range.
        super.setJogCurrentPos(index);

        viewPosX = 419 * index;

        // Same option rule as in initialize: non-zero only for more than one event.
        if (eventCount > 1) {
            int stateOpts = 3;
            super.getState(STATE).setOption(stateOpts);
        } else {
            super.getState(STATE).setOption(0);
        }

        // Build the current state
        buildScreen();

        //For only current page render
        renderScreen(true);
    }

    public Aea getSelectedAea() {
        return selectedAea;
    }

    /**
     * Binds one action index of one event to a dialog button. Text, icon and the action intent all
     * read that index from the event's source.
     */
    private class ActionButton implements DialogScene.OnDialogSceneButtonListener {
        private Event mEvent;
        private int mIndex;

        public ActionButton(Event event, int index) {
            mEvent = event;
            mIndex = index;
        }

        @Override
        public String getButtonText() {
            return mEvent.getSource().getActionText(mIndex);
        }

        @Override
        public Bitmap getButtonIcon() {
            // Without an icon URI the button has no icon, and null is returned without decoding.
            String uri = mEvent.getSource().getActionIcon(mIndex);

            if (uri != null) {
                return  PngDecoder.decodeUriString(mContext, uri);
            } else {
                return null;
            }
        }

        /**
         * Sends the action with the event's id, the action index and the extension key of the
         * source's Aea, then returns to the previous scene.
         */
        @Override
        public void onClick(Scene targetScene) {
            Source source = mEvent.getSource();

            // Send notification action
            source.sendActionIntent(mAhaIntentSender, mEvent.getLwmId(), mIndex, mAeaProvider.getAea(source.getPackageName()).getExtensionKey());

            // Remove the dialog scene and reset to previous event scene
            targetScene.getRenderer().backToPreviousScene();
        }

        /**
         * Leaving without choosing sends no action and only returns to the previous scene.
         */
        @Override
        public void onBackClick(Scene currentScene) {
            // Remove the dialog scene and reset to previous event scene
            currentScene.getRenderer().backToPreviousScene();
        }
    }

}
