/*
 * Runs an interval-shooting screen: a countdown of mInterval seconds runs, then a still picture is
 * captured and saved, and its thumbnail and sheet count are shown before the screen returns to the
 * countdown. prepare must be called before the scene starts; onSceneChangeFinished then starts the
 * still camera, the countdown and a one-shot timer that moves from the shot or failure view back
 * to the countdown view. Three SparseArrays hold the image objects for the countdown, shot-image
 * and failure views, and mState records which one applies. Camera callbacks either count a saved
 * picture and show it for three seconds, or show the failure view for ten seconds. postProcessing
 * stops the camera and both timers when the scene is left or stopped.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.draratro.smarteyeglass.McKinleyCameraManager;
import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.CanvasTextDrawer;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.CameraDataHandler;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutEventNotify;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * interval shot scene.
 * 
 */
public class CameraIntervalCapture extends CameraBaseScene {

	/**
	 * The three views the scene can show; each selects one of the image-object arrays below and
	 * changes how host events and countdown ticks act.
	 */
	private enum State {
		INTERVAL_CAPTURE, SHOT_IMAGE, FAILURE
	}

	/**
	 * How long a fresh shot stays on screen before the countdown view returns, in milliseconds.
	 */
	private final long DELAY_NORMAL = 3000L;
	/**
	 * How long the failure dialog stays before the countdown view returns, in milliseconds.
	 */
	private final long DELAY_ABNORMAL = 10000L;
	private State mState;
	
	/**
	 * Set by prepare and used to save each captured JPEG, so prepare must run before any capture
	 * arrives.
	 */
	ICameraStillPicture mCameraStillPicture = null;

	/**
	 * Seconds between shots; used as both the countdown length and the starting countdown number.
	 */
	private int mInterval = 0;
	/**
	 * Whole seconds left in the running countdown, updated on each tick; a camera key press only
	 * shoots while it is above 1.
	 */
	private int mCount = 0;
	/**
	 * Created on the constructing thread, so tasks posted through it run there rather than on the
	 * Timer's own thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * One-shot timer that switches back to the countdown view; null when none is pending.
	 */
	private Timer mTimer = null;
	private CountDownTimer mCountDownTimer = null;
	
	/**
	 * Pictures saved so far: 1 after a successful prepare, 0 after a failed one, plus one per
	 * saved capture.
	 */
	private int mPhotographyNumberOfSheets = 0;
	/** 
	 * Time at which interval shooting was started.
	 * The maximum elapsed time until interval shooting ends is measured from it.
	 */
	private long mIntervalCaptureStartTime = 0;
	/**
	 * Two hours, 7,200,000 ms after prepare; past this, returning to the countdown ends the
	 * session instead.
	 */
	private static final long MAX_ELAPSED_TIME = TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
	private final int mCameraIconId;
	private final CanvasTextDrawer mCanvasTextDrawer = new CanvasTextDrawer();
	private static final int THUMBNAIL_WIDTH = 160;
	private static final int THUMBNAIL_HEIGHT = 120;
	private static final int INFOTEXT_WIDTH = 260;
	private static final int INFOTEXT_HEIGHT = 20;
	private static final int INFOTEXT_TEXT_SIZE = 20;
	private static final int COUNTDOWN_WIDTH = 60;
	private static final int COUNTDOWN_HEIGHT = 40;
	private static final int COUNTDOWN_TEXT_SIZE = 40;
	/**
	 * Layout positions in display pixels for the countdown number, thumbnail, header icon and info
	 * text.
	 */
	private static final int COUNTDOWN_X = 39;
	private static final int COUNTDOWN_Y = 3;
	private static final int THUMBNAIL_X = 249;
	private static final int THUMBNAIL_Y = 9;
	private static final int HEADER_ICON_X = 15;
	private static final int HEADER_ICON_Y = 12;
	private static final int INFOTEXT_X = 15;
	private static final int INFOTEXT_Y = 108;
	/**
	 * Keys shared by all three arrays, so one id can be removed and re-added when the view
	 * changes; ID_PICTURE holds the thumbnail in the shot view and the countdown number in the
	 * countdown view.
	 */
	private static final int ID_HEADER_ICON = 20;
	private static final int ID_PICTURE = 21;
	private static final int ID_TEXT_INFO = 22;
	private SparseArray<ImageObject> imageObjectIntervalCaptureArray = new SparseArray<ImageObject>();
	private SparseArray<ImageObject> imageObjectShotImageArray = new SparseArray<ImageObject>();
	private SparseArray<ImageObject> imageObjectFailureArray = new SparseArray<ImageObject>();
	/**
	 * Held while an array's images are replaced or an array is pushed to the display, so a swap
	 * and a redraw don't interleave.
	 */
	private final Object imageObjectArrayLock = new Object();
	protected final Context mContext;
	protected final MisiTextLineImageFactory tif;
	/**
	 * Cleared by host event 13 and set again by 14, 37 or 38; while false, view switches and
	 * countdown redraws are skipped.
	 */
	boolean mDisplay = true;

