/*
 * Shows a connection-failed dialog for up to ten seconds, then leaves. It goes back to the
 * previous scene, or to the widget card level if selectTransitionSceneWidgetCard(true) was called.
 * The timer starts when the entry transition finishes. closeScene cancels it and performs the
 * exit, whether the timer or a host event (1, 8, 336, or 31 and 32 when phone events apply)
 * triggers it.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.util.SparseArray;

import com.draratro.smarteyeglass.CountDownTimerExtendable;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

public class CameraWiFiConnectingFailed extends Scene {

    private final Context mContext;

    private final int OBJECT_ID_MESSAGE = 20;
    /**
     * Chooses the exit target in closeScene; it is reset to false after every close and on
     * leaving, so each display needs it set again.
     */
    private boolean mTransitionSceneWidgetCard = false;
    /**
     * Display time in ms, also used as the tick interval; onTick does nothing.
     */
    private final int CONNECTING_FAILED_DISPLAY_TIME = 10000;
    private CountDownTimerExtendable timer = null;

    /**
     * コンストラクタ
     *
     * @param accessoryState :共通管理情報インスタンス
     * @param layoutFunction :レイアウトファンクションインタフェース
     */
    public CameraWiFiConnectingFailed(final Context context, final AccessoryState accessoryState,
            final LayoutFunction layoutFunction, final MisiImageFactory imageFactory) {
        super(0, 0, 0, accessoryState, layoutFunction, imageFactory,
                context);

        mContext = context;

        buildScreen(); // initialize objects.
    }

    public void selectTransitionSceneWidgetCard(boolean select) {
        mTransitionSceneWidgetCard = select;
    }

    // /////////////////////////////////////////////
    // Callback
    // /////////////////////////////////////////////

    @Override
    public void onHostEvent(final Scene scene, final LayoutEventNotify cmd) {
        final int type = cmd.getEventType();

        switch (type) {
            case 1:
            case 8:
            case 336:
                closeScene();
                break;

            case 31:
            case 32:
                // Phone events close this scene before the common handler runs, and they are
                // dropped entirely when isTelEventEnable is false.
                if (isTelEventEnable()) {
                    closeScene();
                    execCommonOnHostNotify(cmd, false);
                }
                break;
            default:
                // その他のイベントについては共通処理を行う
                execCommonOnHostNotify(cmd, false);
                break;
        }
    }

    @Override
    public String getLogStr() {
        return "CameraWiFiConnectingFailed";
    }

    @Override
    public String getSceneLogStr() {
        return "CameraWiFiConnectingFailed";
    }

    @Override
    public void onSceneChangeFinished(final boolean bierarchical) {
        if (bierarchical) {
            AhaLog.d("CameraWiFiConnectingFailed::onSceneChangeFinished");
            timer = new CountDownTimerExtendable(CONNECTING_FAILED_DISPLAY_TIME,
                    CONNECTING_FAILED_DISPLAY_TIME) {
                @Override
                public void onFinish() {
                    // Timer終了したらシーンを抜ける
                    closeScene();
                }

                @Override
                public void onTick(long millisElapsed, long millisUntilFinished) {
                    // Nothing to do
                }
            }.start();
        } else {
            // Leaving the scene clears the exit target and cancels the display timer, so a late
            // finish cannot close another scene.
            mTransitionSceneWidgetCard = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    @Override
    public void buildScreen() {
        AhaLog.d("CameraWiFiConnectingFailed::buildScreen()");
        clearImageObjects();

        final String message = mContext.getString(R.string.camera_connecting_failed_message);

        // The SparseArray holds one dialog object keyed by its id, and objects are added in key
        // order.
        final SparseArray<ImageObject> imageObjectFailureArray = new SparseArray<ImageObject>();
        imageObjectFailureArray.append(OBJECT_ID_MESSAGE,
                new ImageObject(OBJECT_ID_MESSAGE, 0, 0, imageFactory
                        .createTextDialog(message)));

        for (int i = 0; i < imageObjectFailureArray.size(); i++) {
            addImageObject(imageObjectFailureArray.valueAt(i));
        }
    }

    /**
     * Passes the status and jog range straight to setState.
     */
    protected void initialize(final int status, final int jogMin, final int jogMax,
            final int jogInitPos) {
        setState(status, jogMin, jogMax, jogInitPos);
    }

    private void closeScene() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Without a renderer no transition happens, but the timer is still cancelled and the flag
        // is still reset.
        if (getRenderer() != null) {
            if (mTransitionSceneWidgetCard) {
                // CardViewに遷移
                AhaLog.d("mLayoutFunction.startWidgetLevel(false)");
                mLayoutFunction.startWidgetLevel(false);
            } else {
                AhaLog.d("backToPreviousScene()");
                getRenderer().backToPreviousScene();
            }
        }
        mTransitionSceneWidgetCard = false;
    }
}
