/*
 * Shows an open accessory app on the display. It takes ControlImage messages and, by their type,
 * draws them as a horizontal list of screen items, sends their commands straight to the renderer,
 * applies settings, camera and local-render requests, or opens a dialog. Each list item uses three
 * image objects (base image, text frame and text) placed side by side at multiples of 0x1A3. Host
 * events move the jog position between items or, on items with a text box, enter a vertical scroll
 * state that reuses three block objects. While set, an interrupt scene (dialogs) and then a
 * current scene (voice text input) take over rendering, events and command recording. Control
 * images that arrive between onSceneChangeStart(true) and onSceneChangeFinished(true) are queued
 * and replayed in order afterwards.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.McKinleyLocalRenderAnimationManager;
import com.draratro.smarteyeglass.McKinleySensorManager;
import com.draratro.smarteyeglass.MisiEngine;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MckinleyRawScreenImage;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.LocalRenderer;
import com.draratro.smarteyeglass.layout.OpenAppSettingManager;
import com.draratro.smarteyeglass.layout.PlaceRemoveCommandMaker;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.draratro.smarteyeglass.wifi.WifiSwitchSequence;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHostAppEvent;
import com.sonyericsson.j2.commands.SettingInterruptScreen;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.CameraCommandControlImage;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlImage;
import com.sonyericsson.j2.content.ControlImageShowDialog;
import com.sonyericsson.j2.content.ControlImageWithTextBox;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.EmptyControlImage;
import com.sonyericsson.j2.content.IntentSendingControlAea;
import com.sonyericsson.j2.content.LocalRenderObject;
import com.sonyericsson.j2.content.LocalRenderPosition;

import java.util.LinkedList;
import java.util.Queue;

public class OpenAppLevel extends Scene {

    /**
     * First object id used by list items. Each item takes three consecutive ids: text at base +
     * 3*i, frame at +1 and base image at +2. For example, item 2 uses 26, 27 and 28.
     */
    private static final int OPENAPP_IMAGE_BASE = 20;
    /**
     * Object ids of the three text blocks that are placed and then reused as a ring during
     * vertical scrolling. They are all below OPENAPP_IMAGE_BASE, so they never collide with list
     * item ids for a non-negative index.
     */
    private static final int[] MESSAGE_PARTS = { 13, 14, 15 };

    /**
     * Host event ids that execLayerTransaction sends; setListCount binds the dive id to
     * LayerTransitionAnimationAction(0) and the emerge id to LayerTransitionAnimationAction(1).
     */
    private static final int LAYERTRANSITION_DIVE_EVENT = 257;
    private static final int LAYERTRANSITION_EMERGE_EVENT = 258;

    /**
     * Vertical scroll window, set by enterVerticalScrollMode and
     * resetVerticalScrollObjectPosition: the block height of the text image, how many whole blocks
     * the text holds, and which MESSAGE_PARTS slot is centered. A windowCenterIndex of -1 makes
     * fillNextMessageBlock do nothing.
     */
    protected int windowBlockHeight;
    protected int windowMaxIndex;
    protected int windowCenterIndex;

    // State number list.
    private final int STATE = 1;
    /**
     * State used while a text box scrolls vertically. Its jog position counts SCROLL_HEIGHT steps
     * and is moved by events 25 to 28 in onHostEvent.
     */
    private final int STATE_VSCROLL = 2;

    /**
     * Viewport offset of one vertical scroll step. createAction also divides the scrollable height
     * by it to get the step count.
     */
    private final int SCROLL_HEIGHT = 24;

    private static final int VERTICAL_STATUS_BAR = 12;
    /**
     * Area of the vertical status bar. updateVerticalStatusBarImage sizes the bar image from its
     * width and height.
     */
    protected final static Rect VERTTICAL_STATUS_BAR_RECT = new Rect(6, 42, 8, 126);
    protected ImageObject verticalStatusBarObj;

    /**
     * One raw screen image per list index. setListCount replaces all of them, so size() is used
     * throughout as the list length and any content drawn earlier is lost.
     */
    private final SparseArray<MckinleyRawScreenImage> mScreenImageArray = new SparseArray<MckinleyRawScreenImage>();

    /**
     * Text box control images keyed by list index. An entry makes renderListItem build frame and
     * text objects for that item and lets events 2 and 3 enter and leave vertical scrolling.
     */
    private final SparseArray<ControlImageWithTextBox> mTextViewImageArray = new SparseArray<ControlImageWithTextBox>();
    private final ControlLevelAeaStack mControlLevelAeaStack;
    private final McKinleySensorManager mSensorManager;
    private final MisiEngine engine;
    private final McKinleyCameraManager mCameraManager;
    private final LocalRenderer mLocalRenderer;
    private final OpenAppSettingManager settingManager;

    /**
     * Non-null while a scene change is in progress; sendControlImage then queues instead of
     * drawing. onSceneChangeFinished(true) sets it to null before replaying the queue.
     */
    private Queue<ControlImage> waitingControlCommandList;

    public final static int VOICE_TEXT_INPUT_RESULT_NG = 1;
    public final static int VOICE_TEXT_INPUT_RESULT_CANCEL = 2;

    private final McKinleyLocalRenderAnimationManager mARAnimationManager;

    protected final MisiExtensionHandler mMisiExtensionHandler;

    private AhaSettings mAhaSettings;

    /**
     * Optional sub-scenes. While set, the interrupt scene wins over the current scene for
     * rendering, events and recording. Only the scene in front holds mRenderer; the other has it
     * set to null.
     */
    private Scene mOpenAppCurrentScene = null;
    private Scene mOpenAppInterruptScene = null;

    /** Sound effect mode: off. */
    private final int SOUND_EFFECT_OFF = 0;
    /** Sound effect mode: on. */
    private final int SOUND_EFFECT_ON = 1;

    /**
     * Text gathered during voice input. appendInputString adds to it only while isAddInputString
     * is true, and it is cleared on cancel, retry, finish and disable.
     */
    private StringBuffer inputString;
    private boolean isAddInputString;

    /**
     * Constructor.
     *
     * @param accessoryState AccessoryState
     * @param layoutFunction LayoutFunction
     * @param controlLevelAeaStack ControlLevelAeaStack
     * @param imageFactory ImageFactory
     * @param context Context
     * @param sensorManager sensor manager
     * @param engine MisiEngine instance
     */
    public OpenAppLevel(
            final AccessoryState accessoryState,
            final LayoutFunction layoutFunction,
            final ControlLevelAeaStack controlLevelAeaStack,
            final MisiImageFactory imageFactory,
            final Context context,
            final McKinleySensorManager sensorManager,
            final MisiEngine engine,
            final McKinleyCameraManager cameraManager,
            final MisiExtensionHandler misiExtensionHandler,
            final McKinleyLocalRenderAnimationManager mcKinleyLocalRenderAnimationManager,
            final AhaSettings ahaSettings) {

        super(0, 0, 1, accessoryState, layoutFunction, imageFactory, context);

        mControlLevelAeaStack = controlLevelAeaStack;
        mSensorManager = sensorManager;
        this.engine = engine;
        mCameraManager = cameraManager;
        mMisiExtensionHandler = misiExtensionHandler;
        mARAnimationManager = mcKinleyLocalRenderAnimationManager;
        mLocalRenderer = new LocalRenderer(controlLevelAeaStack);

        mAhaSettings = ahaSettings;
        settingManager = new OpenAppSettingManager(ahaSettings);

        verticalStatusBarObj = new ImageObject(VERTICAL_STATUS_BAR, VERTTICAL_STATUS_BAR_RECT)
                .setSticky(true);

        // Created here so that control images sent before the first onSceneChangeFinished(true)
        // are held back like those sent during later scene changes.
        waitingControlCommandList = new LinkedList<ControlImage>();
        // Starts as a single-item list, which also renders item 0 at once.
        setListCount(1);
        inputString = new StringBuffer("");
    }

    @Override
    public String getLogStr() {
        return "";
    }

    @Override
    public String getSceneLogStr() {
        final ControlAea controlAea = mControlLevelAeaStack.getControllingAea();
        return (controlAea != null) ? "Control:" + controlAea.getAea().getName() :
            "Control: NoEvents";
    }

    @Override
    public void setRenderer(final Renderer renderer) {
        super.setRenderer(renderer);
        // The local renderer draws through the same renderer, so local-render mode and the list
        // layout share one output.
        mLocalRenderer.setRenderer(renderer);
    }

    /**
     * Maps a list index to its object ids within the item's block of three, so that each item's
     * text, frame and base objects can be found, removed or re-rendered by index alone.
     */
    private int getBaseImageObjId(final int listIndex) {
        return OPENAPP_IMAGE_BASE + listIndex * 3 + 2;
    }

    private int getFrameObjdId(final int listIndex) {
        return OPENAPP_IMAGE_BASE + listIndex * 3 + 1;
    }

    private int getTextObjdId(final int listIndex) {
        return OPENAPP_IMAGE_BASE + listIndex * 3 + 0;
    }

    /**
     * Rebuilds the scene for count items: it clears the scene, registers the transition actions
     * again and creates fresh raw images. With more than one item it sets a jog state whose range
     * is 0 to count - 1 and binds the item-move events; otherwise it renders item 0 right away.
     * The view is reset to the origin in both cases.
     */
    private void setListCount(int count) {
        AhaLog.d("OpenApp: setListCount %d", count);
        clearScene();

        mScreenImageArray.clear();
        addAction(STATE, LAYERTRANSITION_DIVE_EVENT, 1, new LayerTransitionAnimationAction(0));
        addAction(STATE, LAYERTRANSITION_EMERGE_EVENT, 1, new LayerTransitionAnimationAction(1));

        // Each index gets a new raw image, so getBaseImageObjId objects created later show blank
        // content until a control image is rendered into them.
        for (int i = 0; i < count; i++) {
            mScreenImageArray.put(i, new MckinleyRawScreenImage());
            mTextViewImageArray.clear();
        }
        if (count > 1) {
            // The style value is 2 with bit 1 set for the cursor.
            setState(STATE, 0/* position */, (count - 1) /* max */,
                    0/*move*/, 2/* style */ | ((count > 1) ? 1 : 0)/* cursor */);

            // Events 4 and 5 move the viewport one item width (0x1A3, that is 419) in either
            // direction over 12 frames. Events 22 and 23 do the same over 8 frames with repeat,
            // and event 24 stops the move.
            addAction(STATE, 4, 1,
                    new MoveViewportAction(0, 0x1A3, 0, 12,
                            MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
            addAction(STATE, 5, 1,
                    new MoveViewportAction(0, -0x1A3, 0, 12,
                            MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_NORMAL));
            addAction(STATE, 22, 1,
                    new MoveViewportAction(0, 0x1A3, 0, 8,
                            MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_REPEAT));
            addAction(STATE, 23, 1,
                    new MoveViewportAction(0, -0x1A3, 0, 8,
                            MoveViewportAction.PROFILE_SLOW, MoveViewportAction.REPEAT_REPEAT));
            addAction(STATE, 24, 1,
                    new MoveViewportAction(0, 0, 0, 8,
                            MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_STOP));
        } else {
            // A single item gets a wide jog range with no move bound. Its only item is rendered
            // here because no swipe will ever trigger rendering.
            setState(STATE, -32768, 32767, 0/*move*/);
            renderListItem(0);
        }

        viewPosX = 0;
        viewPosY = 0;

        AhaLog.d("OpenApp: setListCount end");
    }

    /**
     * Renders the five items from listIndex - 2 to listIndex + 2, each index passed through
     * adjustLoopPosition, and scrolls the view to listIndex. processCardSwipe keeps this same
     * five-item window when more than five items exist.
     */
    public void setListPosition(final int listIndex) {
        int start = listIndex - 2;
        int end = listIndex + 3;
        for (int i = start; i < end; i++) {
            renderListItem(adjustLoopPosition(i));
        }

        // Each item starts 0x1A3 to the right of the previous one; for example, index 3 gives
        // 1257.
        viewPosX = listIndex * 0x1A3;
    }

    /**
     * Sends each control image by its runtime type. The order of the instanceof checks matters
     * only if one class extends another, because the first match wins. Anything not matched is
     * drawn into a list item by sendNormalControlImage.
     */
    public synchronized void sendControlImage(final ControlImage controlImage) {

        /* Defer ControlImages until the scene change has finished. */
        if (waitingControlCommandList != null) {
            waitingControlCommandList.add(controlImage);
            AhaLog.d("sendControlImage deferred: count %d", waitingControlCommandList.size());
            return;
        }

        // An empty image resets the scene to one blank item and forces a redraw.
        if (controlImage instanceof EmptyControlImage) {
            setListCount(1);
            renderScreen(true);
        } else if (controlImage instanceof CommandWrapperControlImage) {
            final CommandWrapperControlImage wrapperControlImage =
                (CommandWrapperControlImage) controlImage;
            if (mRenderer != null) {
                mRenderer.sendCommand(wrapperControlImage.getCommandList());
            }
        } else if (controlImage instanceof CommandControlImage) {
            processCommandControlImage((CommandControlImage) controlImage);
        } else if (controlImage instanceof CameraCommandControlImage) {
            processCameraCommand((CameraCommandControlImage) controlImage);
        } else if (controlImage instanceof ARCommandControlImage) {
            processARControlImage((ARCommandControlImage) controlImage);
        } else if (controlImage instanceof ControlImageShowDialog) {
            if ( mRenderer != null) {
                ControlImageShowDialog cmd = (ControlImageShowDialog) controlImage;
                showDialog(cmd);
            }
        } else {
            sendNormalControlImage(controlImage);
        }
    }

    /**
     * Draws a control image into its list item's raw image and, when that item's base object
     * exists, sends the update. If nothing is recording and layout commands may be sent with no
     * sub-scene active, it records one render carrying the transaction number and finishes it at
     * low priority. Otherwise it does not send the update with the transaction, and any
     * transaction is answered with result 1.
     */
    private void sendNormalControlImage(final ControlImage controlImage) {
        int index = 0;
        // With an empty array the list item number is ignored and index 0 is used.
        if (mScreenImageArray.size() > 0) {
            index = controlImage.getListItemNo();
            AhaLog.d("sendControlImage: ListNo:%d", index);
        }

        MckinleyRawScreenImage rawScreenImage = mScreenImageArray.get(index);
        rawScreenImage.renderControlImage(controlImage);

        // A layer transition of 0 or more also plays the dive or emerge event and resets the list
        // to this one image.
        if (controlImage.getLayerTransition() > -1) {
            execLayerTransaction(controlImage, rawScreenImage, index);
        } // for LAYERTRANSITION_DIVE_EVENT, LAYERTRANSITION_EMERGE_EVENT

        if (controlImage instanceof ControlImageWithTextBox) {
            setTextViewImage((ControlImageWithTextBox) controlImage);
        }

        int baseObjId = getBaseImageObjId(index);
        // Objects are created only by renderListItem, so an item outside the rendered window gets
        // its raw image updated but nothing is sent.
        ImageObject imgObj = getImageObject(baseObjId);

        if (null != imgObj) {
            boolean recording = false;
            if (!isRecordingCommand()) {
                if (isSendLayoutCommand()
                        && (null == mOpenAppCurrentScene) && (null == mOpenAppInterruptScene)) {
                    // startRecording
                    startRecordCommand();
                    recording = true;
                    AhaLog.d(
                        "send !controlImage.getTransactionNumber() = %d, "
                                + "controlImage.getDispdataType() = %d",
                        controlImage.getTransactionNumber(), controlImage.getDispdataType());
                    // The transaction number and data type go with the placed image so the result
                    // can be matched to the request.
                    renderListItem(
                        index, controlImage.getTransactionNumber(), controlImage.getDispdataType());
                }
                else {
                    renderListItem(index);
                    AhaLog.d(
                        "error !controlImage.getTransactionNumber() = %d, "
                                + "controlImage.getDispdataType() = %d",
                        controlImage.getTransactionNumber(), controlImage.getDispdataType());
                    // A transaction number of -1 means none was given, so no result is reported.
                    // Result 1 is the same value the local-render path sends when setting an image
                    // fails.
                    if (controlImage.getTransactionNumber() != -1) {
                        sendDispDataResult(controlImage.getTransactionNumber(),
                                controlImage.getDispdataType(), 1);
                    }
                }
            } else {
                if (controlImage.getTransactionNumber() != -1) {
                    sendDispDataResult(controlImage.getTransactionNumber(),
                            controlImage.getDispdataType(), 1);
                }
                AhaLog.d("sendNormalControlImage: startRecordingCommand already :cmd cannot send");
            }
            // finishRecording
            if (recording) {
                // Only the call that started the recording finishes it, so a recording started
                // elsewhere is left open.
                finishRecordCommandLowPriority(true);
            }
        }
    }

    /**
     * Reports a display result to the controlling AEA only when it is an IntentSendingControlAea
     * and the transaction number is 0 or more. Types 0 and 1 are passed on as the display data
     * type, type 2 goes to the AR animation result, and any other type is dropped.
     */
    public void sendDispDataResult(
            final int transactionNum, final int type, final int result) {
        if (transactionNum >= 0) {
            final ControlAea aea = mControlLevelAeaStack.getControllingAea();
            if (aea != null && aea instanceof IntentSendingControlAea) {
                IntentSendingControlAea intentAea = (IntentSendingControlAea) aea;
                switch (type) {
                case 0:
                    intentAea.sendDisplayDataResult(0, transactionNum, result);
                    break;
                case 1:
                    intentAea.sendDisplayDataResult(1, transactionNum, result);
                    break;
                case 2:
                    intentAea.sendArAnimResult(transactionNum, result);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Plays a layer transition for a control image. It sends the dive host event for transition 0
     * and the emerge event for any other value, then places the rendered raw image as a single
     * queued command. Renderer sends are skipped when no renderer is set.
     */
    private void execLayerTransaction(
            final ControlImage controlImage,
            final MckinleyRawScreenImage rawScreenImage,
            final int index) {
        final PlaceRemoveCommandMaker cmdMaker = new PlaceRemoveCommandMaker();
        int event;
        if (controlImage.getLayerTransition() == 0) {
            event = LAYERTRANSITION_DIVE_EVENT;
        } else {
            event = LAYERTRANSITION_EMERGE_EVENT;
        }

        //DIVE or EMERGE

        if (mRenderer != null) {
            mRenderer.sendCommand(new LayoutHostAppEvent(event));
        }

        cmdMaker.addSubCommand(new LayoutPlaceImageData(
                4, 0, rawScreenImage.getImageData()));

        if (mRenderer != null) {
            mRenderer.sendCommand(cmdMaker.getQueuedCommand(false));
        }

        // Clear and reset animation layers
        if (mScreenImageArray.size() > 0) {
            if (mRenderer != null) {
                mRenderer.sendCommand(getClearScreenCommands());
            }
            // setListCount replaced every raw image, including the one drawn into by the caller,
            // so the image is drawn again into the new item 0 before the forced render.
            setListCount(1);
            MckinleyRawScreenImage rawScreenImage1 = mScreenImageArray.get(0);
            rawScreenImage1.renderControlImage(controlImage);
            renderScreen(true);
        }
    }

    /**
     * Runs a command control image: list setup and position, voice input, power mode, and reading
     * or writing numbered settings. GET cases report the current value back through callbacks on
     * the controlling AEA. Unknown types do nothing.
     */
    private void processCommandControlImage(final CommandControlImage cmd) {
        switch (cmd.getType()) {
        case SET_VERSION_DATA:
            int setRequiredApiVersion = cmd.getParamInt();
            // A required API version newer than the one in use only triggers an announcement; the
            // command is still accepted.
            if (setRequiredApiVersion > mLayoutFunction.getUsesApiVersion()) {
                mLayoutFunction.announceToUpdateHostApp();
            }
            break;
        case SET_LIST_COUNT:
            this.setListCount(cmd.getParamInt());
            this.renderScreen(true /* force */);
            break;
        case SET_POSITION:
            this.setJogCurrentPos(cmd.getParamInt());
            // The list is placed at the position read back from the jog state rather than the raw
            // parameter.
            this.setListPosition(getJogCurrentPos());
            this.renderScreen(true /* force */);
            break;

        case SET_SAFE_DISPLAY_MODE:
            this.mLayoutFunction.changeMaskMode(cmd.getParamInt());
            break;

        case ENABLE_VOICE_TEXT_INPUT:
            // Any positive parameter enables voice input; zero or a negative value turns noise
            // cancelling off (when the stored general setting has it on) before disabling input.
            if (cmd.getParamInt() > 0) {
                this.enableVoiceInputIcon(true);
                this.mLayoutFunction.standbyVoiceTextInput();
            } else {
                boolean setNoiseCancel = ((MisiStoredAhaSettings) mAhaSettings).getGeneralSettings()
                        .getBoolean("noise_cancel", false);
                if (setNoiseCancel) {
                    mLayoutFunction.sendNoiseCancelCommand(0);
                }
                this.disableVoiceTextInput();
            }
            break;
        case SET_POWER_MODE:
        {
            final int mode = cmd.getParamInt();

            // With another controller active, the mode is left unchanged and mode 1 is reported
            // back to the app.
            final int controller = engine.getConnectionControllerHandler().getActiveController();
            if (controller != 0) {
                // The power mode is switched only with controller 0 active.
                ((IntentSendingControlAea) mControlLevelAeaStack.getControllingAea())
                        .onPowerModeChanged(1);
                break;
            }
            // Asking for the current mode only echoes it back, without calling setPowerMode.
            if (mode == mMisiExtensionHandler.getPowerMode()) {
                AhaLog.d("setPowerMode same Status: " + mode);
                IntentSendingControlAea controlAea =
                        (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
                if (controlAea != null) {
                    controlAea.onPowerModeChanged(mode);
                }
                break;
            } else {
                boolean res = mMisiExtensionHandler.setPowerMode(mode);
                if (res) {
                    // The Wi-Fi switch observer is added only after a successful switch to mode 0
                    // and removed for any other mode, so only a mode-0 switch receives Wi-Fi path
                    // callbacks.
                    if (mode == 0) {
                        mMisiExtensionHandler.addPowerModeObserver(btWifiObserver);
                    } else {
                        mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);
                    }
                }
            }
        }
            break;
        case SET_SOUND_EFFECT:
        {
            final int setSoundEffectMode = cmd.getParamInt();
            // Off writes 0 to the sound effect volume setting; on restores the volume kept by
            // settingManager. Other values are ignored.
            if (setSoundEffectMode == SOUND_EFFECT_OFF) {
                mAhaSettings.setIntSetting(134, 0);
            } else if (setSoundEffectMode == SOUND_EFFECT_ON) {
                mAhaSettings.setIntSetting(134, settingManager.getSoundVolume());
            }
        }
            break;
        case SET_TELEPHONY_FUNCTION:
            int param = cmd.getParamInt();
            // The setter cases copy the parameter unchanged into a numbered AhaSettings slot. The
            // getter cases below read the same slots, so each SET and GET pair must keep matching
            // numbers; for example, 134 is used by SET_SE_VOLUME, GET_SE_VOLUME and
            // SET_SOUND_EFFECT.
            mAhaSettings.setIntSetting(140, param);
            break;
        /*
         * setSetting
         */
        case SET_NOISE_CANCELLING:
            param = cmd.getParamInt();
            mAhaSettings.setIntSetting(145, param);
            break;
        case SET_SWIPE_DIRECTION:
            param = cmd.getParamInt();
            mAhaSettings.setIntSetting(143, param);
            break;
        case SET_ONE_TOUCH_DISPLAY:
            param = cmd.getParamInt();
            mAhaSettings.setIntSetting(136, param);
            break;
        case SET_SCREEN_DEPTH:
            int depth = cmd.getParamInt();
            mAhaSettings.setIntSetting(128, depth);
            break;
        case SET_AUTO_BRIGHTNESS_ADJUST:
            int mode = cmd.getParamInt();
            mAhaSettings.setIntSetting(135, mode);
            break;
        case SET_DARK_FILTER:
            mode = cmd.getParamInt();
            mAhaSettings.setIntSetting(144, mode);
            break;
        case SET_BRIGHTNESS:
            int brightness = cmd.getParamInt();
            mAhaSettings.setIntSetting(129, brightness);
            break;
        case SET_AUTO_DISPLAY_OFF:
            mode = cmd.getParamInt();
            mAhaSettings.setIntSetting(130, mode);
            break;
        case SET_SE_VOLUME:
            int volume = cmd.getParamInt();
            mAhaSettings.setIntSetting(134, volume);
            break;
        case SET_TEL_RINGTONE_VOLUME:
            volume = cmd.getParamInt();
            mAhaSettings.setIntSetting(141, volume);
            break;
        case SET_TEL_VOICE_VOLUME:
            volume = cmd.getParamInt();
            mAhaSettings.setIntSetting(142, volume);
            break;
        case SET_CAMERA_WIDGET_JPG_QUALITY:
            int quality = cmd.getParamInt();
            mAhaSettings .setIntSetting(132, quality);
            break;
        case SET_CAMERA_WIDGET_RESOLUTION:
            int resolution = cmd.getParamInt();
            mAhaSettings.setIntSetting(131, resolution);
            break;

        /*
         * getSetting
         */
        case GET_NOISE_CANCELLING:
            // Each getter reads its slot and hands the value to the callback for that setting on
            // the controlling AEA.
            mode = mAhaSettings.getIntSetting(145);
            IntentSendingControlAea controlAea =
                    (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onNoiseCancelReq(mode);
            break;
        case GET_SWIPE_DIRECTION:
            mode = mAhaSettings.getIntSetting(143);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onSwipeModeReq(mode);
            break;
        case GET_ONE_TOUCH_DISPLAY:
            mode = mAhaSettings.getIntSetting(136);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onOneTouchDispoffReq(mode);
            break;
        case GET_SCREEN_DEPTH:
            mode = mAhaSettings.getIntSetting(128);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onScreenDepth(mode);
            break;
        case GET_AUTO_BRIGHTNESS_ADJUST:
            mode = mAhaSettings.getIntSetting(135);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onAutoBrightnessMode(mode);
            break;
        case GET_DARK_FILTER:
            mode = mAhaSettings.getIntSetting(144);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onDarkFilterMode(mode);
            break;
        case GET_BRIGHTNESS:
            brightness = mAhaSettings.getIntSetting(129);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onBrightness(brightness);
            break;
        case GET_AUTO_DISPLAY_OFF:
            mode = mAhaSettings.getIntSetting(130);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onAutoDisplayOffMode(mode);
            break;
        case GET_SE_VOLUME:
            volume = mAhaSettings.getIntSetting(134);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onSoundEffectVolume(volume);
            break;
        case GET_TEL_RINGTONE_VOLUME:
            volume = mAhaSettings.getIntSetting(141);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onTelephonyRingtoneVolume(volume);
            break;
        case GET_TEL_VOICE_VOLUME:
            volume = mAhaSettings.getIntSetting(142);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onTelephonyVoiceVolume(volume);
            break;
        case GET_CAMERA_WIDGET_JPG_QUALITY:
            quality = mAhaSettings.getIntSetting(132);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onCameraWidgetJpegQuality(quality);
            break;
        case GET_CAMERA_WIDGET_RESOLUTION:
            resolution = mAhaSettings.getIntSetting(131);
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            controlAea.onCameraWidgetResolution(resolution);
            break;
        case SET_INTERRUPT_SCREEN_MODE:
            int iMode = cmd.getParamInt();

            // Nothing is stored or sent when the mode is unchanged. With no renderer the new mode
            // is not stored either, so a later request tries again.
            if (settingManager.getInterruptDisplayMode() != iMode) {

                if (mRenderer != null) {
                    settingManager.setInterruptDisplayMode(iMode);
                    mRenderer.sendCommand(new SettingInterruptScreen((byte) iMode));
                }
            }
            break;
        case GET_INTERRUPT_SCREEN_MODE:
            controlAea = (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
            if (controlAea != null) {
                // The interrupt mode is read from settingManager, not from the numbered settings
                // used by the other getters.
                controlAea.onInterruptScreenSetting(settingManager.getInterruptDisplayMode());
            }
            break;
        default:
        }

    }

    /**
     * Forwards camera requests to the camera manager. The recording mode given by the API is
     * converted to a camera mode before the mode is set. Unknown types do nothing.
     */
    private void processCameraCommand(final CameraCommandControlImage cmd) {

        switch (cmd.getType()) {
        case MODE_SET:
            mCameraManager.cameraModeSet(cmd.getJpegQuality()
                    , cmd.getResolution()
                    , McKinleyCameraManager.apiParamToCameraMode(cmd.getRecordingMode()));
            break;

        case START:
            // In movie mode, while another headset uses HFP or a call is not idle, only the
            // sockets are connected and the disabled SCO connection is announced. The camera is
            // neither enabled nor started in that case.
            if (mCameraManager.isMovieMode() &&
                    (mLayoutFunction.isOtherHeadsetUseHfp()
                            || mLayoutFunction.getTelephoneCallState() != 0)) {
                mCameraManager.connectCameraSocket(cmd.getVideoSocketName(), cmd.getAudioSocketName());
                mLayoutFunction.announceDisableScoConnecting();
            } else {
                setCameraEnable(true);
                mCameraManager.startCamera(cmd.getVideoSocketName()
                        , cmd.getAudioSocketName()
                        , cmd.getFilePath());
            }

            break;

        case STOP:
            // Camera use is cleared before stopping, the reverse of START, where it is set before
            // starting.
            setCameraEnable(false);
            mCameraManager.stopCamera();
            break;

        case CAPTURE:
            mCameraManager.cameraCapture();
            break;

        case REQ_MOVIE_STATUS:
            mCameraManager.requestMovieStatus(cmd.isRepeat());
            break;

        default:
        }
    }

    /**
     * Maps AR commands onto the local renderer. Switching to standard mode passes fromCancel =
     * true so the list layout is redrawn; switching to local mode does not redraw.
     */
    private void processARControlImage(final ARCommandControlImage cmd) {
        switch (cmd.getType()) {
        case SET_LOCAL_RENDERING_MODE:
            setLocalRenderMode(true, false);
            break;
        case SET_STANDARD_RENDERING_MODE:
            setLocalRenderMode(false, true);
            break;
        case REGISTER_LOCAL_RENDERING_OBJECT:
            addLocalRenderObject(cmd.getObj());
            break;
        case SET_LOCAL_RENDER_OBJ_IMAGE:
        {
            AhaLog.d("LOCAL_RENDER_OBJ_IMAGE transaction = "
                    + cmd.getTransactionNumber());
            boolean ret = setLocalRenderObjectImageWithCallback(
                cmd.getObjId(), cmd.isResult(), cmd.getRenderImage(), cmd.getTransactionNumber());
            // A result is sent here only when a transaction was given and setting the image
            // failed; a successful set sends no result from this method.
            if (cmd.getTransactionNumber() != -1 && !ret) {
                final ControlAea aea = mControlLevelAeaStack.getControllingAea();
                if (aea != null && aea instanceof IntentSendingControlAea) {
                    IntentSendingControlAea intentAea = (IntentSendingControlAea) aea;
                    intentAea.sendArAnimResult(cmd.getTransactionNumber(), 1);
                }
            }
        }
            break;
        case MOVE_OBJECT:
            moveLocalRenderObject(cmd.getObjId(), cmd.getLocalRenderMovePos());
            break;
        case CHANGE_ORDER:
            changeLocalRenderObjectOrder(cmd.getObjId(), cmd.getLocalRenderOrder());
            break;
        case DELETE_RENDER_OBJ:
            deleteLocalRenderObject(cmd.getObjId());
            break;
        case CHANGE_RENDER_VERTICAL_RANGE:
            changeLocalRenderVerticalRange(cmd.getVerticalRange());
            break;
        case SET_ANIMATION_ENABLE:
            mARAnimationManager.startAnimation();
            break;
        case SET_ANIMATION_DISABLE:
            mARAnimationManager.endAnimation();
            break;
        }
    }

    /**
     * Stores the text box image under its list item, replacing any earlier one. The bitmap is read
     * for logging, so it must not be null.
     */
    private void setTextViewImage(final ControlImageWithTextBox cmd) {
        int setItemNo = cmd.getListItemNo();
        Bitmap bmp = cmd.getTextBoxBitmap();
        mTextViewImageArray.put(setItemNo, cmd);
        AhaLog.d("[TextBox] setTextViewImage: ItemNo:%d, pos: %s, bmp:(%d,%d)",
                setItemNo, cmd.getTextboxRect().toString(),
                bmp.getWidth(), bmp.getHeight());
    }

    private synchronized void renderListItem(int listIndex) {
        renderListItem(listIndex, -1, -1);
    }

    /**
     * Places or updates the base image of a list item at x = listIndex * 0x1A3 with size 0x1A3 by
     * 138. When a text box is registered, it also builds the item's frame and text objects once.
     * The two-argument overload passes -1 for both transaction fields.
     */
    private synchronized void renderListItem(int listIndex, int transactionNum, int imageType) {
        AhaLog.d("renderListItem index = %d, transactionNum = %d, imageType = %d",
                listIndex, transactionNum, imageType);
        int offsetX = listIndex * 0x1A3;

        int baseObjId = getBaseImageObjId(listIndex);
        ImageObject baseImg = getImageObject(baseObjId);

        // A new base object is added with the transaction attached. An existing one gets its image
        // swapped and the transaction stamped on its place data, which is queued only when layout
        // commands may be sent and no sub-scene is active.
        if (null == baseImg) {
            baseImg = new ImageObject(
                    baseObjId, offsetX, 0, 0x1A3, 138);
            baseImg.setImg(mScreenImageArray.get(listIndex));
            addImageObjectWithCallback(baseImg, transactionNum, imageType);
            AhaLog.d("[TextBox] renderListItem(B): index:%d", listIndex);
        } else {
            baseImg.setImg(mScreenImageArray.get(listIndex));
            LayoutPlaceImageData data = baseImg.getLayoutPlaceImageData();
            data.setImageTransaction(imageType, transactionNum);
            if (isSendLayoutCommand() && mOpenAppCurrentScene == null
                && mOpenAppInterruptScene == null) {
                maker.addSubCommand(data);
            }
        }

        int frameId = getFrameObjdId(listIndex);
        ImageObject frameObj = getImageObject(frameId);

        ControlImageWithTextBox cmd = mTextViewImageArray.get(listIndex);
        if (cmd != null) {
            // Frame and text objects are built once per item; later text box updates for the same
            // item do not rebuild them.
            if (null == frameObj) {
                // The item has no text box yet.
                MisiImage textImage = new MisiImage(cmd.getTextBoxBitmap());
                Rect tbRect = cmd.getTextboxRect();

                // The text image is split into blocks as tall as the text box, which
                // enterVerticalScrollMode later places one by one.
                textImage.setBlockMode(tbRect.height());

                int textOffsetY = 0;
                // The frame sits at the text box rectangle shifted by the item's x offset, and its
                // frame layer starts at the item origin so the layer-1 text shows through it.
                frameObj = new ImageObject(getFrameObjdId(listIndex),
                        tbRect.left + offsetX, tbRect.top, tbRect.width(), tbRect.height())
                        .setFrameLayerId(1, offsetX + 0, 0);

                ImageObject textObj = new ImageObject(getTextObjdId(listIndex),
                        offsetX, textOffsetY, textImage).setLayer(1);

                addImageObject(frameObj);
                addImageObject(textObj);
                AhaLog.d("[TextBox] renderListItem Frame: %s, Text: %s",
                        frameObj.toString(), textObj.toString());
                // Scroll actions are bound only for the item under the jog cursor;
                // processCardSwipe binds them for other items when the cursor reaches them.
                if (listIndex == getJogCurrentPos()) {
                    createAction(listIndex);
                }
            }
        }
    }

    /**
     * Binds the vertical scroll events to the item's frame and sizes the STATE_VSCROLL range from
     * the text that lies below one block. Events 25 and 26 move the frame down one SCROLL_HEIGHT
     * step and 27 and 28 move it up, at normal or fast speed; event 29 stops the move. Nothing is
     * bound when the text or frame object is missing.
     */
    private void createAction(int listIndex) {
        AhaLog.d("*** createAction %d", listIndex);
        int frameId = getFrameObjdId(listIndex);
        ImageObject textImgObj = getImageObject(getTextObjdId(listIndex));
        ImageObject frameImgObj = getImageObject(frameId);

        if (null != textImgObj && null != frameImgObj) {
            int FRAMES_FAST = 8;
            int FRAMES_NORMAL = 24;
            int repeatMax = 0;
            MisiImage image = textImgObj.getMisiImage();

            // Number of steps to the bottom. For example, a real height of 200 and a block height
            // of 80 give 120 / 24 + 1 = 6. Text that fits in one block gives 0.
            int scroll_bottom = image.getRealHeight() - image.getBlockHeight();
            if (scroll_bottom > 0) {
                repeatMax = scroll_bottom / SCROLL_HEIGHT + 1;
            }

            addAction(STATE_VSCROLL, 25, 2
                    , new MoveViewportAction(frameId, 0, SCROLL_HEIGHT, FRAMES_NORMAL,
                    MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_REPEAT));

            addAction(STATE_VSCROLL, 26, 2
                    , new MoveViewportAction(frameId, 0, SCROLL_HEIGHT, FRAMES_FAST,
                    MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_REPEAT));

            addAction(STATE_VSCROLL, 27, 2
                    , new MoveViewportAction(frameId, 0, -SCROLL_HEIGHT, FRAMES_NORMAL,
                    MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_REPEAT));

            addAction(STATE_VSCROLL, 28, 2
                    , new MoveViewportAction(frameId, 0, -SCROLL_HEIGHT, FRAMES_FAST,
                    MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_REPEAT));

            addAction(STATE_VSCROLL, 29, 2
                    , new MoveViewportAction(frameId, 0, 0, 0,
                    MoveViewportAction.PROFILE_NORMAL, MoveViewportAction.REPEAT_STOP));
            setState(STATE_VSCROLL, 0 /* position */, repeatMax /* max */, repeatMax);
        }
    }

    /**
     * Handles item moves in multi-item lists. Events 4 and 22 count as one direction and 5 and 23
     * as the other; any other event is ignored. It drops the vertical scroll blocks, resets the
     * vertical offset of the item left behind, binds scroll actions for the new item and tells the
     * AEA which screen is selected.
     */
    private void processCardSwipe(final ControlAea controllingAea, final int evtType) {

        if (mScreenImageArray.size() > 1) {
            final int listIndex = getJogCurrentPos();
            if (evtType == 4
                    || evtType == 22
                    || evtType == 5
                    || evtType == 23) {
                // Removed here so that the next enterVerticalScrollMode builds the blocks from the
                // new item's text.
                for (int id : MESSAGE_PARTS) {
                    removeImgObject(id);
                }

                int drawPosition = -1;
                if (
                    evtType == 4
                        || evtType == 22
                    ) {
                    // Events 4 and 22 leave the previous item and events 5 and 23 leave the next
                    // one; only that item's frame is scrolled back to the top.
                    drawPosition = adjustLoopPosition(listIndex - 1);
                } else if (
                    evtType == 5
                        || evtType == 23
                    ) {
                    drawPosition = adjustLoopPosition(listIndex + 1);
                }
                if (drawPosition != -1) {
                    ImageObject frameObj = getImageObject(getFrameObjdId(drawPosition));
                    if (null != frameObj) {
                        int lastx = frameObj.getFrameLayerPosX();
                        frameObj.setFrameLayerPos(lastx, 0);
                        invalidateImageObject(frameObj.getObjId(), false);
                    }
                }
                createAction(listIndex);
                controllingAea.setSelectedScreen(listIndex);
            }
        }

        // With more than five items, only the five around the cursor keep objects: the item at
        // distance 3 is removed and the one at distance 2 on the other side is rendered. For
        // example, with 10 items and an event 5 to position 5, item 3 is rendered and item 8 is
        // removed.
        if (mScreenImageArray.size() > 5) {
            final int listIndex = getJogCurrentPos();
            int renderPosition;
            int removePosition;

            boolean direction = true;
            if (evtType == 4
                    || evtType == 22) {
                direction = false;
            } else if (evtType != 5
                    && evtType != 23) {
                return;
            }

            if (direction) {
                renderPosition = listIndex - 2;
                removePosition = listIndex + 3;
            } else {
                renderPosition = listIndex + 2;
                removePosition = listIndex - 3;
            }

            removePosition = adjustLoopPosition(removePosition);
            renderPosition = adjustLoopPosition(renderPosition);

            removeImgObject(getTextObjdId(removePosition));
            removeImgObject(getFrameObjdId(removePosition));
            removeImgObject(getBaseImageObjId(removePosition));
            renderListItem(renderPosition);
        }
    }

    /**
     * Enters vertical scroll mode for the current item and shows the status bar. If the blocks are
     * not present yet, it places up to three text blocks below the first one.
     */
    protected void enterVerticalScrollMode() {
        changeState(STATE_VSCROLL);
        updateVerticalStatusBarImage();
        addImageObject(verticalStatusBarObj);

        // The blocks stay after leaving scroll mode, so entering again on the same item reuses
        // them.
        if (containsImgObject(MESSAGE_PARTS[0])) {
            AhaLog.d("enterVerticalScrollMode already");
        } else {
            State state1 = getState(STATE);
            if (state1 != null) {
                final int listIndex = state1.getJogPosition();
                int offsetX = listIndex * 0x1A3;

                ImageObject textObj = getImageObject(getTextObjdId(listIndex));
                MisiImage image = textObj.getMisiImage();

                int textHeight = image.getRealHeight();
                windowBlockHeight = image.getBlockHeight();
                windowCenterIndex = 1;
                // Number of whole blocks in the text; fillNextMessageBlock never centers on this
                // index or beyond.
                windowMaxIndex = image.getRealHeight() / windowBlockHeight;
                for (int i = 0; i < 3; i++) {
                    int yPos = windowBlockHeight * (i + 1);

                    // Stops at the first block that starts at or after the end of the text and
                    // disables refilling. For example, a block height of 80 and a text height of
                    // 200 place blocks at 80 and 160 and then stop at 240 with the center set to
                    // -1.
                    if (yPos >= textHeight) {
                        windowCenterIndex = -1;
                        break;
                    }

                    ImageObject tmp = new ImageObject(MESSAGE_PARTS[i],
                            offsetX, yPos, image.getBlockImageData(i + 1)).setLayer(1);
                    addImageObject(tmp);
                }
                AhaLog.d("enterVerticalScrollMode center:%d max:%d blockHeight:%d h:%d",
                        windowCenterIndex, windowMaxIndex, windowBlockHeight, textHeight);
            }
        }
    }

    /**
     * Returns to the list state and hides the status bar; the text blocks stay in place.
     */
    protected void leaveVerticalScrollMode() {
        AhaLog.d("leaveVerticalScrollMode");
        changeState(STATE);
        removeImgObject(verticalStatusBarObj.getObjId());
    }

    protected void updateVerticalStatusBarImage() {
        State s = getState(STATE_VSCROLL);
        if (s != null) {
            // The bar shows the STATE_VSCROLL jog position out of jogMax + 1 positions.
            AhaImage img = imageFactory.createVerticalStatusBarImage(
                    VERTTICAL_STATUS_BAR_RECT.width(),
                    VERTTICAL_STATUS_BAR_RECT.height(),
                    s.getJogPosition(), s.getJogMaxPos() + 1);
            verticalStatusBarObj.setImg(img);
            invalidateImageObject(verticalStatusBarObj.getObjId());
        }
    }

    /**
     * Moves one MESSAGE_PARTS object ahead of the scroll so the three slots stay centered on the
     * visible block. The scroll offset is (jogMax - jogPos) * SCROLL_HEIGHT. When the center slot
     * changes, the slot past it in the scroll direction is moved to the next block and given that
     * block's image.
     */
    protected void fillNextMessageBlock(boolean down) {
        if (windowCenterIndex == -1) {
            return;
        }

        State state = getState(STATE);
        State s = getState(STATE_VSCROLL);
        if (state != null && s != null) {
            final int listIndex = state.getJogPosition();
            int offsetX = listIndex * 0x1A3;
            ImageObject textObj = getImageObject(getTextObjdId(listIndex));
            MisiImage image = textObj.getMisiImage();

            int offset = s.getJogMaxPos() - s.getJogPosition();
            int yPos = offset * SCROLL_HEIGHT;

            // The center block is rounded to the nearest block. For example, a block height of 80
            // and an offset of 216 give (40 + 216) / 80 = 3, so slot (3 - 1) % 3 = 2 is the
            // center; scrolling down then refills slot 0 with block 4 at y = 320.
            int newWinCenterPos = (windowBlockHeight / 2 + yPos) / windowBlockHeight;
            AhaLog.d("fillNextMessageBlock: yPos:%d %d max(%d)",
                    yPos, newWinCenterPos, windowMaxIndex);
            // Centers below block 2 keep the three blocks placed on entry, and centers at
            // windowMaxIndex or beyond have no block further on to load.
            if (newWinCenterPos < 2 || newWinCenterPos >= windowMaxIndex) {
                return;
            }

            int newWinCenterIndex = (newWinCenterPos - 1) % MESSAGE_PARTS.length;
            if (windowCenterIndex != newWinCenterIndex) {
                int targetIndex;
                if (down) {
                    targetIndex = (newWinCenterIndex + 1) % MESSAGE_PARTS.length;
                    AhaLog.d("fillNextMessageBlock: need fill -> down, targetIndex:%d",
                                targetIndex);
                    ImageObject tmp = getImageObject(MESSAGE_PARTS[targetIndex]);
                    if (tmp == null) {
                        tmp = new ImageObject(MESSAGE_PARTS[targetIndex],
                                offsetX, windowBlockHeight * (newWinCenterPos + 1),
                                image.getBlockImageData(newWinCenterPos + 1)).
                                setLayer(1);
                        addImageObject(tmp);
                    } else {
                        tmp.setY(windowBlockHeight * (newWinCenterPos + 1));
                        tmp.setImg(image.getBlockImageData(newWinCenterPos + 1));
                    }
                    invalidateImageObject(MESSAGE_PARTS[targetIndex]);
                } else { //up
                    // Scrolling up wraps the slot backwards; for example, a center slot of 2
                    // refills slot 1 with the block above.
                    targetIndex = (newWinCenterIndex - 1 + MESSAGE_PARTS.length)
                                % MESSAGE_PARTS.length;
                    AhaLog.d("fillNextMessageBlock: need fill -> above, targetIndex:%d",
                                targetIndex);
                    ImageObject tmp = getImageObject(MESSAGE_PARTS[targetIndex]);
                    tmp.setY(windowBlockHeight * (newWinCenterPos - 1));
                    tmp.setImg(image.getBlockImageData(newWinCenterPos - 1));
                    invalidateImageObject(MESSAGE_PARTS[targetIndex]);
                }
                windowCenterIndex = newWinCenterIndex;
            }
        }
    }

    /**
     * Puts the existing text blocks back at their entry positions and images, for when the scroll
     * returns to the top, and recomputes the window fields. Unlike enterVerticalScrollMode it adds
     * no objects.
     */
    private void resetVerticalScrollObjectPosition() {
        State state1 = getState(STATE);
        if (state1 != null) {
            final int listIndex = state1.getJogPosition();
            ImageObject textObj = getImageObject(getTextObjdId(listIndex));
            MisiImage image = textObj.getMisiImage();

            int textHeight = image.getRealHeight();
            windowBlockHeight = image.getBlockHeight();
            windowCenterIndex = 1;
            windowMaxIndex = image.getRealHeight() / windowBlockHeight;
            for (int i = 0; i < 3; i++) {
                int yPos = windowBlockHeight * (i + 1);
                AhaLog.d("toriaezu ypos = " + yPos);
                if (containsImgObject(MESSAGE_PARTS[i])) {
                    ImageObject imageObj = getImageObject(MESSAGE_PARTS[i]);
                    if (yPos >= textHeight) {
                        windowCenterIndex = -1;
                        break;
                    }
                    imageObj.setImg(image.getBlockImageData(i + 1));
                    imageObj.setY(yPos);
                    invalidateImageObject(MESSAGE_PARTS[i]);
                }
            }
        }
    }

    /**
     * Routes a host event. Events 31 and 32 during an active call first force power mode 1. The
     * interrupt scene, then the current scene, then the common handler may take the event, and
     * only event 336 continues past a sub-scene. The rest drives the back key, item moves,
     * vertical scrolling and input callbacks on the controlling AEA.
     */
    @Override
    public void onHostEvent(final Scene layoutScene, final LayoutEventNotify cmd) {
        final int evtType = cmd.getEventType();
        final ControlAea controllingAea = mControlLevelAeaStack.getControllingAea();

        if ((evtType == 31
                || evtType == 32)) {

            if (mLayoutFunction.getTelephonyEnable()
                    && mLayoutFunction.getTelephoneCallState() != 0) {
                mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);
                mMisiExtensionHandler.setPowerMode(1);
            }
        }

        // Events go to the interrupt scene first, then to the current scene,
        // then to the common handler, and last to the local handler.
        if (mOpenAppInterruptScene != null) {
            mOpenAppInterruptScene.onHostEvent(layoutScene, cmd);
            // Sub-scenes get the event first. Events 9, 15, 37 and 38 then stop all controlling
            // AEAs, and 31 and 32 pause the controlling AEA during an active call.
            switch (evtType) {
                case 9:
                case 15:
                case 37:
                case 38:
                    mControlLevelAeaStack.stopAllControllingAeas();
                    break;
                case 31:
                case 32:
                    if (mLayoutFunction.getTelephonyEnable()
                            && mLayoutFunction.getTelephoneCallState() != 0) {
                        mControlLevelAeaStack.pauseControllingAea();
                    }
                    break;
                default:
            }

            if (cmd.getEventType() != 336) {
                return;
            }
        } else if (mOpenAppCurrentScene != null) {
            mOpenAppCurrentScene.onHostEvent(layoutScene, cmd);
            switch (evtType) {
            case 9:
            case 15:
            case 37:
            case 38:
                mControlLevelAeaStack.stopAllControllingAeas();
                break;
            case 31:
            case 32:
                if (mLayoutFunction.getTelephonyEnable()
                        && mLayoutFunction.getTelephoneCallState() != 0) {
                    mControlLevelAeaStack.pauseControllingAea();
                }
                break;
            default:
            }

            if (cmd.getEventType() != 336) {
                return;
            }
        } else if (execCommonOnHostNotify(cmd, false == startCamera)) {
            if (evtType == 31
                    || evtType == 32) {
                if (mLayoutFunction.getTelephonyEnable()
                        && mLayoutFunction.getTelephoneCallState() != 0) {
                    mControlLevelAeaStack.pauseControllingAea();
                }
                return;
            }
            else if (evtType == 11
                    || evtType == 12
                    || evtType == 30) {
                return;
            } else {
                mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);

                boolean res = mMisiExtensionHandler.setPowerMode(1);
                if (res) {
                    mControlLevelAeaStack.stopAllControllingAeas();
                }
                return;
            }
        }

        // The back key goes to the AEA when it handles back itself. Otherwise, once power mode 1
        // is set, the AEA is stopped and a paused one is resumed.
        if (evtType == 8) {
            if (controllingAea != null && controllingAea.getAea().isControlBackKey()) {
                controllingAea.pressKey(7);
            } else {
                mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);

                boolean res = mMisiExtensionHandler.setPowerMode(1);
                if (res) {
                    if (controllingAea != null) {
                        mControlLevelAeaStack.stopAea(controllingAea.getAea());
                    }
                    mControlLevelAeaStack.resumePausedAea();
                }
            }
        } else if (cmd.getEventType() == 336) {
            if (controllingAea != null) {
                mControlLevelAeaStack.stopAea(controllingAea.getAea());
            }
        } else {
            // Item moves are handled only in the list state, not while scrolling vertically.
            if (getCurrentStateNum() == STATE) {
                processCardSwipe(controllingAea, evtType);
            }

            State state = getState(STATE);
            if (state != null) {
                // Vertical scroll mode is entered and left only on items that have a text box.
                ControlImageWithTextBox tb = mTextViewImageArray.get(state.getJogPosition());
                if (tb != null) {
                    if (evtType == 2) {
                        enterVerticalScrollMode();
                    } else if (evtType == 3) {
                        leaveVerticalScrollMode();
                    }
                }
            } else {
                AhaLog.d("invalid state" + state);
            }

            if (cmd.getResultStateId() == STATE_VSCROLL) {
                State s = getState(STATE_VSCROLL);
                if (s != null) {
                    switch (evtType) {
                    case 25:
                    case 26:
                        // Events 25 and 26 scroll the text down and lower the jog position; 27 and
                        // 28 scroll up and raise it. The bar and block refill follow each step.
                        s.decrementJogPos();
                        updateVerticalStatusBarImage();
                        fillNextMessageBlock(true);
                        break;
                    case 27:
                    case 28:
                        s.incrementJogPos();
                        updateVerticalStatusBarImage();
                        fillNextMessageBlock(false);
                        break;
                    default:
                    }
                }
            } else if (evtType == 31
                        || evtType == 32) {
               if (mLayoutFunction.getTelephonyEnable()
                       && mLayoutFunction.getTelephoneCallState() != 0) {
                   mControlLevelAeaStack.pauseControllingAea();
               }
            } else {
                // Input callbacks need a controlling AEA; without one the event is dropped.
                if (controllingAea == null) {
                    return;
                }
                switch (evtType) {
                case 1:
                    controllingAea.tap(0);
                    break;
                case 11:
                    controllingAea.pressKey(9);
                    break;
                case 13:
                    controllingAea.onDisplayStatusChanged(false);
                    break;
                case 14:
                {
                    // Display on resets the scroll to its top position, with jogPos equal to
                    // jogMax giving an offset of 0, before the AEA is told.
                    State s = getState(STATE_VSCROLL);
                    if (s != null) {
                        s.setJogPosition(s.getJogMaxPos());
                        updateVerticalStatusBarImage();
                        resetVerticalScrollObjectPosition();
                    }
                    controllingAea.onDisplayStatusChanged(true);
                    break;
                }
                case 16:
                    controllingAea.touch(2);
                    break;
                case 17:
                    controllingAea.touch(0);
                    break;
                case 19:
                    controllingAea.touch(1);
                    break;
                case 20:
                    controllingAea.swipe(2);
                    break;
                case 21:
                    controllingAea.swipe(3);
                    break;
                case 37:
                case 38:
                    controllingAea.onDisplayStatusChanged(true);
                    break;
                case 337:
                    controllingAea.onEnterStandby();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Applies the event to this scene and to the front sub-scene. In multi-item lists it then
     * keeps viewPosX on the current jog item; for example, jog 3 gives 1257.
     */
    @Override
    public void applyEvent(final LayoutEventNotify cmd) {
        super.applyEvent(cmd);
        if (mOpenAppInterruptScene != null) {
            mOpenAppInterruptScene.applyEvent(cmd);
        } else if (mOpenAppCurrentScene != null) {
            mOpenAppCurrentScene.applyEvent(cmd);
        }

        if (mScreenImageArray.size() > 1) {
            State s = getState(getCurrentStateNum());
            if (s != null) {
                setViewPosX(s.getJogPosition() * 0x1A3);
            }
        }
    }

    /**
     * Local-render mode draws over everything else; otherwise the front sub-scene draws, or the
     * list itself when no sub-scene is set.
     */
    @Override
    public void renderScreen(boolean forceRender) {
        if (mLocalRenderer.isRenderMode()) {
            mLocalRenderer.redrawAllObject();
        } else if (mOpenAppInterruptScene != null) {
            mOpenAppInterruptScene.renderScreen(forceRender);
        } else if (mOpenAppCurrentScene != null) {
            mOpenAppCurrentScene.renderScreen(forceRender);
        } else {
            super.renderScreen(forceRender);
        }
    }

    /**
     * Swaps the current sub-scene. The new scene gets its start notice first, and the old one is
     * cleared, force-rendered empty while it still has the renderer, then detached and finished.
     * The new scene gets the renderer and draws only when no interrupt scene is in front;
     * setInterruptScene(null) hands the renderer to it later.
     */
    private void setCurrentScene(final Scene newScene, final boolean forceRender) {
        if ( newScene != null) {
            newScene.onSceneChangeStart(true);
            AhaLog.d("OpenAppLevel Scene Set: " + newScene.toString());
            if (mOpenAppCurrentScene != null) {
                mOpenAppCurrentScene.onSceneChangeStart(false);
                mOpenAppCurrentScene.clearScene();
                mOpenAppCurrentScene.renderScreen(true); // force
                mOpenAppCurrentScene.setRenderer(null);
                mOpenAppCurrentScene.onSceneChangeFinished(false);
                mOpenAppCurrentScene = null;
            }

            mOpenAppCurrentScene = newScene;
            if (mOpenAppInterruptScene == null) {
                mOpenAppCurrentScene.setRenderer(mRenderer);
                mOpenAppCurrentScene.renderScreen(forceRender);
            }

            newScene.onSceneChangeFinished(true);
        } else {
            // Clearing to null keeps the old scene's renderer during its last render and then
            // draws the list itself unless an interrupt scene is in front.
            if (mOpenAppCurrentScene != null) {
                mOpenAppCurrentScene.onSceneChangeStart(false);
                mOpenAppCurrentScene.clearScene();
                mOpenAppCurrentScene.renderScreen(true); // force
                mOpenAppCurrentScene.onSceneChangeFinished(false);
            }
            mOpenAppCurrentScene = newScene;
            if (mOpenAppInterruptScene == null) {
                renderScreen(forceRender);
            }
        }
    }

    /**
     * Swaps the interrupt scene, which always takes the renderer. A replaced interrupt scene is
     * finished and cleared, and the current scene is detached so that only the interrupt scene
     * draws. Passing null returns the renderer to the current scene, or redraws the list when
     * there is none.
     */
    private void setInterruptScene(final Scene newScene, final boolean forceRender) {

        if ( newScene != null) {
            AhaLog.d("OpenAppLevel InterruptScene Set: " + newScene.toString());
            newScene.onSceneChangeStart(true);
            if (mOpenAppInterruptScene != null) {
                mOpenAppInterruptScene.onSceneChangeStart(false);
                mOpenAppInterruptScene.onSceneChangeFinished(false);
                mOpenAppInterruptScene.clearScene();
                mOpenAppInterruptScene.renderScreen(true); // force
                mOpenAppInterruptScene = null;
            }

            if (mOpenAppCurrentScene != null) {
                mOpenAppCurrentScene.setRenderer(null);
            }

            mOpenAppInterruptScene = newScene;
            mOpenAppInterruptScene.setRenderer(mRenderer);
            mOpenAppInterruptScene.renderScreen(forceRender);

            newScene.onSceneChangeFinished(true);
        } else {
            // The interrupt scene removed here is finished without being cleared or rendered; the
            // scene behind it redraws the display.
            if (mOpenAppInterruptScene != null) {
                mOpenAppInterruptScene.onSceneChangeStart(false);
                mOpenAppInterruptScene.onSceneChangeFinished(false);
            }

            mOpenAppInterruptScene = newScene;
            if (mOpenAppCurrentScene != null) {
                mOpenAppCurrentScene.setRenderer(mRenderer);
                mOpenAppCurrentScene.renderScreen(forceRender);
            } else {
                renderScreen(true); // force
            }
        }
    }

    /**
     * Builds a dialog from the command and shows it as the interrupt scene. Mode 3 with no labels
     * falls back to mode 2. Mode 2 gives one OK button with index 0, mode 3 one button per label
     * with its index, and mode 1 closes after a 5000 timeout with index 0. Other modes add no
     * buttons or timeout.
     */
    private void showDialog(ControlImageShowDialog cmd) {

        final DialogScene dialog = new DialogScene(
                mAccessoryState, mLayoutFunction, mContext, imageFactory);
        dialog.setTitle(cmd.getTitle());
        dialog.setMessage(cmd.getMessage());

        int mode = cmd.getMode();
        if (mode == 3
                && cmd.getButtons().length == 0) {
            mode = 2;
        }

        if (mode == 2) {
            dialog.addButton(new ButtonListener("OK", 0));
        } else if (mode == 3){
            String[] buttons = cmd.getButtons();
            for (int i = 0; i < buttons.length; i++) {
                dialog.addButton(new ButtonListener(buttons[i], i));
            }
        } else if (mode == 1) {
            dialog.setTimeoutMode(5000, false, new ButtonListener("", 0));
        }

        // finish initializing
        dialog.setDisableAnimation();
        dialog.prepare();
        // set DialogScene
        setInterruptScene(dialog, true);
    }

    /** Observes switching between the Bluetooth and Wi-Fi command paths. */
    private final WifiSwitchSequence.BtWifiSwitchObserver btWifiObserver = new WifiSwitchSequence.BtWifiSwitchObserver() {

        @Override
        public void onWifiPrepared(WifiSwitchSequence seq) {
        }

        @Override
        public void onWifiConnectionFailed(WifiSwitchSequence seq) {
            // Failure to connect only stops listening; nothing is reported to the app.
            mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);
        }

        @Override
        public void onWifiCommandPathChanged(boolean isWifi, WifiSwitchSequence seq) {
            AhaLog.d("OpenAppLevel connection path changed:" + isWifi);
            // A path change back off Wi-Fi counts as a failed switch: the failure is announced and
            // mode 1 is reported to the app.
            if (!isWifi) {
                mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);
                mLayoutFunction.announceSetWifiEnableFailed();
                IntentSendingControlAea controlAea =
                        (IntentSendingControlAea) mControlLevelAeaStack.getControllingAea();
                if (controlAea != null) {
                    controlAea.onPowerModeChanged(1);
                }
            }
        }

        @Override
        public void onSetWiFiEnableFailed() {
            mLayoutFunction.announceSetWifiEnableFailed();
        }

        @Override
        public void onWifiConnnctionCanceling(WifiSwitchSequence seq) {
            // The sequence itself drops the observer when the connection is being cancelled.
            seq.removeObserver(this);
        }
    };

    /**
     * Resume AEA.
     */
    public void resumePausedAea() {
        if (!mControlLevelAeaStack.isEmpty()) {
            mControlLevelAeaStack.resumePausedAea();
        }
    }

    /**
     * Entering opens the queue that defers control images and resumes a paused AEA. Leaving stops
     * local rendering without a redraw, force-stops the camera, returns to power mode 1, turns an
     * interrupt display mode of 0 into 1, cancels voice input and tears down both sub-scenes. The
     * settings observer is removed either way and added again only in onSceneChangeFinished(true).
     */
    @Override
    public void onSceneChangeStart(boolean nextScene) {
        super.onSceneChangeStart(nextScene);
        AhaLog.d("OpenAppLevel.onSceneChangeStart() = " + nextScene);
        settingManager.removeMisiSettingsObserver();

        if (nextScene) {
            waitingControlCommandList = new LinkedList<ControlImage>();
            mAccessoryState.setLevel(AccessoryState.MenuLevel.OpenAppLevel);
            if (!mControlLevelAeaStack.isEmpty()) {
                mControlLevelAeaStack.resumePausedAea();
            }
        } else {
            setLocalRenderMode(false, false);
            mLocalRenderer.onStop();
            mCameraManager.forceStopCamera();

            mMisiExtensionHandler.removePowerModeObserver(btWifiObserver);
            mMisiExtensionHandler.setPowerMode(1);

            // Mode 0 is not left in place after leaving; the stored value and the command sent
            // stay the same.
            if (settingManager.getInterruptDisplayMode() == 0) {

                settingManager.setInterruptDisplayMode(1);
                if (mRenderer != null) {
                    mRenderer.sendCommand(new SettingInterruptScreen((byte) settingManager.getInterruptDisplayMode()));
                }
            }

            // stop voiceTextInput
            if (mOpenAppCurrentScene instanceof VoiceTextInput) {
                mLayoutFunction.cancelVoiceTextInput(1);
            }

            if (mOpenAppInterruptScene != null) {
                mOpenAppInterruptScene.onSceneChangeStart(false);
                mOpenAppInterruptScene.onSceneChangeFinished(false);
                mOpenAppInterruptScene.clearScene();
                mOpenAppInterruptScene.renderScreen(true); // force
                mOpenAppInterruptScene = null;
            }

            if (mOpenAppCurrentScene != null) {
                mOpenAppCurrentScene.onSceneChangeStart(false);
                mOpenAppCurrentScene.onSceneChangeFinished(false);
                mOpenAppCurrentScene.clearScene();
                mOpenAppCurrentScene.renderScreen(true); // force
                mOpenAppCurrentScene = null;
            }
        }
    }

    /**
     * On entry it re-registers settings, starts the local renderer, replays deferred control
     * images and, for one specific package, turns noise cancelling on when the stored setting asks
     * for it. On exit it always turns noise cancelling off.
     */
    @Override
    public synchronized void onSceneChangeFinished(boolean nextScene) {
        super.onSceneChangeFinished(nextScene);
        AhaLog.d("OpenAppLevel.onSceneChangeFinished() = " + nextScene);

        if (nextScene) {
            settingManager.addMisiSettingsObserver();
            settingManager.syncSettingValue();

            mLocalRenderer.onStart();

            if (null != waitingControlCommandList) {
                Queue<ControlImage> list = waitingControlCommandList;
                if (list.size() > 0) {
                    // Any recording still open is finished before the queued images are replayed.
                    finishRecordCommand(true);
                }
                // The queue is set to null before replaying, so each sendControlImage call draws
                // instead of queuing the image again.
                waitingControlCommandList = null;
                for (ControlImage controlImage = list.poll();
                    controlImage != null;
                    controlImage = list.poll()) {
                    AhaLog.d("referred controlImage sendControlImage-ing");
                    sendControlImage(controlImage);
                }
            }

            String packageName =
                mControlLevelAeaStack.getControllingAea().getAea().getPackageName();
            AhaLog.d("getPackageName = " + packageName);

            if (packageName.equals("com.draratro.agt.voicecontrol")) {

                final boolean setNoiseCancel = ((MisiStoredAhaSettings) mAhaSettings)
                        .getGeneralSettings().getBoolean("noise_cancel", false);

                if (setNoiseCancel) {
                    AhaLog.d("OpenAppLevel onSceneChangeStart useNoiseCancel");
                    mLayoutFunction.sendNoiseCancelCommand(1);
                }
            }
        } else {
            mLayoutFunction.sendNoiseCancelCommand(0);
        }
    }

    /**
     * fromCancel asks for a redraw of the list when leaving local mode; leaving it from
     * onSceneChangeStart passes false and skips the redraw.
     */
    private void setLocalRenderMode(final boolean local, final boolean fromCancel) {
        mLocalRenderer.setLocalRenderMode(local);
        if (fromCancel && !local) {
            renderScreen(true);
        }
    }

    private void changeLocalRenderVerticalRange(final float range) {
        mLocalRenderer.changeVerticalRange(range);
    }

    private void addLocalRenderObject(final LocalRenderObject obj) {
        mLocalRenderer.registerObject(obj);
    }

    private boolean setLocalRenderObjectImage(
            final int id, final boolean empty, final Bitmap obj) {
        return mLocalRenderer.setObjectImage(id, empty, obj);
    }

    private boolean setLocalRenderObjectImageWithCallback(
            final int id, final boolean empty, final Bitmap obj, final int transactionNum) {
        return mLocalRenderer.setObjectImageWithCallback(id, empty, obj, transactionNum);
    }

    private void moveLocalRenderObject(
            final int id, final LocalRenderPosition pos) {
        mLocalRenderer.moveObject(id, pos);
    }

    private void changeLocalRenderObjectOrder(
            final int id, final int order) {
        mLocalRenderer.changeOrder(id, order);
    }

    private void deleteLocalRenderObject(final int id) {
        mLocalRenderer.deleteObject(id);
    }

    public boolean getRenderMode() {
        return mLocalRenderer.isRenderMode();
    }

    /**
     * Opens the voice input scene and lets recognized text add to inputString.
     */
    public void startVoiceTextInput() {
        isAddInputString = true;
        VoiceTextInput voiceTextInput = new VoiceTextInput(
                mAccessoryState, mLayoutFunction, imageFactory, mContext);
        setCurrentScene(voiceTextInput, true);
    }

    /**
     * Reports errValue with any partial text, clears the text and removes the voice scene.
     */
    public void cancelVoiceTextInput(final int errValue) {
        final ControlAea controllingAea = mControlLevelAeaStack.getControllingAea();
        if (controllingAea != null) {
            controllingAea.onVoiceTextInput(errValue, inputString.toString());
        }
        inputString.delete(0, inputString.length());
        setCurrentScene(null, true);
    }

    /**
     * The result scene is installed first so that setInputString can push the current text into
     * it.
     */
    public void stopVoiceTextInput() {
        VoiceTextInputResult voiceTextInputResult = new VoiceTextInputResult(
                mAccessoryState, mLayoutFunction, imageFactory, mContext, this);
        setCurrentScene(voiceTextInputResult, true);
        setInputString();
    }

    /**
     * Stops further recognized text from being added while the confirmation scene shows it.
     */
    public void confirmVoiceTextInput() {
        isAddInputString = false;
        VoiceTextInputConfirmation voiceTextInputConfermation =
                new VoiceTextInputConfirmation(
                mAccessoryState, mLayoutFunction, imageFactory, mContext, inputString.toString());
        setCurrentScene(voiceTextInputConfermation, true);
    }

    public void retrylVoiceInput() {
        inputString.delete(0, inputString.length());
        startVoiceTextInput();
    }

    /**
     * An error scene that is already shown is not replaced, and nothing happens outside voice
     * input.
     */
    public void faildVoiceTextInputError() {

        if (mOpenAppCurrentScene instanceof VoiceTextInput
                && !(mOpenAppCurrentScene instanceof VoiceTextInputError)) {

            String errorMessage =  mContext.getResources().getString(R.string.voice_input_error);
            VoiceTextInputError voiceTextInputNoVoiceError = new VoiceTextInputError(
                    mAccessoryState, mLayoutFunction, imageFactory, mContext, errorMessage);
            setCurrentScene(voiceTextInputNoVoiceError, true);
        }

    }

    public void faildVoiceTextInputNoVoice() {
        if (mOpenAppCurrentScene instanceof VoiceTextInput
                && !(mOpenAppCurrentScene instanceof VoiceTextInputError)) {

            String errorMessage =  mContext.getResources().getString(R.string.voice_input_no_voice_error);
            VoiceTextInputError voiceTextInputNoVoiceError = new VoiceTextInputError(
                    mAccessoryState, mLayoutFunction, imageFactory, mContext, errorMessage);
            setCurrentScene(voiceTextInputNoVoiceError, true);
        }
    }

    /**
     * The scene is removed before the text is reported, and the text is cleared after reporting.
     */
    public void finishVoiceTextInput() {
        setCurrentScene(null, true);
        final ControlAea controllingAea = mControlLevelAeaStack.getControllingAea();
        String recogText;
        // Drop the last character when the text has reached the max length.
        if (inputString.toString().length() ==
                VoiceTextInputServiceManager.TEXT_MAX_LEN) {
            recogText = inputString.substring(0, VoiceTextInputServiceManager.TEXT_MAX_LEN - 1);
        } else {
            recogText = inputString.toString();
        }
        controllingAea.onVoiceTextInput(0, recogText);
        inputString.delete(0, inputString.length());
    }

    /**
     * Turns voice input off completely: an active recognition is cancelled, the service manager is
     * finished, the icon is hidden, the scene is removed and the text is cleared.
     */
    public void disableVoiceTextInput() {
        if (mOpenAppCurrentScene instanceof VoiceTextInput) {
            mLayoutFunction.cancelVoiceTextInput(1);
        }
        mLayoutFunction.finishVoiceTextInputServiceManager();
        enableVoiceInputIcon(false);
        setCurrentScene(null, true);
        inputString.delete(0, inputString.length());
    }

    public void setVoiceInputIndicator(boolean power) {
        if ((mOpenAppCurrentScene instanceof VoiceTextInput)) {
            ((VoiceTextInput)mOpenAppCurrentScene).setVoiceInputIndicator(power);
        }
    }

    /**
     * Adds recognized text only while adding is enabled and shows the whole text in whichever
     * voice scene is current.
     */
    public void appendInputString(String str) {
        if (isAddInputString) {
            inputString.append(str);
            if ((mOpenAppCurrentScene instanceof VoiceTextInput)) {
                ((VoiceTextInput)mOpenAppCurrentScene).setString(inputString.toString());
            }
            if ((mOpenAppCurrentScene instanceof VoiceTextInputResult)) {
                ((VoiceTextInputResult)mOpenAppCurrentScene).setString(inputString.toString());
            }
        }
    }

    /**
     * Adds edited text even when adding is disabled, and only the result scene is updated.
     */
    public void editAppendInputString(String str) {
        inputString.append(str);
        if ((mOpenAppCurrentScene instanceof VoiceTextInputResult)) {
            ((VoiceTextInputResult)mOpenAppCurrentScene).setString(inputString.toString());
        }
    }

    public void setInputString() {
        if ((mOpenAppCurrentScene instanceof VoiceTextInputResult)) {
            ((VoiceTextInputResult)mOpenAppCurrentScene).setString(inputString.toString());
        }
    }

    public void setIsAddInputString(boolean isAddInput) {
        isAddInputString = isAddInput;
    }

    /**
     * The dialog is closed without calling its button listener, so the AEA gets no close event for
     * it.
     */
    public void onAeaPaused(ControlAea controlAea) {
        // Close any interrupt dialog and hide the voice input icon.
        if (mOpenAppInterruptScene != null) {
            setInterruptScene(null, false);
        }

        enableVoiceInputIcon(false);
    }

    /**
     * Start command recording.
     */
    @Override
    public void startRecordCommand() {
        // Recording starts in the front sub-scene and also in this scene, while
        // finishRecordCommand finishes only one of them.
        if (mOpenAppInterruptScene != null) {
            mOpenAppInterruptScene.startRecordCommand();
        } else if (mOpenAppCurrentScene != null) {
            mOpenAppCurrentScene.startRecordCommand();
        }
        super.startRecordCommand();
    }

    /**
     * Finish command recording.
     */
    @Override
    public boolean finishRecordCommand(final boolean render) {
        // Only the front sub-scene, or this scene when none is set, finishes its recording and
        // returns the result.
        boolean ret;
        if (mOpenAppInterruptScene != null) {
            ret = mOpenAppInterruptScene.finishRecordCommand(render);
        } else if (mOpenAppCurrentScene != null) {
            ret = mOpenAppCurrentScene.finishRecordCommand(render);
        } else {
            ret = super.finishRecordCommand(render);
        }
        return ret;
    }

    /**
     * Dialog button callback that reports the button index, or -1 for back, and then closes the
     * interrupt scene.
     */
    private class ButtonListener implements
            DialogScene.OnDialogSceneButtonListener {
        private final ControlAea controlAea;
        private final String text;
        private final int index;

        public ButtonListener(String text, int index) {
            // The AEA that is controlling when the dialog is built gets the close event, even if
            // another AEA controls by then.
            this.controlAea = mControlLevelAeaStack.getControllingAea();
            this.text = text;
            this.index = index;
        }

        @Override
        public String getButtonText() {
            return text;
        }

        @Override
        public Bitmap getButtonIcon() {
            return null;
        }

        @Override
        public void onClick(Scene dialogScene) {
            controlAea.onDialogCloseEvent(index);
            setInterruptScene(null, false);
        }

        @Override
        public void onBackClick(Scene dialogScene) {
            controlAea.onDialogCloseEvent(-1);
            setInterruptScene(null, false);
        }

    }

}