	private final McKinleyCameraManager mCameraManager;
	protected final CameraDataHandler mCameraDataHandler;

	/**
	 * Constructor
	 * @param accessoryState Accessory state
	 * @param layoutFunction Board display object
	 * @param imageFactory Factory object to create displays such as dialogs
	 * @param context Context object
	 * @param cameraManager Camera management object
	 * @param smartEyeglassEvtHandler MISI The value of the extended event handler
	 **/
	public CameraIntervalCapture(AccessoryState accessoryState,
			LayoutFunction layoutFunction, MisiImageFactory imageFactory, Context context,
			McKinleyCameraManager cameraManager,
			MisiExtensionHandler smartEyeglassEvtHandler) {
		super(0, 0, 1, accessoryState, layoutFunction,
				imageFactory, smartEyeglassEvtHandler, context);

		mCameraIconId = R.drawable.small_icon_interval;

		mContext = context;
		tif = new MisiTextLineImageFactory(mContext);
		mCameraManager = cameraManager;

		// cameraDataProvider is a field initialiser, so it is already assigned when the
		// constructor body runs.
		mCameraDataHandler = new CameraDataHandler(cameraDataProvider);

		setState(1, 0, 0, 0);

		// inScaled false keeps the icon at its resource pixel size; the same options serve both
		// icon decodes.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled=false; //Does not change the density according to the resolution
		imageObjectShotImageArray.append(ID_HEADER_ICON, new ImageObject(ID_HEADER_ICON,
					HEADER_ICON_X, HEADER_ICON_Y, new MisiImage(BitmapFactory.decodeResource(context.getResources(), mCameraIconId, options))));
		imageObjectShotImageArray.append(ID_TEXT_INFO, new ImageObject(ID_TEXT_INFO,
					INFOTEXT_X, INFOTEXT_Y, createPhotographyNumberOfSheetsBitmap(1)));
		imageObjectShotImageArray.append(ID_PICTURE, new ImageObject(ID_PICTURE,
					THUMBNAIL_X, THUMBNAIL_Y, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));

		imageObjectIntervalCaptureArray.append(ID_HEADER_ICON, new ImageObject(ID_HEADER_ICON,
				HEADER_ICON_X, HEADER_ICON_Y, new MisiImage(BitmapFactory.decodeResource(context.getResources(), mCameraIconId, options))));
		imageObjectIntervalCaptureArray.append(ID_TEXT_INFO, new ImageObject(ID_TEXT_INFO, 
				INFOTEXT_X, INFOTEXT_Y, createIntervalDurationBitmap(mInterval)));
		// Created without an image; setCountdownNumber supplies one on each tick.
		imageObjectIntervalCaptureArray.append(ID_PICTURE, new ImageObject(ID_PICTURE,
				COUNTDOWN_X, COUNTDOWN_Y, COUNTDOWN_WIDTH, COUNTDOWN_HEIGHT));

		// The failure view is a single text dialog at the origin, with no header icon or picture.
		imageObjectFailureArray.append(ID_TEXT_INFO, new ImageObject(ID_TEXT_INFO, 0
				, 0, imageFactory.createTextDialog(mContext.getString(R.string.camera_interval_failure))));
	}

	@Override
	public void buildScreen() {
		// Rebuilds the failure dialog from the string resource, replacing the one made in the
		// constructor.
		imageObjectFailureArray.clear();
		imageObjectFailureArray.append(ID_TEXT_INFO, new ImageObject(ID_TEXT_INFO, 0
				, 0, imageFactory.createTextDialog(mContext.getString(R.string.camera_interval_failure))));
	}

