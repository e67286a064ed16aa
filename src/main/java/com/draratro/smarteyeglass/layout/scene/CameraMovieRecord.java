/*
 * Records a timed MP4 video from the eyeglass camera and shows a header with the elapsed and total
 * time. Entering the scene re-reads the record length and resets both time labels. Once the
 * transition finishes, the scene names the output file and asks the MovieEncoder to record. The
 * encoder's first-image callback starts a countdown that updates the elapsed label each tick, adds
 * an extend button on the third tick and forces capture to stop when it runs out. The encoder's
 * finish callback cancels the countdown, registers the file with the media scanner and, unless
 * mNotBackpreviousScene is set, returns to the previous scene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;

import com.draratro.smarteyeglass.CountDownTimerExtendable;
import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.video.MovieEncoder;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraMovieRecord extends CameraBaseScene {

    /**
     * Name of a text file in the external storage root whose leading decimal number sets the
     * record length in seconds; setDefaultRecordTime parses it.
     */
    private static String RECORD_TIME_FILENAME = "mckinley_recordtime";
    private static int TIME_TEXT_WIDTH = 60;
    /**
     * Ids 20 to 25 identify the header parts and the extend button, and each must be unique in
     * this scene for getImageObject and removeImgObject to find the right object.
     */
    private final static int HEADER_ICON_ID = 20;
    private final static int HEADER_REC_TEXT_ID = 21;
    private final static int HEADER_EXECTIME_TEXT_ID = 22;
    private final static int HEADER_TIME_SLASH_ID = 23;
    private final static int HEADER_RECTIME_TEXT_ID = 24;
    private final static int EXTEND_BUTTON_ID = 25;
    /**
     * Extra seconds added to the countdown beyond the record length, so with the default 10 s the
     * countdown runs for 15 s before onFinish forces the encoder to stop.
     */
    static final int WAIT_MARGIN = 5;
    private static final Rect REC_TEXT_RECT = new Rect(45, 14, 90, 37);
    /**
     * The elapsed box spans x 90 to 150 (60 px wide), the slash spans 150 to 161, and the total
     * box spans 161 to 240 (79 px wide).
     */
    private static final Rect EXECTIME_TEXT_RECT = new Rect(90, 14, 90 + TIME_TEXT_WIDTH, 37);
    private static final Rect TIME_SLASH_RECT = new Rect(150, 14, 161, 37);
    private static final Rect RECTIME_TEXT_RECT = new Rect(161, 14, 180 + TIME_TEXT_WIDTH, 37);
    private final McKinleyCameraManager mCameraManager;
    private final MovieEncoder mMovieEncoder;
    private final MisiStoredAhaSettings mSettings;
    private final MisiTextLineImageFactory tif;

    private File mp4File;
    private CountDownTimerExtendable timer;
    /**
     * Record length in seconds, replaced by the file value on each entry and by 600 after an
     * extension.
     */
    private int timerDefaultValue = 10; // sec
    /**
     * When true, the encoder finish callback does not go back to the previous scene;
     * onWifiDisconnect and the phone event branch set it, and leaving the scene clears it.
     */
    private boolean mNotBackpreviousScene = false;

    /**
     * The quoted parts of the pattern are literal, so each file is named SmartEyeglass_ followed
     * by the date and the time to the second and then .mp4.
     */
    private File savePathMovie = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    private SimpleDateFormat sdfMovie = new SimpleDateFormat(
            "'SmartEyeglass'_yyyyMMdd_HHmmss'.mp4'");

    // /////////////////////////////////////////////
    // Constructor
    // /////////////////////////////////////////////
    public CameraMovieRecord(final AccessoryState accessoryState,
            final LayoutFunction layoutFunction, final MisiImageFactory imageFactory,
            final Context context, final McKinleyCameraManager cameraManager,
            final MisiStoredAhaSettings settings, final MisiExtensionHandler extensionHandler) {
        super(0, 0, 1, accessoryState,
                layoutFunction, imageFactory, extensionHandler, context);

        setState(1, 0, 0, 0);

        mCameraManager = cameraManager;
        tif = new MisiTextLineImageFactory(context);
        mSettings = settings;

        // The encoder is built only on API level 18 or later; otherwise it stays null and
        // canMovieRecord returns false. Encoder calls are then guarded by a null check or, in
        // extendMovieCapture, by the timer, which only this encoder's callback creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mMovieEncoder = new MovieEncoder(mCameraManager, movieRecordObserver, context
                    .getResources().getBoolean(R.bool.camera_movie_jpegstream_sound_enable));
        } else {
            mMovieEncoder = null;
        }

        // Reads the length once here so that a value exists from construction; onSceneChangeStart
        // reads it again on every entry.
        setDefaultRecordTime();

        // Setting inScaled to false keeps the icon at its resource pixel size instead of scaling
        // it to the screen density.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        addImageObject(new ImageObject(HEADER_ICON_ID, 15, 12, new MisiImage(BitmapFactory
                .decodeResource(context.getResources(),
                        R.drawable.small_icon_video, options))));
        addImageObject(new ImageObject(HEADER_REC_TEXT_ID, REC_TEXT_RECT.left, REC_TEXT_RECT.top,
                tif.createTextLineImage("REC", REC_TEXT_RECT.width(), REC_TEXT_RECT.height(),
                        20, 0, 18,
                        Paint.Align.LEFT)));
        // The elapsed object starts as an empty area of the box width, and updateTime supplies its
        // image.
        addImageObject(new ImageObject(HEADER_EXECTIME_TEXT_ID, EXECTIME_TEXT_RECT.left,
                EXECTIME_TEXT_RECT.top, EXECTIME_TEXT_RECT.width(),
                20));
        addImageObject(new ImageObject(HEADER_TIME_SLASH_ID, TIME_SLASH_RECT.left,
                TIME_SLASH_RECT.top, tif.createTextLineImage("/", TIME_SLASH_RECT.width(),
                        TIME_SLASH_RECT.height(), 20, 0, 18,
                        Paint.Align.LEFT)));
        // The total label starts as 00:10, and onSceneChangeStart redraws it from the record
        // length before recording.
        addImageObject(new ImageObject(HEADER_RECTIME_TEXT_ID, RECTIME_TEXT_RECT.left,
                RECTIME_TEXT_RECT.top, tif.createTextLineImage("00:10",
                        RECTIME_TEXT_RECT.width(), RECTIME_TEXT_RECT.height(),
                        20, 0, 18,
                        Paint.Align.LEFT)));
    }

    // /////////////////////////////////////////////
    // Member Func
    // /////////////////////////////////////////////

    private ImageObject createExtensImageObj() {
        // This button is added on the third countdown tick and removed after use or when the scene
        // is left; extendMovieCapture acts only while the button is present.
        return new ImageObject(EXTEND_BUTTON_ID, 15, 85, tif.createEventLevelSelectCondition(
                mContext.getString(R.string.camera_movie_extend_button), 138, 35,
                20));
    }

    /**
     * Parses the record length by skipping non-digit characters while the value is still 0, then
     * adding decimal digits. It stops at a non-digit once the value is nonzero, or at a zero byte,
     * or at end of file. For a file holding "  45s" the result is 45.
     */
    private void setDefaultRecordTime() {
        File file = new File(Environment.getExternalStorageDirectory(), RECORD_TIME_FILENAME);

        try {
            FileInputStream is = new FileInputStream(file);

            int val = 0;
            for (int c = is.read(); c > 0; c = is.read()) {
                int n = Character.digit(c, 10);
                if (n == -1) {
                    if (val != 0) {
                        break;
                    }
                    // skip leading non-digit characters
                    continue;
                }

                val = val * 10 + n;
            }

            is.close();

            timerDefaultValue = val;
        } catch (IOException e) {
            timerDefaultValue = 10; // default
        }

        AhaLog.d("Movie record time : %d sec", timerDefaultValue);
    }

    /**
     * A hierarchical entry re-reads the record length and resets the labels to 00:00 and the total
     * without rendering. Any other start cancels and drops a running countdown so it cannot tick
     * while the scene is leaving.
     */
    @Override
    public void onSceneChangeStart(final boolean bierarchical) {
        super.onSceneChangeStart(bierarchical);

        if (bierarchical) {
            setDefaultRecordTime();

            updateTime(0, false, HEADER_EXECTIME_TEXT_ID, EXECTIME_TEXT_RECT);
            updateTime(timerDefaultValue * 1000, false, HEADER_RECTIME_TEXT_ID, RECTIME_TEXT_RECT);
        } else if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * A hierarchical finish starts recording. Any other finish stops capture, removes the extend
     * button and clears the no-return flag for the next run.
     */
    @Override
    public void onSceneChangeFinished(final boolean bierarchical) {
        if (bierarchical) {
            mp4File = new File(savePathMovie, sdfMovie.format(new Date(System
                    .currentTimeMillis())));
            // mkdir creates only the Movies directory itself, not missing parents, and does
            // nothing if the directory exists.
            savePathMovie.mkdir();

            AhaLog.d("MovieCapture start : %s", mp4File.toString());

            int resVal = 6;
            McKinleyCameraManager.CameraMode recodingMode = McKinleyCameraManager.CameraMode.MODE_MOVIE_LOW_RATE;

            // A framerate setting of "0", or no setting at all, selects the high rate; any other
            // integer selects the low rate, and a non-numeric value throws NumberFormatException.
            if (Integer.parseInt(mSettings.getGeneralSettings().getString(
                    "hw_settings_video_default_framerate", "0")) == 0) {
                // 高速レート時
                recodingMode = McKinleyCameraManager.CameraMode.MODE_MOVIE_HIGH_RATE;
            } else {
                // 低速レート時
                recodingMode = McKinleyCameraManager.CameraMode.MODE_MOVIE_LOW_RATE;
            }

            if (mMovieEncoder != null) {
                mMovieEncoder.startRecordingTimeSpecified(resVal, recodingMode, mp4File,
                        timerDefaultValue);
            }

            // Clearing the timer lets onFirstImageReceived start a fresh countdown for this
            // recording.
            timer = null;
        } else {
            finishMovieCapture();

            removeImgObject(EXTEND_BUTTON_ID);

            mNotBackpreviousScene = false;
        }
    }

    public boolean canMovieRecord() {
        return mMovieEncoder != null;
    }

    // Update time UI
    protected synchronized void updateTime(final long timems, final boolean render,
            final int objId,
            final Rect rect) {

        // Renders timems as mm:ss into the image of object objId, sized to rect. With render false
        // the object is only invalidated, so the scene-change caller draws later. The method is
        // synchronized on this scene, as extendMovieCapture is, which calls it from a host event.
        final String timeStr = secToTimerString(timems);

        // Update movie timer text
        final ImageObject obj = getImageObject(objId);
        obj.setImg(tif.createTextLineImage(timeStr, rect.width(),
                rect.height(), 20,
                0,
                18, Paint.Align.LEFT));

        invalidateImageObject(objId);
        if (render) {
            renderScreen(false);
        }
    }

    /**
     * Truncates to whole seconds and formats only minutes and seconds, with minutes taken modulo
     * 60: 65000 ms gives "01:05", 600000 gives "10:00" and 3660000 gives "01:00".
     */
    protected final String secToTimerString(long TimeMsec) {
        final int sec = (int) TimeMsec / 1000;
        int min = sec / 60;
        final int second = sec % 60;
        final int hour = min / 60;
        min %= 60;
        final String str = String.format("%02d:%02d", min, second);
        return str;
    }

    /**
     * Acts only while a countdown exists and the extend button is shown, so it runs at most once
     * per countdown. It adds 600000 ms to the countdown, removes the button, sets the length to
     * 600 s, shows "10:00" as the total and passes the new length to the encoder.
     */
    protected synchronized void extendMovieCapture() {
        AhaLog.d("extendMovieCapture");
        if ((timer != null) && containsImgObject(EXTEND_BUTTON_ID)) {
            timer.extend(10 * 60 * 1000);
            removeImgObject(EXTEND_BUTTON_ID);

            timerDefaultValue = 10 * 60;

            updateTime(timerDefaultValue * 1000, true, HEADER_RECTIME_TEXT_ID, RECTIME_TEXT_RECT);

            // 10分伸ばす
            mMovieEncoder.changeRecodingTime(timerDefaultValue);
        }
    }

    /**
     * Cancels the countdown but keeps the reference; onWifiDisconnect and onFinishMovieEncode set
     * it to null. The encoder is told whether audio is connected.
     */
    protected void finishMovieCapture() {
        AhaLog.d("finishMovieCapture");

        if (timer != null) {
            timer.cancel();
        }

        if (mMovieEncoder != null) {
            mMovieEncoder.forceFinish(mCameraManager.isAudioConnect());
        }
    }

    /**
     * These encoder callbacks tie recording to the scene: the first image starts the countdown,
     * and the end of encoding stops it and leaves the scene.
     */
    private MovieEncoder.MovieRecordObserver movieRecordObserver = new MovieEncoder.MovieRecordObserver() {

        @Override
        public void onFinishMovieEncode(File filePath) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // Scans mp4File, the file named when recording began, so the new video is added to the
            // media store.
            MediaScannerConnection.scanFile(mContext, new String[] {
                mp4File.getAbsolutePath()
            }, null, null);

            // Going back is skipped when there is no renderer, or when mNotBackpreviousScene was
            // set by onWifiDisconnect or a phone event.
            if (mRenderer != null && mNotBackpreviousScene != true) {
                mRenderer.backToPreviousScene();
            }
        }

        @Override
        public void onFirstImageReceived() {
            // Only the first image starts a countdown, because the null check ignores later calls
            // in the same recording.
            if (timer == null) {
                // The countdown lasts the record length plus WAIT_MARGIN and ticks every second,
                // so 10 s gives a 15000 ms timer.
                timer = new CountDownTimerExtendable((timerDefaultValue + WAIT_MARGIN) * 1000, 1000) {

                    private int count = 0;

                    @Override
                    public void onTick(final long millisElapsed, final long millisUntilFinished) {
                        // Update time UI
                        if ((millisElapsed / 1000) <= timerDefaultValue) {
                            // The elapsed label stops at the record length, so during the margin
                            // it stays at the total, for example 00:10 of 00:10.
                            updateTime(millisElapsed, true, HEADER_EXECTIME_TEXT_ID,
                                    EXECTIME_TEXT_RECT);
                        }

                        // count reaches 3 only once, so the extend button is added on the third
                        // tick and never again in this countdown.
                        ++count;
                        if (count == 3) {
                            addImageObject(createExtensImageObj());
                            invalidateImageObject(EXTEND_BUTTON_ID);
                            renderScreen(false);
                        }
                    }

                    @Override
                    public void onFinish() {

                        // If the margin also runs out, capture is stopped by force.
                        finishMovieCapture();

                        AhaLog.d("MovieTimer Finish!");
                    }
                }.start();

                AhaLog.d("MovieTimer Start!");
            }
        }
    };

    // /////////////////////////////////////////////
    // Callback
    // /////////////////////////////////////////////
    @Override
    public void onHostEvent(final Scene scene, final LayoutEventNotify cmd) {
        // Event 1 extends recording. Events 8, 9 and 336 stop it, and 10 stops it and starts the
        // widget level. Events 11, 12 and 36 are dropped, 31 and 32 take the telephone path, and
        // any other event goes to the common handler.
        switch (cmd.getEventType()) {
            case 1:
                extendMovieCapture();
                break;
            case 8:
            case 9:
                finishMovieCapture();
                break;
            case 10:
                finishMovieCapture();
                mLayoutFunction.startWidgetLevel(true, true);
                break;
            case 11:
            case 12:
            case 36:
                // ignored
                break;
            case 31:
            case 32:
                // When phone events apply, the flag keeps the encoder callback from going back,
                // because the widget level is started here.
                if (isTelEventEnable()) {
                    mNotBackpreviousScene = true;
                    finishMovieCapture();
                    mLayoutFunction.startWidgetLevel(false, false);
                }
                execCommonOnHostNotify(cmd, false);
                // With telephony disabled but a nonzero call state, the tel-used-failed message
                // string is shown for 10000 ms.
                if (!mLayoutFunction.getTelephonyEnable()
                        && mLayoutFunction.getTelephoneCallState() != 0) {
                    mLayoutFunction.renderMessageScene(mContext.getResources()
                            .getString(R.string.movie_record_message_tel_used_failed), 10000, true,
                            false);
                }
                break;
            case 336:
                finishMovieCapture();
                break;
            default:
                execCommonOnHostNotify(cmd, false);
                break;
        }
    }

    @Override
    public String getLogStr() {
        return "CameraMovieRecord";
    }

    @Override
    public String getSceneLogStr() {
        return "CameraMovieRecord";
    }

    @Override
    protected boolean onWifiDisconnect() {

        // Stops without returning to the previous scene: it sets the flag, drops the countdown and
        // forces the encoder to finish.
        mNotBackpreviousScene = true;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        finishMovieCapture();

        return true;
    }
}
