/*
 * Shows one text message as a dialog and dismisses it on selected host events or after an optional
 * timeout. setMessage and setTimeOut take effect only at the next build and scene entry, so they
 * should be called before the scene is shown. onSceneChangeFinished starts the countdown; leaving
 * the scene, a dismissing event or event 336 cancels it through stopTimer. Each dismissal goes
 * through startSceneChange, which MessageInterruptScene overrides to choose where to go.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.util.SparseArray;

import com.draratro.smarteyeglass.CountDownTimerExtendable;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class MessageScene extends Scene {

    private final int OBJECT_ID_MESSAGE = 30;
    private String mMessage = null;
    private long mTimeoutDuration = 0;
    /**
     * Passed to execCommonOnHostNotify on every host event; it is protected so subclasses can
     * change it.
     */
    protected boolean enableCamera = true;

    private CountDownTimerExtendable mTimer = null;

    /**
     * When false, events 1 and 8 no longer dismiss the message; the timeout and the common
     * handling still do.
     */
    private boolean mClickable = true;

    public MessageScene(AccessoryState accessoryState,
            LayoutFunction layoutFunction, MisiImageFactory factory,
            Context context) {
        super(0, 0, 1, accessoryState, layoutFunction, factory, context);
    }

    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        // When the shared handler reports true, the scene closes whatever mClickable says.
        if (execCommonOnHostNotify(cmd, enableCamera)) {
            stopTimer();
            startSceneChange();
        } else {
            if (mClickable) {
                int type = cmd.getEventType();
                if (type == 1) {
                    stopTimer();
                    startSceneChange();
                } else if (type == 8) {
                    stopTimer();
                    startSceneChange();
                }
            }
            // Event 336 cancels the countdown but keeps the message on screen.
            if (cmd.getEventType() == 336) {
                stopTimer();
            }
        }
    }

    @Override
    public String getLogStr() {
        return "MessageScene";
    }

    @Override
    public String getSceneLogStr() {
        return "MessageScene";
    }

    @Override
    public void onSceneChangeStart(boolean nextScene) {
        // On entry the screen is built here and again in onSceneChangeFinished; buildScreen clears
        // first, so the second call does not duplicate the message.
        if (nextScene) {
            buildScreen();
        } else {
            stopTimer();
        }
    }

    @Override
    public void onSceneChangeFinished(boolean nextScene) {
        if (nextScene) {
            buildScreen();
            // A zero timeout, the default, leaves the message up until an event dismisses it.
            // Example: setTimeOut(5000, false) gives one countdown of 5000 whose tick interval is
            // the same length, so onTick has nothing to do.
            if (mTimeoutDuration > 0) {
                mTimer = new CountDownTimerExtendable(mTimeoutDuration,
                        mTimeoutDuration) {
                    @Override
                    public void onTick(long millisElapsed,
                            long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // mTimer is cleared first so a later stopTimer does not cancel a finished
                        // timer, and the scene change is skipped when no renderer is set.
                        mTimer = null;
                        if (getRenderer() != null) {
                            startSceneChange();
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public void buildScreen() {
        AhaLog.d("MessageScene::buildScreen()");
        clearImageObjects();

        SparseArray<ImageObject> imageObjectFailureArray = new SparseArray<ImageObject>();
        // With a null message the screen is left empty after clearImageObjects.
        if (mMessage != null) {
            imageObjectFailureArray.append(
                    OBJECT_ID_MESSAGE,
                    new ImageObject(OBJECT_ID_MESSAGE, 0, 0,
                            imageFactory.createTextDialog(mMessage)));
            for (int i = 0; i < imageObjectFailureArray.size(); i++) {
                addImageObject(imageObjectFailureArray.valueAt(i));
            }
        }
    }

    protected void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    protected void initialize(int x, int minIndex, int maxIndex, int initIndex) {
        setState(x, minIndex, maxIndex, initIndex);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * The int duration widens to long; clickable applies at once to later host events, the
     * duration only at the next scene entry.
     */
    public void setTimeOut(int duration, boolean clickable) {
        mTimeoutDuration = duration;
        mClickable = clickable;
    }

    protected void startSceneChange() {
        if (mRenderer != null) {
            mRenderer.backToPreviousScene();
        }
    }
}