	@Override
	public void onHostEvent(Scene activeScene, LayoutEventNotify hostEvent) {

		// Event types are matched by number; anything unlisted goes to execCommonOnHostNotify, and
		// the camera is stopped only if that call returns true.
		switch (hostEvent.getEventType()) {

			case 1:
				// Type 1 in the failure view cuts the ten-second wait short, but still ends the
				// session if two hours have passed.
				if(mState == State.FAILURE) {
					stopTransferToIntervalCameraSceneTimer();
					transferToIntervalCameraSceneWithCheckElapsedTime();
				}
				break;

			case 8:
				// Camera and timers stop before leaving, so no callback or tick acts on a scene
				// that is gone.
				postProcessing();
				activeScene.getRenderer().backToPreviousScene();
				break;
				
			case 9: // Camera key press event
				// Ignored in the last second of the countdown and in the failure view; takePicture
				// cancels the countdown, which the next capture callback restarts.
				if (mCount > 1 && mState != State.FAILURE) {
					takePicture();
				}
				break;

			// Types 11, 12 and 36 are swallowed so they never reach the default handling.
			case 11:
			case 12:
			case 36:
				break;
				
			case 13:
				mDisplay = false;
				break;
				
			case 14:
				mDisplay = true;
				break;

			case 31:
			case 32:
				if( isTelEventEnable() ){
					postProcessing();
					mLayoutFunction.startWidgetLevel(false, false);
					execCommonOnHostNotify(hostEvent, false);
				}
				break;

			case 37:
			case 38:
				// Redraws the scene once if it had been marked as not displayed.
				if(mDisplay == false) {
					renderScreen(false);
					mDisplay = true;
				}
				break;
			// Stops the camera and timers but leaves this scene in place.
			case 336:
				postProcessing();
				break;
			default:
				if (execCommonOnHostNotify(hostEvent, false)) {
					//Consumption of the event
					postProcessing();
				}
				break;
		}
	}

	@Override
	public String getLogStr() {
		return "CameraIntervalCapture";
	}

	@Override
	public String getSceneLogStr() {
		return "CameraIntervalCapture";
	}

	@Override
	public void onSceneChangeFinished(boolean renderResult) {

 		if (renderResult) {
			// If drawing failed, the else branch stops the camera and timers instead.
			mCameraManager.startStillCamera(mCameraDataHandler);

			// Example: after prepare with a picture the shot view stays 3000 ms; with none the
			// failure view stays 10000 ms; in the countdown state the delay is 0 and the countdown
			// view is shown at once.
			long delay = 0;
			if (mState == State.SHOT_IMAGE) {
				delay = DELAY_NORMAL;
			} else if (mState == State.FAILURE) {
				delay = DELAY_ABNORMAL;
			}
			// The countdown already runs while the shot or failure view is up, so that display
			// time is part of the wait.
			startCountDownTimer();
			if (delay != 0) {
				startTransferToIntervalCameraSceneTimer(delay);
			} else {
				transferToIntervalCameraScene();
			}
		} else {
			postProcessing();
		}
	}


	/**
	 * Processing before starting the scene
	 * @param camera object
	 * @param interval
	 * @param bmp
	 **/
	public void prepare(ICameraStillPicture camera, int interval, Bitmap bmp) {
		mCameraStillPicture = camera;
		mInterval = interval;
		setIntervalDuration(mInterval);
		// The two-hour limit counts from this moment.
		mIntervalCaptureStartTime = System.currentTimeMillis();
		
		// A non-null bitmap shows the shot view with a count of 1; null shows the failure dialog
		// with a count of 0.
		if (bmp != null) {
			setPictureImage(bmp);
			mState = State.SHOT_IMAGE;
			mPhotographyNumberOfSheets = 1;
			setPhotographyNumberOfSheets(mPhotographyNumberOfSheets);
			// Loads the view directly, without the mDisplay check or the record calls used by
			// switchSceneImage.
			clearImageObjects();
			for (int i=0, n=imageObjectShotImageArray.size(); i<n; i++) {
				addImageObject(imageObjectShotImageArray.valueAt(i));
			}
		} else {
			mState = State.FAILURE;
			mPhotographyNumberOfSheets = 0;
			setPhotographyNumberOfSheets(mPhotographyNumberOfSheets);
			clearImageObjects();
			for (int i=0, n=imageObjectFailureArray.size(); i<n; i++) {
				addImageObject(imageObjectFailureArray.valueAt(i));
			}
		}
	}
	
