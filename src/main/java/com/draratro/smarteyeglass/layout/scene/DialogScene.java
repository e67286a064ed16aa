/*
 * Shows a dialog on the glasses: a title line and a message line, with either no buttons or a row
 * of buttons side by side. The row scrolls 138 px per jog step, and the rest of the screen stays
 * fixed. Callers set the title, message, buttons or timeout mode and then call prepare(), which
 * sets up jog states and actions and builds the images. Taps are routed to the listener stored
 * under the current jog position. Three java.util.Timer fields carry the timeout and the text
 * marquee, and the marquee redraws the focused button through the Handler. When a button's label
 * is wider than 130 px, the marquee shows it scrolling.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;
import android.text.TextPaint;
import android.util.SparseArray;

import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.util.Timer;
import java.util.TimerTask;

/**
 * DialogSceneの基本プロトタイプ。
 */
public class DialogScene extends Scene implements SceneConstants {
    /**
     * Callbacks for one button, looked up by jog position; the text and icon getters are called
     * again whenever the button image is rebuilt or scrolled.
     */
    public interface OnDialogSceneButtonListener {
        /**
         * ボタンタップ時の処理。
         * 
         * @param scene
         *            ボタンタップされたScene
         */
        void onClick(Scene scene);

        /**
         * 戻るタップ時の処理。
         * 
         * @param scene
         *            戻るタップされたScene
         */
        void onBackClick(Scene scene);

        /**
         * 表示対象のテキスト文字列を返す。
         * 
         * @return 表示対象のテキスト文字列
         */
        String getButtonText();

        /**
         * 表示対象のアイコンを返す。
         * 
         * @return アイコンのビットマップ
         */
        Bitmap getButtonIcon();
    }

    /**
     * Keys run 0..n-1 in the order buttons were added, so a key is both the jog position and the
     * button's column; setTimeoutMode replaces the whole map with one entry at key 0.
     */
    private SparseArray<OnDialogSceneButtonListener> mActionListenerList = new SparseArray<OnDialogSceneButtonListener>();
    private String mTitle = null;
    private String mMessage = null;

    /**
     * When true, initialize() skips the layer transition animations registered for events 1 and 8.
     */
    private boolean disableAnimation = false;
    /**
     * Timeout in milliseconds; zero or less means no timeout timer is started in
     * onSceneChangeFinished.
     */
    private long mTimeoutDuration = 0;
    private Timer mTimer = null;

    /**
     * Repeats every 100 ms to advance the marquee of the focused button; mScrollPauseTimer is
     * cancelled alongside it but is not started by this class.
     */
    private Timer mScrollTimer = null;
    private Timer mScrollPauseTimer = null;
    /**
     * True while the marquee timer is running, so leaving the scene or moving the jog knows to
     * stop it.
     */
    private boolean scrollAnimation = false;
    /**
     * Horizontal pixel offset into the focused label that the next marquee frame starts at; it
     * grows by 18 per frame and wraps to 0.
     */
    private int mScrollCutPoint = 0;
    /**
     * Bound to the thread that constructs the scene, so marquee frames built from timer ticks are
     * drawn on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * ボタンの状態。DISABLE=ボタンを表示しない、 ENABLE=ボタンを表示する、SCREEN=画面全体をタップエリア化する。
     */
    private enum ButtonStatus {
        ENABLE, DISABLE, SCREEN
    }

    // ImageObjectのID
    private final int OBJECT_ID_TITLE = 10;
    /**
     * Button images use OBJECT_ID_ACTION_BASE plus the button index, so button 2 is object 32;
     * updateDialogButton and initButtonImage use the same literal 30 to replace that object.
     */
    private final int OBJECT_ID_MESSAGE = 20;
    private final int OBJECT_ID_ACTION_BASE = 30;
    private final int OBJECT_ID_MENU_FRAME = 40;
    private final int OBJECT_ID_BACKGROUND = 50;

    /**
     * Starts as DISABLE; addButton switches it to ENABLE and setTimeoutMode to SCREEN or DISABLE,
     * so the last of these calls wins.
     */
    private ButtonStatus mButtonStatus = ButtonStatus.DISABLE;
    private final MisiTextLineImageFactory mTif;

