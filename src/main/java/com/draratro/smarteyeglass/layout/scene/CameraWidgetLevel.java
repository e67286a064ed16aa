/*
 * Runs the camera widget scene: a sideways strip of photo, interval and (when enabled in
 * resources) movie screens, where the jog position picks the active screen and key events start a
 * capture. Capture results come back through the CameraDataHandler callbacks in
 * cameraDataProvider, which save the JPEG to the public Pictures folder and then switch the
 * renderer to the share scene or the interval-capture scene. Three flags gate input:
 * processingCapture drops host events while a capture is pending, mKeyDisable blocks capture keys
 * for 1500 ms after entry, and mTimer clears processingCapture if no data arrives in 10 s. Entry
 * runs onSceneChangeStart(true), which locks the keys, then onSceneChangeFinished(true), which
 * registers the settings observer and starts the still camera; leaving undoes both and stops the
 * camera.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.draratro.smarteyeglass.CountDownTimerExtendable;
import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.MisiStoredAhaSettings;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.PlaceRemoveCommandMaker;
import com.draratro.smarteyeglass.layout.Renderer;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.CameraDataHandler;
import com.sonyericsson.j2.commands.Command;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.layout.LayoutEventType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraWidgetLevel extends CameraBaseScene implements ICameraStillPicture {
	/**
	 * Milliseconds cameraCapture waits for image data; passed as both delay and period, but the
	 * task cancels its own timer on the first run.
	 */
	private static final int CAPTURE_TIMEOUT = 10000;
	/**
	 * Jog position of the interval screen, also passed to createCameraScreen as that screen's
	 * index.
	 */
	private final int INTERVAL_CAMERA_SCENE = 2;
	/**
	 * Set when the device reports a capture beginning and cleared on data, on either error
	 * callback or on timeout.
	 */
	private boolean processingCapture = false;
	/**
	 * True from the start of an incoming transition until the 1500 ms countdown finishes or event
	 * 336 arrives.
	 */
	private boolean mKeyDisable = false;
	private Timer mTimer;
	private final Context mContext;

	private File savePathStill = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	/**
	 * Quoted parts are literal, so every name is the fixed prefix, a timestamp to the second, and
	 * the .jpg extension.
	 */
	private SimpleDateFormat sdfStill = new SimpleDateFormat("'SmartEyeglass'_yyyyMMdd_HHmmss'.jpg'");

	private final McKinleyCameraManager mCameraManager;
	private final MisiStoredAhaSettings mSettings;
	private CountDownTimerExtendable mKeyDisableTimner = null;
	/**
	 * Interval in seconds drawn on the interval screen; reread from setting 139 on entry, on event
	 * 14 and when the observer fires.
	 */
	private int mIntervalTime;
	private Timer mChangeImageTimer;
	private IntervalTimeSharedPreferenceListener mIntervalTimeSharedPreferenceListener;

	/**
	 * When false, no movie screen is built and actionMoviePicture stays null, so the capture key
	 * on position 3 does nothing.
	 */
	private boolean enableMovie;

	protected PlaceRemoveCommandMaker mMaker = new PlaceRemoveCommandMaker();

	private CameraPictureShare actionStillPicture;
	private CameraMovieRecord actionMoviePicture;
	private CameraIntervalCapture actionIntervalCapture;

	private final CameraDataHandler mCameraDataHandler;
	/**
	 * The branch each callback takes depends on the jog position when data arrives, not when the
	 * capture was requested.
	 */
	private CameraDataHandler.CameraDataProvider cameraDataProvider = new CameraDataHandler.CameraDataProvider() {
		@Override
		public void cameraDataCaptureBegin(int numofImages, long datasize, int datacount) {
			processingCapture = true;
		}

		@Override
		public void cameraDataCaptureError(int datacount) {
			// In interval mode an error still opens the interval scene, with a null preview; in
			// photo mode the widget simply stays shown.
			processingCapture = false;
			stopTimer();
			if (isIntervalCapture()) {
				intervalCapturedAction(null);
			}
		}

		@Override
		public void cameraDataCaptured(int imageCount, byte[] data) {
			processingCapture = false;
			stopTimer();
			// The bytes are saved before they are decoded; if the save fails the widget stays
			// shown and no follow-up scene opens.
			if (isStillPicture()) {
				File jpgFile = saveAndScan(data);
				if (jpgFile != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					stillCapturedAction(bitmap, jpgFile);
				} else {
					AhaLog.d("The save of the photograph went wrong.");
				}
			} else if (isIntervalCapture()) {
				File jpgFile = saveAndScan(data);
				if (jpgFile != null) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					intervalCapturedAction(bitmap);
				} else {
					AhaLog.d("The save of the photograph went wrong.");
				}
			}
		}

		@Override
		public void cameraDataReceiveError(int datacount) {
			AhaLog.d("CameraWidgetLevel: error %d", datacount);
			processingCapture = false;
			stopTimer();
			if (isIntervalCapture()) {
				intervalCapturedAction(null);
			}
		}
	};

	/**
	 * Constructor
	 * @param context
	 * @param state
	 * @param layoutFunction
	 * @param cameraManager
	 * @param settings
	 */
	public CameraWidgetLevel(Context context, AccessoryState state, LayoutFunction layoutFunction,
			MisiImageFactory imageFactory, McKinleyCameraManager cameraManager,
			MisiExtensionHandler extensionHandler, AhaSettings settings) {
		super(0, 0, 1, state, layoutFunction, imageFactory, extensionHandler, context);

		// Must be read before addCameraWidgetImages, which uses it to decide whether to build the
		// third screen.
		enableMovie = context.getResources().getBoolean(R.bool.camera_movie_enable);

		mContext = context;
		mCameraManager = cameraManager;
		mSettings = (MisiStoredAhaSettings) settings;
		mCameraDataHandler = new CameraDataHandler(cameraDataProvider);
		// Read before the images are built because the interval screen image is drawn with this
		// value.
		mIntervalTime = getIntervalCaptureTime();
		addCameraWidgetImages(1);

		// The follow-up scenes are built once here and reused for every capture.
		actionStillPicture = new CameraPictureShare(mAccessoryState, mLayoutFunction,
				imageFactory, mContext, extensionHandler);
		if (enableMovie) {
			actionMoviePicture = new CameraMovieRecord(
					mAccessoryState, mLayoutFunction, imageFactory, mContext, mCameraManager, mSettings, extensionHandler);
		}
		actionIntervalCapture = new CameraIntervalCapture(
				mAccessoryState, mLayoutFunction, imageFactory, mContext, mCameraManager, extensionHandler);
	}

	@Override
	public String getLogStr(){
		return "CameraWidgetLevel(index:" + Integer.toString(getJogCurrentPos()) + ")";
	}

	@Override
	public String getSceneLogStr(){
		return "CameraWidgetLevel(index:" + Integer.toString(getJogCurrentPos()) + ")";
	}

	@Override
	public File saveAndScan(byte[] data) {
		File pictureFile = null;
		try {
			pictureFile = new File(savePathStill, sdfStill.format(new Date(System.currentTimeMillis())));
			// The mkdir result is ignored; if the folder cannot be made, the FileOutputStream
			// constructor throws and the catch returns null.
			savePathStill.mkdir();
			OutputStream imageFileOS = new FileOutputStream(pictureFile);
			try {
				imageFileOS.write(data);
			} finally {
				imageFileOS.close();
			}
			AhaLog.d("write jpeg file: %s", pictureFile.getAbsolutePath());
			// Asks the media scanner to index the new file so it appears among the device's
			// pictures.
			MediaScannerConnection.scanFile(mContext, new String[]{ pictureFile.getAbsolutePath() }, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			pictureFile = null;
		}

		return pictureFile;
	}

	/**
	 * Movie mode jumps to screen 3 with the viewport at 838 (2 × 419); otherwise the photo screen
	 * at x 0.
	 */
	public void switchMode(boolean movieMode) {
        if (movieMode) {
		    setJogCurrentPos(3);
		    setViewPosX(419*2);
        } else {
            setJogCurrentPos(1);
		    setViewPosX(0);
        }
	}

	@Override
	public void applyEvent(LayoutEventNotify cmd) {
		super.applyEvent(cmd);
		State s = getState(getCurrentStateNum());
		if (s != null) {
			// Keeps the viewport aligned with the screen the base class selected; jog position 2
			// gives (2 − 1) × 419 = 419.
			setViewPosX((s.getJogPosition() - 1) * 419);
		}
	}

	private boolean isStillPicture(){
		boolean ret = false;
		if(getJogCurrentPos() == 1){
			ret = true;
		}
		return ret;
	}

	private boolean isIntervalCapture() {
		boolean ret = false;
		if(getJogCurrentPos() == INTERVAL_CAMERA_SCENE){
			ret = true;
		}
		return ret;
	}

	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
		// A call event is handled first, even mid-capture, but only when isTelEventEnable is true;
		// otherwise it falls through to the switch.
		if(LayoutEventType.isHfpCallEvent(cmd.getEventType())) {
			AhaLog.d("CamWidget::LayoutEventType.isHfpCallEvent");
			if(isTelEventEnable()){
				mCameraManager.stopCamera();
				mLayoutFunction.startWidgetLevel(false, false);
				execCommonOnHostNotify(cmd, false);
				return;
			}
		}

		// While a capture is pending every other event is dropped, including the back keys.
		if (processingCapture) {
			AhaLog.d("onHostEvent: processingCapture is true");
		} else {
			switch (cmd.getEventType()) {
				case 8:
					AhaLog.d("CamWidget::LayoutEventType.BackShortPressed");
					scene.getRenderer().backToPreviousScene();
				break;
				// Events 9 and 15 both act as the capture key; screens 1 and 2 issue the same
				// request, and the mode is told apart only when data arrives.
				case 9:
				case 15:
					switch (getJogCurrentPos()) {
					case 1:
					case 2:
						if(!mKeyDisable){
							cameraCapture();
						}
						break;
					case 3:
						if (enableMovie) {
							// Movie recording needs API level 18 or higher, no other headset on
							// HFP and an idle phone line; each failed check shows its own message.
							if (Build.VERSION.SDK_INT < 18) {
								announceUnsupporting();
							} else if (!mLayoutFunction.isOtherHeadsetUseHfp()
									&& mLayoutFunction.getTelephoneCallState() == TelephonyManager.CALL_STATE_IDLE) {
								if (!mKeyDisable) {
									movieCapture();
								} else {
									AhaLog.d("camera key disable.");
								}
							} else {
								mLayoutFunction.announceDisableScoConnecting();
							}
						}
						break;
					}
					break;
				case 10:
					AhaLog.d("CamWidget::LayoutEventType.BackLongPressed");
					mLayoutFunction.startWidgetLevel(true);
					break;
				// Rereads the interval setting and redraws the interval screen.
				case 14:
					mIntervalTime = getIntervalCaptureTime();
					updateIntervalCameraScene();
					break;
				case 37:
				case 38:
					renderScreen(true);
					break;
				// Ends the startup key lock early and drops its countdown.
				case 336:
					if (mKeyDisableTimner != null) {
						mKeyDisableTimner.cancel();
						mKeyDisableTimner = null;
					}
					mKeyDisable = false;
					break;
			}
		}
	}

	/**
	 * processingCapture is set by the begin callback, not here, so the timer only clears it if the
	 * device never answers.
	 */
	protected synchronized void cameraCapture() {
		// announce if memory is full
		if (isMemoryFull()) {
			announceMemoryFull(true);
			return;
		}

		mCameraManager.cameraCapture();
		// startTimer cancels any earlier timer, so only one timeout is ever pending.
		startTimer(new TimerTask() {
			@Override
			public void run() {
				// timeout has passed, instead terminate this capture
				AhaLog.d("no data is received from device");
				stopTimer();
				processingCapture = false;
			}
		}, CAPTURE_TIMEOUT, CAPTURE_TIMEOUT);
	}

	/**
	 * The share scene gets the bitmap and saved file before it is shown, and is only shown when a
	 * renderer is attached.
	 */
	protected synchronized void stillCapturedAction(Bitmap pic, File jpgFile) {
		actionStillPicture.setPictureImage(pic, jpgFile);
		if(getRenderer() == null){
			AhaLog.d("### getRenderer() is null. return." + getRenderer());
		}else{
			getRenderer().setScene(actionStillPicture, true, false);
		}
	}

	protected synchronized void movieCapture() {
		if (isMemoryFull()) {
			announceMemoryFull(true);
			return;
		}
		if(actionMoviePicture.canMovieRecord()) {
			// The capture timeout is cancelled before handing control to the movie scene.
			stopTimer();
			getRenderer().setScene(actionMoviePicture, true, false);
		}
	}

	private int getIntervalCaptureTime() {
		// Values 0 to 3 of setting 139 map to 5, 10, 30 and 60 seconds; any other value keeps the
		// default of 30.
		int intervalSetting = mSettings.getIntSetting(139);
		int intervalTime = 30;
		switch (intervalSetting) {
		case 0:
			intervalTime = 5;
			break;
		case 1:
			intervalTime = 10;
			break;
		case 2:
			intervalTime = 30;
			break;
		case 3:
			intervalTime = 60;
			break;
		}
		return intervalTime;
	}

	protected synchronized void intervalCapturedAction(Bitmap preview) {
		// The setting is read fresh here rather than taken from mIntervalTime.
		int intervalTime = getIntervalCaptureTime();

		// Passes this widget to the interval scene; preview is null when the capture failed.
		actionIntervalCapture.prepare(this, intervalTime, preview);
		getRenderer().setScene(actionIntervalCapture, true, false);
	}

	protected synchronized void startTimer(TimerTask task, long after, long interval) {
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Each call starts a new Timer thread; the previous one was cancelled just above.
		mTimer = new Timer("record timer");
		mTimer.schedule(task, after, interval);
	}

	/**
	 * Does nothing when no timer is set, so the callbacks and the timeout task can both call it.
	 */
	protected synchronized void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// Detaching the renderer also stops the camera.
		if (renderer == null) {
			mCameraManager.stopCamera();
		}
	}

	private void addCameraWidgetImages(int initialImageNum) {
		// The photo, interval and movie screens (no movie screen when movies are off) are images
		// 11 to 13 at x 0, 419 and 838. Out-of-range start positions fall back to 1.
		int jogMax = enableMovie ? 3 : 2;
		setState(1 /* stateNum */,
				1 /* numParts */,
				jogMax /* columnMax */,
				(initialImageNum >= 1 && initialImageNum <= 3 ? initialImageNum : 1) /* jogCurrentPos */,
				0 /* columnCurrentPos*/);
		// Image ids run from 11 and x from (i − 1) × 419; with movies off only ids 11 and 12
		// exist.
		for (int i = 1; i <= jogMax; i++) {
			ImageObject o = new ImageObject(10 + i /* imgId */, (i - 1) * 419 /* xPos */,
					0, 419 /* width */, 138 /* height */);
			o.setImg(imageFactory.createCameraScreen(i, mIntervalTime));
			this.addImageObject(o);
		}

		/* add action */
		this.addAction(1 /* stateNum */, 4, /* key value: right click */
				1 /* animationNum */,
				new MoveViewportAction(0 /* actStartX */, 419 /* actStopX */, 0 /* actStartY */,
						12 /* durationFrames */, MoveViewportAction.PROFILE_NORMAL,
						MoveViewportAction.REPEAT_NORMAL));
		this.addAction(1 /* stateNum */, 5, /* key value: left click */
				1 /* animationNum */,
				new MoveViewportAction(0 /* actstartX */, -419 /* actstopX */,
						0 /* actstartY */,
						12 /* durationFrames */, MoveViewportAction.PROFILE_NORMAL,
						MoveViewportAction.REPEAT_NORMAL));

		// Both back presses (keys 8 and 10) run the same layer-transition animation.
		this.addAction(1 /* stateNum */, 8, /* key value: short press */
				1 /* animationNum */,
				new LayerTransitionAnimationAction(1));
		this.addAction(1 /* stateNum */, 10, /* key value: long press */
				1 /* animationNum */,
				new LayerTransitionAnimationAction(1));
	}

	@Override
	public void buildScreen() {
		AhaLog.d("buildScreen");

		// Read before clearScene so the rebuilt strip keeps the screen that was showing.
		int initialImageNum = getJogCurrentPos();

		actionStillPicture.buildScreen();

		clearScene();
		addCameraWidgetImages(initialImageNum);
	}

	/**
	 * Update interval capture picture.
	 */
	private void updateIntervalCameraScene(){
		// A fresh object is sent as a place command so the device redraws now, and the stored
		// object 12 is updated so later rebuilds use the new image.
		ImageObject intervalCaptureImage = new ImageObject(12, 1 * 419, 0 /* yPos */, 419 /* width */,
				138 /* height */);
		intervalCaptureImage.setImg(imageFactory.createCameraScreen(INTERVAL_CAMERA_SCENE, mIntervalTime));
		ImageObject obj = getImageObject(12);
		if(obj  != null){
			obj.setImg(imageFactory.createCameraScreen(INTERVAL_CAMERA_SCENE, mIntervalTime));
		}
		mMaker.addSubCommand(intervalCaptureImage.getLayoutPlaceImageData());
		// If no renderer is attached, the command is not sent.
		sendCommand(mMaker.getQueuedCommand(false));
	}

	@Override
	public void onSceneChangeFinished(boolean transitionIn) {
		// On entry: lock keys, register a fresh settings observer, redraw the interval screen and
		// start the still camera; leaving undoes these.
		if (transitionIn) {
			// disable camera key interval 1500 ms.
			mKeyDisable = true;
			AhaLog.d("KeyDisable == " + mKeyDisable);

			// listen to observer
			mIntervalTimeSharedPreferenceListener = new IntervalTimeSharedPreferenceListener();
			mSettings.addMisiSettingsObserver(mIntervalTimeSharedPreferenceListener);

			mIntervalTime = getIntervalCaptureTime();
			mAccessoryState.setLevel(AccessoryState.MenuLevel.CameraWidgetLevel);
			updateIntervalCameraScene();
			startStilMode();
		} else {
			if (mChangeImageTimer != null) {
				mChangeImageTimer.cancel();
				mChangeImageTimer = null;
			}

			// Unregisters the listener created on the last entry.
			mSettings.removeMisiSettingsObserver(mIntervalTimeSharedPreferenceListener);

			mCameraManager.stopCamera();
		}
	}

	/**
	 * Clears any stale capture flag, sets quality (setting 132) and resolution (setting 131),
	 * starts the still camera with the data handler, then restarts the 1500 ms key lock.
	 */
	public void startStilMode() {
		processingCapture = false;

		// start Camera
		int QualityMode = mSettings.getIntSetting(132);
		int ResolutionMode = mSettings.getIntSetting(131);
		AhaLog.d("setCameraMode : q(%d), r(%d)", QualityMode, ResolutionMode);

		mCameraManager.cameraModeSet(QualityMode, ResolutionMode, McKinleyCameraManager.CameraMode.MODE_STILL);
		mCameraManager.startStillCamera(mCameraDataHandler);

		// Cancels an earlier countdown so only one can clear the lock.
		if(mKeyDisableTimner != null){
			mKeyDisableTimner.cancel();
		}
		mKeyDisableTimner = new CountDownTimerExtendable(1500, 1500) {
			@Override
			public void onTick(long millisElapsed, long millisUntilFinished) {
				// NOP
			}

			@Override
			public void onFinish() {
				// Clearing the reference marks that no lock countdown is running.
				mKeyDisable = false;
				AhaLog.d("KeyDisable == " + mKeyDisable);
				mKeyDisableTimner = null;
			}
		};
		// start timer
		mKeyDisableTimner.start();
	}

	@Override
	public void onSceneChangeStart(boolean transitionIn) {
		super.onSceneChangeStart(transitionIn);
		// disable camera key interval 1500 ms.
		if (!transitionIn) {
			if(mKeyDisableTimner != null){
				mKeyDisableTimner.cancel();
				mKeyDisableTimner = null;
			}
		} else {
			mKeyDisable = true;
			AhaLog.d("KeyDisable == " + mKeyDisable);
		}
	}

	/**
	 * Returns whether a renderer was present to take the commands.
	 */
	private boolean sendCommand(List<Command> list) {
		boolean bReturn = false;
		if (mRenderer != null) {
			mRenderer.sendCommand(list);
			bReturn = true;
		}
		return bReturn;
	}

	private void announceUnsupporting(){
		final int MOVIE_UNSUPPORTING_DISPLAY_TIME = 5000; // 5 sec.
		boolean storeAfterRendering = true;

		// Shows the unsupported-movie message for 5 s; storeAfterRendering is passed as true.
		mLayoutFunction.renderMessageScene(
				mContext.getResources().getString(R.string.startup_camera_movie_unsupporting_message),
				MOVIE_UNSUPPORTING_DISPLAY_TIME, true, storeAfterRendering);
	}

	@Override
	protected boolean onWifiDisconnect() {
		// Stop Camera Transfer Immediately
		mCameraManager.stopCamera();
		return true;
	}

	/**
	 * Listening to changes of SharedPreference and update the settings.
	 */
	private class IntervalTimeSharedPreferenceListener implements MisiStoredAhaSettings.MisiSettingsObserver {
		@Override
		public void onSettingsValueChanged(int settingID, int value) {
			if (settingID == 139) {
				// Update Interval camera time
				mIntervalTime = getIntervalCaptureTime();
				updateIntervalCameraScene();
			}
		}
	}
}