	/**
	 * Post-processing
	 **/
	private void postProcessing() {
		// Each stop call does nothing when its timer is already null, so repeated calls are
		// harmless.
		mCameraManager.stopCamera();
		stopCountDownTimer();
		stopTransferToIntervalCameraSceneTimer();
	}
	
	/**
	 * Switching the image displayed in the LED
	 * @param imageObjectArray
	 **/
	private void switchSceneImage(SparseArray<ImageObject> imageObjectArray) {
		// When the display is marked off the image objects are left untouched; only the caller's
		// mState change takes effect.
		if (mDisplay) {
			startRecordCommand();
			clearImageAllImageObjects();
			for (int i=0, n=imageObjectArray.size(); i<n; i++) {
				addImageObject(imageObjectArray.valueAt(i));
			}
			finishRecordCommand(true);
		}
	}
	
	/**
	 * LED display to delete all the objects image
	 **/
	private void clearImageAllImageObjects() {
		// Removes only ids that are present, since the failure view lacks the icon and picture.
		if (getImageObject(ID_HEADER_ICON) != null) {
			removeImgObject(ID_HEADER_ICON);
		}
		if (getImageObject(ID_PICTURE) != null) {
			removeImgObject(ID_PICTURE);
		}
		if (getImageObject(ID_TEXT_INFO) != null) {
			removeImgObject(ID_TEXT_INFO);
		}
	}
	
	/**
	 * Specifies the top image object image
	 * @param bmp
	 **/
	public void setPictureImage(Bitmap bmp) {
		synchronized (imageObjectArrayLock) {
			ImageObject image = (ImageObject)imageObjectShotImageArray.get(ID_PICTURE);
			if (image!=null) {
				// The larger ratio makes the image cover the 160x120 box: 1920x1080 gives 0.111
				// over 0.083, so about 213x120; 640x480 gives 0.25 either way, exactly 160x120.
				float ratio1 = (float)THUMBNAIL_HEIGHT / (float)bmp.getHeight();
				float ratio2 = (float)THUMBNAIL_WIDTH / (float)bmp.getWidth();
				float ratio = ratio1;
				if(ratio1 < ratio2) ratio = ratio2;
				Bitmap displayBmp = scaleBitmap(bmp ,ratio);
				image.setImg(displayBmp);
			}
		}
	}
	
	/**
	 * Scales the image
	 * @param bmp
	 * @param scaleRatio
	 * @return bmp
	 **/
	private Bitmap scaleBitmap(Bitmap bmp ,float scaleRatio) {
		Matrix matrix = new Matrix();
		matrix.setScale(scaleRatio, scaleRatio);
		// With a scaling matrix, createBitmap returns a bitmap of the scaled size, filtered
		// because the last argument is true.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
	}
	
	/**
	 * Set the interval time text
	 * @param interval.
	 **/
	private void setIntervalDuration(int interval) {
		synchronized (imageObjectArrayLock) {
			ImageObject image = (ImageObject)imageObjectIntervalCaptureArray.get(ID_TEXT_INFO);
			if (image!=null) {
				image.setImg(createIntervalDurationBitmap(interval));
			}
		}
	}
	
	/**
	 * Set the number of photos taken text
	 * @param sheets.
	 **/
	private void setPhotographyNumberOfSheets(int sheets) {
		synchronized (imageObjectArrayLock) {
			ImageObject image = (ImageObject)imageObjectShotImageArray.get(ID_TEXT_INFO);
			if (image!=null) {
				image.setImg(createPhotographyNumberOfSheetsBitmap(sheets));
			}
		}
	}
	
	/**
	 * Set countdown text
	 * @param currentCount.
	 **/
	private void setCountdownNumber(int currentCount) {
		// Kept outside the lock for the redraw below; null only if the array lacks ID_PICTURE.
		ImageObject image = null;
		synchronized (imageObjectArrayLock) {
			image = (ImageObject)imageObjectIntervalCaptureArray.get(ID_PICTURE);
			if (image!=null) {
				image.setImg(createCountdownBitmap(currentCount));
			}
		}
		
		//Redraw only while the countdown scene is shown and the display is on
		if ((mState == State.INTERVAL_CAPTURE) && mDisplay) {
			// Replaces only the countdown image rather than reloading the whole view.
			startRecordCommand();
			removeImgObject(ID_PICTURE);
			addImageObject(image);
			finishRecordCommand(true);
		}
	}
	