    /**
     * コンストラクタ。
     * 
     * @param accessoryState
     *            アプリケーションの内部状態に際い状態を保管する
     * @param layoutFunction
     *            LayoutFunctionクラスを利用してSceneの制御を行う
     * @param context
     *            コンテキスト
     * @param factory
     *            MisiImageFactoryクラスを利用して画像を取り扱う
     */
    public DialogScene(final AccessoryState accessoryState,
            final LayoutFunction layoutFunction, final Context context,
            final MisiImageFactory factory) {

        // Passes the Scene base constructor the fixed values 0, 0 and 1 ahead of the shared state,
        // layout function, factory and context.
        super(0, 0, 1, accessoryState,
                layoutFunction, factory, context);
        mTif = new MisiTextLineImageFactory(context);
    }

    /*
     * イベント処理
     */
    @Override
    public void onHostEvent(final Scene scene, final LayoutEventNotify cmd) {
        // If the shared handling in Scene takes the event, only the timers are stopped and no
        // button listener is called.
        if (execCommonOnHostNotify(cmd, true)) {
            stopTimer();
        } else if (mButtonStatus != ButtonStatus.DISABLE) {// 無効ボタンでは反応させない
            // With SCREEN status no buttons are drawn, but the jog range is 0..0 after
            // setTimeoutMode, so a tap reaches the listener at key 0.
            OnDialogSceneButtonListener listener = mActionListenerList
                    .get(getJogCurrentPos());

            // Each handled event stops all timers first, so a tap or back also cancels a pending
            // timeout and any marquee.
            switch (cmd.getEventType()) {
            case 1:// タップ
                stopTimer();
                if (null != listener) {
                    listener.onClick(this);
                }
                break;
            case 8:// 戻るタップ
                stopTimer();
                if (null != listener) {
                    listener.onBackClick(this);
                }
                break;
            // Event 336 is handled the same as the back tap and calls onBackClick.
            case 336:// TAP PLUS
                stopTimer();
                if (null != listener) {
                    // ONBACKと同じアクションを実行する
                    listener.onBackClick(this);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * このSceneを一掃し、テキストタップ機能を停止する。
     */
    public void stopDialogAction() {
        // Clearing the listeners makes later taps and the timeout find no listener and do nothing.
        if (null != mActionListenerList) {
            mActionListenerList.clear();
        }
        stopTimer();
    }

    /*
     * Stop Dialog Timer
     */
    private synchronized void stopTimer() {
        // Each timer is cancelled, purged and dropped; the method is synchronized with the timeout
        // task's own cleanup so both never clear mTimer at once.
        if (null != mTimer) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        if (null != mScrollTimer) {
            mScrollTimer.cancel();
            mScrollTimer.purge();
            mScrollTimer = null;
        }
        if (null != mScrollPauseTimer) {
            mScrollPauseTimer.cancel();
            mScrollPauseTimer.purge();
            mScrollPauseTimer = null;
        }
    }

    /**
     * Logカテゴリ用のログ情報出力。
     */
    @Override
    public String getLogStr() {

        String str = "DialogScene(index:"
                + Integer.toString(getJogCurrentPos()) + ")";

        return str;
    }

    /**
     * Scene名のログ情報出力。
     */
    @Override
    public String getSceneLogStr() {
        String str = "DialogScene";
        return str;
    }

    /*
     * (非 Javadoc)
     * 
     * @see
     * com.draratro.smarteyeglass.layout.Scene#onSceneChangeFinished(boolean)
     */
    @Override
    public void onSceneChangeFinished(final boolean nextScene) {
        super.onSceneChangeFinished(nextScene);

        // Timeout mode starts only when the scene is entered forward; while it is set, the marquee
        // check in the next branch is skipped.
        if (nextScene && 0 < mTimeoutDuration) {
            // Kept in a local so the task can cancel its own Timer even if mTimer is replaced
            // before it fires.
            final Timer timer = new Timer();
            mTimer = timer;
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OnDialogSceneButtonListener listener = mActionListenerList
                            .get(0);
                    if (null != listener) {
                        listener.onBackClick(DialogScene.this);
                    }

                    // Clears mTimer only if it still refers to this timer, so a newer timer set in
                    // the meantime is left alone.
                    synchronized (DialogScene.this) {
                        timer.cancel();
                        timer.purge();
                        if (mTimer == timer) {
                            mTimer = null;
                        }
                    }
                }
            }, mTimeoutDuration);
        } else if (nextScene) {
            // On forward entry without a timeout, the focused button starts scrolling if its
            // measured label plus icon is wider than the 130 px button.
            int current = getJogCurrentPos();
            OnDialogSceneButtonListener listener = mActionListenerList
                    .get(current);
            if (null != listener) {
                String text = listener.getButtonText();
                Bitmap icon = listener.getButtonIcon();
                if (getTextImageWidth(text, icon) > 130) {
                    startStringScrollAction(current);
                }
            }
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see com.draratro.smarteyeglass.layout.Scene#onSceneChangeStart(boolean)
     */
    @Override
    public void onSceneChangeStart(boolean nextScene) {
        super.onSceneChangeStart(nextScene);

        // Stops the marquee and pause timer before the back transition starts; a forward
        // transition leaves them running.
        if (nextScene == false && scrollAnimation == true) {
            stopStringScrollAction();
        }
        if (nextScene == false && null != mScrollPauseTimer) {
            // 戻るアニメーションに入る直前にスクロールタイマーをキャンセル
            mScrollPauseTimer.cancel();
            mScrollPauseTimer.purge();
            mScrollPauseTimer = null;
        }
    }

    /**
     * ダイアログに表示するタイトル文字列を指定する。
     * 
     * @param title
     *            タイトルとして表示する文字列
     * 
     */
    public void setTitle(final String title) {
        mTitle = title;
    }

    /**
     * メッセージとして表示する文字列を設定する。
     * 
     * @param message
     *            メッセージとして表示する文字列
     */
    public void setMessage(final String message) {
        mMessage = message;
    }

    /**
     * ダイアログ下部に表示するボタンを設定する。 ※設定しない場合はボタンは表示されない。
     * 
     * @param listener
     *            ボタンリスナ
     */
    public void addButton(final OnDialogSceneButtonListener listener) {
        // Using the current size as key keeps keys consecutive, e.g. the third addButton gets key
        // 2 and column 2.
        int key = mActionListenerList.size();
        mActionListenerList.append(key, listener);

        // Any added button makes the button row visible and taps active, even after setTimeoutMode
        // set DISABLE or SCREEN.
        mButtonStatus = ButtonStatus.ENABLE;
    }

    /**
     * タイムアウト機能スイッチ
     * 
     * Sceneの表示完了後、設定したタイムアウト時間が経過すると第一ボタンリスナのonBackClickを呼び出す。
     * 
     * @param duration
     *            タイムアウト時間（ms）
     * @param useScreenButton
     *            スクリーンボタン機能を使用する場合はtrue、そうでなければfalse
     * @param listener
     *            第一ボタンリスナ（デフォルトでフォーカスされるボタンのリスナ）
     */
    public void setTimeoutMode(final int duration,
            final boolean useScreenButton,
            final OnDialogSceneButtonListener listener) {
        mTimeoutDuration = duration;

        // Any buttons added before are removed, leaving one listener at key 0, which the timeout
        // and the screen tap both use.
        mActionListenerList.clear();
        mActionListenerList.append(0, listener);

        // SCREEN lets taps reach the listener without drawing buttons; DISABLE ignores taps, so
        // only the timeout calls the listener.
        if (useScreenButton) {
            mButtonStatus = ButtonStatus.SCREEN;
        } else {
            mButtonStatus = ButtonStatus.DISABLE;
        }
    }

    /**
     * スライドアニメーションを無効にする。<br>
     * 
     */
    public void setDisableAnimation() {
        disableAnimation = true;
    }

    /**
     * ダイアログ表示の準備を行う。<br>
     * 
     */
    public void prepare() {
        prepare(0);
    }

    /**
     * ダイアログ表示の準備を行う。<br>
     * 
     * @param jogInitPos
     *            初期表示するボタン（0スタート）
     */
    public void prepare(final int jogInitPos) {
        // Applies only when a message is set without a title; the 18 px text in the scene typeface
        // is measured against the 352 px line width used in buildScreen.
        if (null != mMessage && null == mTitle) {
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(18.0f);
            textPaint.setTextAlign(Align.LEFT);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(mTif.getTypeface());

            // 1行に収まらないメッセージは先頭部分をタイトル行に移す
            if (textPaint.measureText(mMessage) > 352) {
                float[] measuredWidth = new float[1];
                // breakText counts how many leading characters fit in 352 px, e.g. if 20 fit then
                // characters 0-19 become the title and the rest stays as the message.
                int measuredCount = textPaint.breakText(mMessage, true, 352,
                        measuredWidth);
                mTitle = mMessage.substring(0, measuredCount);
                mMessage = mMessage.substring(measuredCount, mMessage.length());
            }
        }

        // One jog step per button, e.g. three buttons give jog range 0..2.
        int jogMax = mActionListenerList.size() - 1;

        initialize(1, 0, jogMax, jogInitPos);
        // Moves the view to the initial button's column, e.g. jogInitPos 2 puts the view at x 276
        // so button 2 shows inside the frame at x 140.
        setViewPosX(jogInitPos * 138);
        buildScreen();
    }

    /** {@inheritDoc} */
    @Override
    public void buildScreen() {
        clearImageObjects();

        // タイトル
        if (null != mTitle) {
            // Title and message are sticky, so they stay in place while the viewport scrolls
            // through the buttons.
            ImageObject titleObj = new ImageObject(OBJECT_ID_TITLE, 25, 19,
                    mTif.createTextLineImage(mTitle, 352, 18, 18, Align.LEFT));
            titleObj.setSticky(true);
            addImageObject(titleObj);
        }

        // Message
        if (null != mMessage) {
            // The message sits 28 px below the title at y 47 and is clipped to the same 352 px
            // width.
            ImageObject messageObj = new ImageObject(OBJECT_ID_MESSAGE, 25,
                    28 + 19, mTif.createTextLineImage(mMessage, 352, 18, 18,
                            Align.LEFT));
            messageObj.setSticky(true);
            addImageObject(messageObj);
        }

        // Buttons and the frame are drawn only in ENABLE status; SCREEN and DISABLE show just the
        // text and the background.
        if (mButtonStatus == ButtonStatus.ENABLE) {
            // メニューフレーム
            ImageObject menuFrame = new ImageObject(OBJECT_ID_MENU_FRAME, 140,
                    89 + 1, mTif.createTextMenuFrame(138, 35));
            menuFrame.setSticky(true);
            addImageObject(menuFrame);

            // A null listener at a key still gets a placeholder button labelled "Button" with no
            // icon.
            for (int i = 0; i < mActionListenerList.size(); i++) {
                OnDialogSceneButtonListener listener = mActionListenerList
                        .get(i);

                String text;
                Bitmap icon;
                if (null != listener) {
                    text = listener.getButtonText();
                    icon = listener.getButtonIcon();
                } else {
                    text = new String("Button");
                    icon = null;
                }

                int objectId = OBJECT_ID_ACTION_BASE + i;
                // Column i starts at 144 plus 138 times i, 4 px inside the 138 px frame at x 140,
                // e.g. button 1 at x 282.
                int xPos = 140 + (i * 138) + 4;
                ImageObject obj = new ImageObject(objectId, xPos, 99,
                        mTif.createTextLineImage(text, 130, 18, 18, Align.LEFT, icon));
                addImageObject(obj);
            }
        }

        // 本Sceneの背景を作成する
        Bitmap btm = Bitmap.createBitmap(419, 138,
                Bitmap.Config.RGB_565);
        // The 419x138 black bitmap is added last under its own ID and fills the area from the
        // origin.
        btm.eraseColor(Color.BLACK);

        ImageObject backgroungObj = new ImageObject(OBJECT_ID_BACKGROUND, 0, 0,
                btm);
        addImageObject(backgroungObj);
    }

    /**
     * State定義とアクションの定義・登録
     * 
     * @param stateLayerRef
     * @param itemMin
     * @param itemMax
     * @param itemInitPos
     */
    protected void initialize(int stateLayerRef, int itemMin, int itemMax,
            int itemInitPos) {

        // 定義領域
        setState(stateLayerRef, itemMin, itemMax, itemInitPos);

        // 命令登録開始
        startRecordCommand();

        // アクション
        addAction(stateLayerRef, 4, stateLayerRef,
                new MoveViewportAction(0, 138, 0, 12,
                        MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        // Events 4 and 22 move the viewport +138 px, and 5 and 23 move it -138 px; the 22/23 pair
        // uses the repeating mode.
        addAction(stateLayerRef, 5, stateLayerRef,
                new MoveViewportAction(0, -138, 0, 12,
                        MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_NORMAL));
        addAction(stateLayerRef, 22, stateLayerRef,
                new MoveViewportAction(0, 138, 0, 12,
                        MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_REPEAT));
        addAction(stateLayerRef, 23, stateLayerRef,
                new MoveViewportAction(0, -138, 0, 12,
                        MoveViewportAction.PROFILE_SLOW,
                        MoveViewportAction.REPEAT_REPEAT));
        // Event 24 registers a zero-distance move with REPEAT_STOP, used to end a repeating move.
        addAction(stateLayerRef, 24, stateLayerRef,
                new MoveViewportAction(0, 0, 0, 8,
                        MoveViewportAction.PROFILE_NORMAL,
                        MoveViewportAction.REPEAT_STOP));

        // These transitions are registered on state 1 for events 1 and 8, the same events the tap
        // and back handlers use.
        if (!disableAnimation) {
            addAction(1, 1,
                    1, new LayerTransitionAnimationAction(0));
            addAction(1, 8,
                    1, new LayerTransitionAnimationAction(1));
        }
    }

    /**
     * Starts the marquee for the button at currentPos: after 1 s it redraws a shifted slice of the
     * label every 100 ms until stopStringScrollAction or stopTimer cancels it.
     */
    protected void startStringScrollAction(int currentPos) {
        scrollAnimation = true;
        mScrollCutPoint = 0;

        AhaLog.d(" Scroll start :" + currentPos);
        // Replaces mScrollTimer without cancelling an old one, so callers stop any running marquee
        // first, as applyEvent does.
        mScrollTimer = new Timer();
        mScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks come on the Timer thread, so the frame is built and pushed through the
                // Handler's thread instead.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        execStringScrollAction(currentPos);
                    }
                });
            }
        }, 1000L, 100);

    }

    /**
     * Cancels the marquee and resets the offset but leaves the sliced image in place; applyEvent
     * restores the full image with initButtonImage.
     */
    protected void stopStringScrollAction() {
        AhaLog.d(" Scroll stop");
        scrollAnimation = false;
        mScrollCutPoint = 0;

        if (null != mScrollTimer) {
            mScrollTimer.cancel();
            mScrollTimer.purge();
            mScrollTimer = null;
        }

    }

    /**
     * Draws one marquee frame from the current offset, then advances the offset.
     */
    private void execStringScrollAction(int currentPos) {
        String text;
        Bitmap icon = null;
        if (null == mActionListenerList
                || null == mActionListenerList.get(currentPos)) {
            text = new String("Button");
        } else {
            text = mActionListenerList.get(currentPos).getButtonText();
            icon = mActionListenerList.get(currentPos).getButtonIcon();
        }

        // Builds the slice for the button the marquee was started for, but updateDialogButton
        // places it at the current jog position.
        Bitmap bmp = createPartImage(currentPos, mScrollCutPoint);
        updateDialogButton(bmp);

        mScrollCutPoint += 18;
        // The cycle ends once the offset passes the label width plus 260 px, e.g. a 200 px label
        // wraps after the frame at offset 450, giving 26 frames or about 2.6 s per loop.
        if (mScrollCutPoint > getTextImageWidth(text, icon) + 30 + 200 + 30) {
            mScrollCutPoint = 0;
        }

    }

    /**
     * Builds a 130 px wide frame for the button: the icon stays fixed at the left, and text
     * starting at pixel start fills the rest.
     */
    private Bitmap createPartImage(int currentPos, int start) {
        int iconWidth = 0;

        String text;
        Bitmap icon;
        OnDialogSceneButtonListener listener = mActionListenerList
                .get(currentPos);
        if (null != listener) {
            text = listener.getButtonText();
            icon = listener.getButtonIcon();
        } else {
            text = new String("Button");
            icon = null;
        }

        // The icon is scaled to 18 px high keeping its ratio, e.g. 36x24 becomes 27x18, and its
        // scaled width is reserved on the left.
        if (null != icon) {
            iconWidth = icon.getWidth();
            if (18 != icon.getHeight()) {
                icon = Bitmap.createScaledBitmap(icon, 18 * icon.getWidth()
                        / icon.getHeight(), 18, true);
                iconWidth = icon.getWidth();
            }
        }

        // The text is rendered without the icon at width 130+start-iconWidth, which is exactly
        // where the crop window of start plus 130-iconWidth ends.
        Bitmap bmp = mTif.createTextLineImage(text, 130 + start - iconWidth,
                18, 18, Align.LEFT, null).getFullSizeBitmap();
        // Cuts out the visible window, e.g. start 36 and iconWidth 27 keep text pixels 36 to 138.
        bmp = Bitmap.createBitmap(bmp, start, 0, 130 - iconWidth,
                bmp.getHeight(), null, true);

        // An RGB_565 canvas of the full 130 px button width at density 160 receives the icon and
        // the text slice.
        Bitmap lBitmap = Bitmap.createBitmap(130, bmp.getHeight(),
                Bitmap.Config.RGB_565);
        lBitmap.setDensity(160);
        Canvas canvas = new Canvas(lBitmap);
        if (null != icon) {
            canvas.drawBitmap(icon, 0, 0, null);
        }
        canvas.drawBitmap(bmp, iconWidth, 0, null);

        return lBitmap;
    }

    /**
     * Replaces the button object at the current jog position, using the same ID and x rule as
     * buildScreen, with the given frame.
     */
    private void updateDialogButton(Bitmap bmp) {
        int current = getJogCurrentPos();
        ImageObject obj = new ImageObject(current + 30, current * 138 + 140 + 4,
                99, bmp);

        updateImageObject(obj);
    }

    /**
     * Puts back the full, unscrolled image of the button at currentPos, built the same way as in
     * buildScreen.
     */
    private void initButtonImage(int currentPos) {

        String text;
        Bitmap icon;
        OnDialogSceneButtonListener listener = mActionListenerList
                .get(currentPos);
        if (null != listener) {
            text = listener.getButtonText();
            icon = listener.getButtonIcon();
        } else {
            text = new String("Button");
            icon = null;
        }
        ImageObject obj = new ImageObject(currentPos + 30, currentPos * 138
                + 140 + 4, 99,
                mTif.createTextLineImage(text, 130, 18, 18, Align.LEFT, icon));
        updateImageObject(obj);
    }

    /**
     * Measures the label with a plain Paint at 18 px and adds the icon's unscaled width; callers
     * compare the result with the 130 px button width.
     */
    private int getTextImageWidth(String text, Bitmap icon) {
        Paint paint = new Paint();
        paint.setTextSize(18.0f);
        float width = paint.measureText(text);

        if (null != icon) {
            width += icon.getWidth();
        }
        return ((int) width);
    }

    /*
     * イベント処理
     */
    @Override
    public void applyEvent(LayoutEventNotify ev) {
        // Each jog step is one button column of 138 px, matching the spacing in buildScreen and
        // the viewport actions.
        int scroll_width = 138;

        // Read before super.applyEvent, so this is the button focused before the event moves the
        // jog.
        int currentPos = getJogCurrentPos();
        State s = getState(getCurrentStateNum());

        super.applyEvent(ev);

        if (null != s) {
            // Moves the view to the jog position after the event, e.g. position 1 gives x 138.
            setViewPosX(s.getJogPosition() * scroll_width);
        }

        // Only the four move events change the focus, so only they restart the marquee.
        if ((ev.getEventType() == 4)
                || (ev.getEventType() == 5)
                || (ev.getEventType() == 23)
                || (ev.getEventType() == 22)) {
            // 移動前のボタンの文字列スクロールを停止する
            if (scrollAnimation == true) {
                stopStringScrollAction();
            }
            if (null != mScrollPauseTimer) {
                mScrollPauseTimer.cancel();
                mScrollPauseTimer.purge();
                mScrollPauseTimer = null;
            }

            // 移動前のボタン画像を初期状態に戻し、移動先ボタンの自動スクロールの要否判定
            initButtonImage(currentPos);
            // Read again after super.applyEvent, so this is the newly focused button; the old one
            // was reset just above.
            currentPos = getJogCurrentPos();
            OnDialogSceneButtonListener listener = mActionListenerList
                    .get(currentPos);
            if (null != listener) {
                String text = listener.getButtonText();
                Bitmap icon = listener.getButtonIcon();
                // Starts the marquee only when the newly focused label is wider than its 130 px
                // slot.
                if (getTextImageWidth(text, icon) > 130) {
                    startStringScrollAction(currentPos);
                }
            }
        }
    }
}
