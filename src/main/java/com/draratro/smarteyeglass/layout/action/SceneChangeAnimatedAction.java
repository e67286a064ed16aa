/*
 * Switches the display from one scene to another, spread over calls of action that each receive a
 * frame count. With animation enabled, frame 1 sends the next scene's pre-rendered image in one
 * command and clears the previous scene, then returns true so that frame's drawing is skipped.
 * Later frames move the viewport, render the next scene's objects, send its state and queued
 * images, put the renderer back to RUNNING and notify both scenes. With animation disabled, one
 * call does the whole switch, and cancel only sends the two finish callbacks.
 */
package com.draratro.smarteyeglass.layout.action;

import android.graphics.Bitmap;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.layout.HostAppAction;
import com.draratro.smarteyeglass.layout.PlaceRemoveCommandMaker;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutChangeState;
import com.sonyericsson.j2.commands.LayoutChangeViewport;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面アニメーション付きシーン切替え処理クラス
 *
 */
public class SceneChangeAnimatedAction extends HostAppAction {
    /**
     * Each of these is added to the maker's queue in the later-frame step, after the next scene's
     * objects and state have been sent.
     */
    protected List<LayoutPlaceImageData> laterSendImageList = new ArrayList<LayoutPlaceImageData>();
    /**
     * Shared by every frame of this action; sub-commands are queued with addSubCommand and then
     * sent together as the result of getQueuedCommand(false).
     */
    protected PlaceRemoveCommandMaker maker = new PlaceRemoveCommandMaker();
    /**
     * When true, action does the full switch on its first call, whatever the frame count.
     */
    protected boolean mDisableAnimation = false;

    /**
     * 遷移後シーン
     */
    protected final Scene nextScene;

    /**
     * 遷移元シーン
     */
    protected final Scene prevScene;

    /**
     * 遷移後シーンオブジェクト画像キャッシュ
     */
    protected final Bitmap nextImage;

    /**
     * The next scene is rendered to a bitmap here, at construction, so the first animated frame
     * only has to convert and send it.
     */
    public SceneChangeAnimatedAction(Scene prev, Scene next, boolean disableAnimation) {
        super(0, 2);
        nextScene = next;
        prevScene = prev;
        @Deprecated
        final boolean PREV_KEEP_INSTANCE = false;

        /* 遷移後シーン画像を取得 */
        nextImage = next.getRenderedImage(PREV_KEEP_INSTANCE);
        mDisableAnimation = disableAnimation;
    }

    /**
     *
     * @return 本フレーム描画スキップの場合はtrue。通常はfalse。
     */
    @Override
    public boolean action(Renderer renderer, int frameCount, LayoutEventNotify cmd) {
        // Start time for the per-frame timing logs of each send step.
        long startTime = System.currentTimeMillis();
        boolean result = false;
        AhaLog.d("[sca] frameCount: %d / %d", frameCount, duration);
        // One-call path: the old screen is cleared, the new scene is rendered, and the renderer
        // resumes. Each scene then learns whether it left (false) or entered (true), and the
        // result stays false.
        if (mDisableAnimation) {
            if (prevScene != null) {
                renderer.sendCommand(prevScene.getClearScreenCommands());
            }
            nextScene.renderScreen(true);
            renderer.setState(Renderer.ERendererState.RUNNING);
            if (prevScene != null) {
                prevScene.onSceneChangeFinished(false);
            }
            if (nextScene != null) {
                nextScene.onSceneChangeFinished(true);
            }
        } else {
            if (frameCount == 1) {
                // 遷移後シーン画像を一度に送出
                MisiImage img = new MisiImage(nextImage);
                // The cached bitmap becomes one image-data sub-command, which is flushed by the
                // next line in a single send.
                maker.addSubCommand(new LayoutPlaceImageData(4, 1, img.getImageData()));
                renderer.sendCommand(maker.getQueuedCommand(false));
                AhaLog.d("[AT] send next image: %d ms", System.currentTimeMillis() - startTime);
                // 遷移元シーン画像を削除
                if (prevScene != null) {
                    renderer.sendCommand(prevScene.getClearScreenCommands());
                }

                // 本フレームは描画をスキップ
                result = true;
            } else if (frameCount > 1) {
                // 遷移後シーンのオブジェクトを送出
                renderer.sendCommand(new LayoutChangeViewport(nextScene.getViewPosX(), nextScene.getViewPosY()));
                nextScene.renderScreen(true);

                renderer.sendCommand(new LayoutChangeState(nextScene.getCurrentStateNum()));

                // Queued late images go out in one batch after the scene objects.
                for (LayoutPlaceImageData imgdata : laterSendImageList) {
                    maker.addSubCommand(imgdata);
                }
                renderer.sendCommand(maker.getQueuedCommand(false));

                // The renderer is set back to RUNNING only after every command for the next scene
                // has been sent. The finish callbacks follow.
                renderer.setState(Renderer.ERendererState.RUNNING);
                AhaLog.d("[AT] send next screen objects: %d ms", System.currentTimeMillis()
                        - startTime);

                if (prevScene != null) {
                    prevScene.onSceneChangeFinished(false);
                }
                if (nextScene != null) {
                    nextScene.onSceneChangeFinished(true);
                }
            } else {
                // A frame count below 1 only logs; nothing is sent and false is returned.
                AhaLog.d("SceneChangeAnimationAction error?");
            }
        }
        // True only for the first animated frame; every other path returns false.
        return result;
    }

    @Override
    public void cancel() {
        // Cancelling draws nothing but still sends the same callbacks, in the same order, as a
        // completed switch.
        if (prevScene != null) {
            prevScene.onSceneChangeFinished(false);
        }
        if (nextScene != null) {
            nextScene.onSceneChangeFinished(true);
        }
    }
}