	/**
	 * Create a bitmap of taken sheets
	 * @param sheets
	 * @return bmp
	 */
	private Bitmap createPhotographyNumberOfSheetsBitmap(int sheets) {
		// The resource string is a format that takes the count as its argument.
		final String str = String.format(mContext.getString(R.string.camera_interval_numberOfSheets), sheets);
		return createTextImageBitmap(str, INFOTEXT_WIDTH, INFOTEXT_HEIGHT , INFOTEXT_TEXT_SIZE);
	}
	
	/**
	 * Interval Create a bitmap of time
	 * @param interval
	 * @return bmp
	 */
	private Bitmap createIntervalDurationBitmap(int interval) {
		final String str = String.format(mContext.getString(R.string.camera_interval_duration), interval);
		return createTextImageBitmap(str, INFOTEXT_WIDTH, INFOTEXT_HEIGHT, INFOTEXT_TEXT_SIZE);
	}
	
	/**
	 * Create a bitmap of the countdown
	 * @param currentCount
	 * @return bmp
	 */
	private Bitmap createCountdownBitmap(int currentCount) {
		// Just the digits, e.g. 7 becomes "7", drawn in a 60x40 box.
		final String str = String.valueOf(currentCount);
		return createTextImageBitmap(str, COUNTDOWN_WIDTH, COUNTDOWN_HEIGHT, COUNTDOWN_TEXT_SIZE);
	}
	
	/**
	 * Create a bitmap
	 * @param text
	 * @param width
	 * @param height
	 * @param textSize
	 * @return bmp
	 */
	private Bitmap createTextImageBitmap(String text, int width, int height, int textSize) {
		
		int x = 0;
		// Places the baseline two pixels above the box bottom; both callers pass height equal to
		// textSize, giving 18 for info text and 38 for the countdown.
		int y = ((height - textSize)/2) + textSize -2;
		
		TextPaint textPaint = new TextPaint();
		// Metrics are read before setTextSize, so they reflect the default size; their bottom
		// extends the bitmap so glyphs below the baseline aren't clipped.
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

		int bmpHeight = height + (int)fontMetrics.bottom;
		// RGB_565 has no alpha channel, so the white text sits on an opaque background.
		Bitmap bmp = Bitmap.createBitmap(width, bmpHeight, Bitmap.Config.RGB_565);
		bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		Canvas canvas = new Canvas(bmp);

		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(this.tif.getTypeface());
		mCanvasTextDrawer.drawText(canvas, text, x, y, textPaint, canvas.getWidth());

		return bmp;
	}
	
	/**
	 * Countdown timer to start
	 **/
	private void startCountDownTimer() {
		
		AhaLog.d("### startCountDownTimer()");

		// A running countdown is never restarted; stopCountDownTimer or takePicture must clear the
		// field first.
		if(mCountDownTimer != null){
			AhaLog.d("### CountDownTimer is already started.");
		} else {
			mCount = mInterval;
			// Ticks every 500 ms so each whole-second change shows within half a second; interval
			// 10 gives a 10000 ms timer whose first tick, near 9500 ms left, shows 9.
			mCountDownTimer = new CountDownTimer((long)(mInterval*1000), 500) {

				@Override
				public void onTick(long millisUntilFinished) {
					AhaLog.d("### CountDown %d(%d)", millisUntilFinished/1000, millisUntilFinished);
					// Integer division truncates, so 3999 ms left gives 3; the block below first
					// acts about four seconds before the shot.
					int count = (int)millisUntilFinished/1000;
					mCount = count;
					if(count <= 3) {
						// If the display was marked off, turn it back on before the shot and, in
						// the failure view, load the countdown images over the dialog.
						if(mDisplay == false){
							//Turn the display back on shortly before the next shot
							mRenderer.sendCommand(new DisplayTurnOnOff(true));
							if(mState == State.FAILURE){
								clearImageAllImageObjects();
								for (int i=0, n=imageObjectIntervalCaptureArray.size(); i<n; i++) {
									addImageObject(imageObjectIntervalCaptureArray.valueAt(i));
								}
							}
						}
						// Switches to the countdown as the last seconds begin, cancelling the
						// ten-second timer; with an 8 s interval this happens about 4 s after the
						// failure.
						if(mState == State.FAILURE) {
							stopTransferToIntervalCameraSceneTimer();
							transferToIntervalCameraScene();
						}
					}
					setCountdownNumber(count);
				}

				@Override
				public void onFinish() {
					AhaLog.d("### CountDown onFinish()");
					// Shows 0 just before the capture request; a capture callback then restarts
					// the countdown.
					setCountdownNumber(0);
					takePicture();
				}

			}.start();
		}
	}
    
    /**
     * Stop the countdown timer
	 **/
    private void stopCountDownTimer() {
    	if (mCountDownTimer != null) {
    		mCountDownTimer.cancel();
    		mCountDownTimer = null;
    	}
	}
    
    /**
     * Operation is performed by the interval shooting
	 **/
    private void takePicture() {
    	// End the countdown timer
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}

		// If memory is full, announce it instead of taking a picture
		if(isMemoryFull()) {
			announceMemoryFull(false);
		} else {
			// The outcome arrives later through cameraDataProvider, as a capture or an error.
			mCameraManager.cameraCapture();
		}
    }
    
    /**
     * Start the timer
	 **/
    private void startTransferToIntervalCameraSceneTimer( long delay ) {
		
		AhaLog.d("### startTransferToIntervalCameraSceneTimer()");
		
		// Only one transfer can be pending; a request while one waits is ignored, not rescheduled.
		if(mTimer != null) {
			AhaLog.d("### TransferTimer is already started.");
		} else {
			mTimer = new Timer();
			mTimer.schedule(new transferToIntervalCameraSceneTimerTask(), delay);
		}
	}
    
    /**
     * Stop the timer
	 **/
    private void stopTransferToIntervalCameraSceneTimer(){
    	if( mTimer != null){
    		// cancel ends the Timer thread and drops its task; purge then clears cancelled tasks
    		// from its queue.
    		mTimer.cancel();
    		mTimer.purge();
    		mTimer = null;
    	}
    }
    
    /**
     * Switches to interval shooting scene by checking the elapsed time
	 **/
    private void transferToIntervalCameraSceneWithCheckElapsedTime( ) {
		// Example: a call 7,200,001 ms after prepare exceeds the limit, so the camera stops and
		// the previous scene returns.
		final long elapsedTime = System.currentTimeMillis() - mIntervalCaptureStartTime;
		if (elapsedTime > MAX_ELAPSED_TIME) {
			postProcessing();
			if (getRenderer() != null) {
				getRenderer().backToPreviousScene();
			} else {
				AhaLog.d("### getRenderer() is null");
			}
		} else {
			transferToIntervalCameraScene();
		}
	}
    
    /**
     * Switches to interval shooting scene
	 **/
    private void transferToIntervalCameraScene() {
		// mState changes even when mDisplay is false and nothing is redrawn.
		mState = State.INTERVAL_CAPTURE;
		synchronized (imageObjectArrayLock) {
			switchSceneImage(imageObjectIntervalCaptureArray);
		}
	}
    
    /**
     * Switches to Shooting scene image
	 **/
    private void transferToShotImageScene() {
		mState = State.SHOT_IMAGE;
		synchronized (imageObjectArrayLock) {
			switchSceneImage(imageObjectShotImageArray);
		}
	}
    
    /**
     * Switches to failure
	 **/
    private void transferToFailureScene() {
		mState = State.FAILURE;
		synchronized (imageObjectArrayLock) {
			switchSceneImage(imageObjectFailureArray);
		}
	}
    
    /**
     * Dialog Display Settings
     * @param eventType Trigger events
	 **/
    private void transferConfirmToSwitchingCameraScene(final int eventType) {
		// Builds a two-button confirmation dialog shown as an interrupt scene: the first button
		// calls startCameraWidgetLevel with false for event type 37 and true otherwise; the second
		// button, and back on either, closes the dialog.
		AhaLog.d("****************** transferConfirmToSwitchingCameraScene(%d)", eventType);
		final DialogScene dialog = new DialogScene(mAccessoryState, mLayoutFunction, mContext, imageFactory);
		dialog.setTitle(mContext.getString(R.string.camera_interval_transfer_confirm_to_switching_camera));
		dialog.setMessage(mContext.getString(R.string.camera_interval_transfer_confirm_to_switching_camera_message));
		dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {

			@Override
			public String getButtonText() {
				return mContext.getString(R.string.camera_interval_transfer_confirm_to_switching_camera_button1);
			}

			@Override
			public Bitmap getButtonIcon() {
				return null;
			}

			@Override
			public void onClick(Scene dialogScene) {
				boolean flag = true;
				if (eventType==37) {
					flag = false;
				}
				mLayoutFunction.startCameraWidgetLevel(flag);
			}

			@Override
			public void onBackClick(Scene dialogScene) {
				dialogScene.getRenderer().finishInterruptScene();
			}
		});
		dialog.addButton(new DialogScene.OnDialogSceneButtonListener() {
			@Override
			public String getButtonText() {
				return mContext.getString(R.string.camera_interval_transfer_confirm_to_switching_camera_button2);
			}
			@Override
			public Bitmap getButtonIcon() {
				return null;
			}
			@Override
			public void onClick(Scene dialogScene) {
				dialogScene.getRenderer().finishInterruptScene();
			}
			@Override
			public void onBackClick(Scene dialogScene) {
				dialogScene.getRenderer().finishInterruptScene();
			}
		});
		dialog.prepare();
		//Interrupt Scene transition
		mRenderer.startInterruptScene(dialog);
	}
    
    /**
     * Callback functions for image capture
	 **/
   private CameraDataHandler.CameraDataProvider cameraDataProvider = new CameraDataHandler.CameraDataProvider() {

		@Override
		public void cameraDataCaptured(int frameNumber, byte[] jpegData) {

			AhaLog.d("*** cameraDataCaptured()");

			// A null result from saveAndScan stops the camera and timers and returns to the
			// previous scene.
			if(mCameraStillPicture.saveAndScan(jpegData) != null ) {
				mPhotographyNumberOfSheets++;
				AhaLog.d("### mPhotographyNumberOfSheets=%d", mPhotographyNumberOfSheets);
				setPhotographyNumberOfSheets(mPhotographyNumberOfSheets);

				// The thumbnail is decoded from the same JPEG bytes that were saved.
				Bitmap pictureBmp = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
				setPictureImage(pictureBmp);

				transferToShotImageScene();

				// The next interval starts counting while the shot is shown for three seconds.
				startCountDownTimer();
				startTransferToIntervalCameraSceneTimer(DELAY_NORMAL);
			} else {
				postProcessing();
				getRenderer().backToPreviousScene();
			}
		}

		@Override
		public void cameraDataCaptureBegin(int frameNumber, long timeStamp,
				int captureSize) {
			AhaLog.d("*** cameraDataCaptureBegin(%d,%d)",frameNumber, captureSize);		
		}

		@Override
		public void cameraDataCaptureError(int errorCode) {
			AhaLog.d("*** cameraDataCaptureError(%d)",errorCode);
			// Both error callbacks act alike: failure dialog for ten seconds, with the countdown
			// to the next attempt already running.
			transferToFailureScene();
			startCountDownTimer();
			startTransferToIntervalCameraSceneTimer(DELAY_ABNORMAL);
		}

		@Override
		public void cameraDataReceiveError(int errorCode) {
			AhaLog.d("*** cameraDataReceiveError(%d)",errorCode);
			transferToFailureScene();
			startCountDownTimer();
			startTransferToIntervalCameraSceneTimer(DELAY_ABNORMAL);
		}
   };
   
    /**
     * TimerTask that switches back to the interval shooting scene
	 **/
	private class transferToIntervalCameraSceneTimerTask extends TimerTask {

		@Override
		public void run() {
			// run executes on the Timer's thread; posting moves the scene switch onto mHandler's
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					transferToIntervalCameraSceneWithCheckElapsedTime();
					// Stopping the timer ends its thread and clears the field, which lets
					// startTransferToIntervalCameraSceneTimer schedule again; it is a no-op while
					// mTimer is set.
					stopTransferToIntervalCameraSceneTimer();
				}
			});
		}
	}

	@Override
	protected boolean onWifiDisconnect() {
		// Stops the camera and both timers on disconnect, then reports true.
		postProcessing();
		return true;
	}

}
