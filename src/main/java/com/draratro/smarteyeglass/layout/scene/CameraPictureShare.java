/*
 * Shows a thumbnail of the last saved camera picture with one share action, and on event type 1
 * hands that file to a FacebookShare backend together with a TransferShareCallback. The state the
 * callback reports picks the inner scene the renderer switches to: an uploading animation, a
 * success or failure message, or a not-ready prompt that can open the login activity on the phone.
 * The processingShare flag refuses a second share while one is in progress. It is cleared by final
 * callback states, by the scenes' timeouts and by exit events. Each scene owns a java.util.Timer
 * whose task posts its work through mHandler, and each scene's scene-change hooks start or stop
 * that timer.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.text.TextPaint;

import com.draratro.smarteyeglass.MisiExtensionHandler;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.share.FacebookShare;
import com.draratro.smarteyeglass.share.ShareCallback;
import com.draratro.smarteyeglass.share.ShareInterface;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.content.AhaImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;
import java.util.TimerTask;

public class CameraPictureShare extends CameraBaseScene implements SceneConstants{

	/**
	 * Object ids passed to addImageObject and getImageObject; setPictureImage looks up PICTURE,
	 * and FULL_SCREEN is removed when this scene is left.
	 */
	private static final int ACTION_1 = 21;
	private static final int ACTION_BAR_HEIGHT = 35;
	private static final int ACTION_BAR_WIDTH = 138;
	private static final int ACTION_BASE = 30;
	private static final int FULL_SCREEN = 23;
	private static final int HEADER_ICON = 20;
	private static final int PICTURE = 29;
	/**
	 * Milliseconds after entering this scene before its timer returns to the previous scene and
	 * clears processingShare.
	 */
	private static final int BACK_SCENE_TIME = 3000;
	/**
	 * The thumbnail box size, which also sets the scale ratio in setPictureImage.
	 */
	private static final int THUMBNAIL_WIDTH = 160;
    private static final int THUMBNAIL_HEIGHT = 120;
    /**
     * Position and square size of UploadScene's loading icon.
     */
    private static final int UPLOAD_ICON_POS_X = 183;
    private static final int UPLOAD_ICON_POS_Y = 68;
    private static final int ANIMATION_ICON_SIZE = 52;
    /**
     * Kept so that buildScreen can redraw the thumbnail and event type 1 can share the file.
     */
    private File mLastSavedPicture;
    private Bitmap mPicture;
    
    /**
     * True from the moment sharePicture accepts a request until a final callback state, a timeout
     * or an exit event clears it; while it is true, a new request shows FailedScene instead of
     * sharing.
     */
    private boolean processingShare = false;
    /**
     * Static, so all instances and all inner scenes use one monitor when they test or clear
     * processingShare.
     */
    private static Object sharelock = new Object();

    /**
     * Set only by startTimeOutTimer; stopTimer cancels it and sets it to null.
     */
    private Timer mShareTimer = null;
    /**
     * Created on the thread that builds the scene, so runnables posted from Timer threads run on
     * that thread's looper rather than on the Timer thread.
     */
    private Handler mHandler = new Handler();    
    /**
     * Replaced on every accepted share; exit events in any scene disable it so that later updates
     * make no scene change.
     */
    private TransferShareCallback mTransferShareCallback = null;
    
    /**
     * Inner scenes created by the callback; FAILED and SUCCEED switch scenes through
     * uploadingScene's renderer, so they rely on an earlier UPLOADING update having set it.
     */
    private Scene actionViewInPhone = null;
    private Scene uploadingScene = null;
    private Scene successScene = null;
    private Scene failedScene = null;  
    
    /**
     * Text-image factory used by all the message, frame and action-text helpers below.
     */
    protected final MisiTextLineImageFactory tif;
    /**
     * Share backend; ViewinPhoneScene also uses it to start the login activity.
     */
    private final ShareInterface mShareInterface;    

    public CameraPictureShare(final AccessoryState accessoryState, 
    		final LayoutFunction layoutFunction,
    		final MisiImageFactory imageFactory,
    		final Context context,
    		final MisiExtensionHandler extensionHandler){
        // View position 0,0 and initial state 1; buildScreen runs here while mPicture is still
        // null, so the thumbnail slot stays empty until setPictureImage is called.
        super(0, 0, 1,
                accessoryState,
                layoutFunction,
                imageFactory,
                extensionHandler,
                context);
        tif = new MisiTextLineImageFactory(context);
        mShareInterface = new FacebookShare();
        
        buildScreen();
    }
    
    /**
     * Clears the scene and adds, in order, the header icon, a sticky action-bar background, the
     * share label and an empty 160x120 PICTURE slot at (249,9); the slot must exist before
     * setPictureImage looks it up by id.
     */
    @Override
    public void  buildScreen()  {
    	clearScene();
    	
     	setState(1, 0, 1, 0);
     	BitmapFactory.Options options = new BitmapFactory.Options();  
        // Decodes the icon at its raw pixel size instead of scaling it for screen density.
        options.inScaled = false;
		ImageObject galleryIconObj = new ImageObject(
				HEADER_ICON, 
				15, 
				12, 
				new MisiImage( 
						BitmapFactory.decodeResource(mContext.getResources(), 
						  R.drawable.small_icon_camera, options)));
        addImageObject(galleryIconObj);
		ImageObject backgroundBox = new ImageObject(
				ACTION_BASE, 
				15, 
				90,
				imageFactory.createActionSelectBackground(
						ACTION_BAR_WIDTH, ACTION_BAR_HEIGHT )).setSticky(true);
        addImageObject(backgroundBox);
        backgroundBox = new ImageObject(
        		ACTION_1, 
				19, 
				98, 
				tif.createTextImage(mContext.getString(R.string.camera_photo_share_button), ACTION_BAR_WIDTH, 20, 20));
		addImageObject(backgroundBox);
		addImageObject(new ImageObject( PICTURE,  249,  9, 
				THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT));
        
		// Redraws the thumbnail after a rebuild; setPictureImage sets both fields together.
		if(mPicture!=null && mLastSavedPicture != null){
			/* show thumb */
			setPictureImage(mPicture, mLastSavedPicture);
        }
		
    }
    /**
     * Takes the larger of the two ratios so the scaled picture covers the whole 160x120 box on
     * both axes. For a 1280x480 picture, the height ratio is 120/480 = 0.25 and the width ratio is
     * 160/1280 = 0.125, so 0.25 wins and the result is 320x120. For 640x480, both ratios are 0.25
     * and the picture exactly fills the box. bmp must not be null, and the PICTURE object must
     * already exist.
     */
    public void setPictureImage(Bitmap bmp, File f){
    	mLastSavedPicture = f;
		mPicture = bmp;
		float hRaito = (float)THUMBNAIL_HEIGHT /(float)bmp.getHeight();
		float wRaito = (float)THUMBNAIL_WIDTH /(float)bmp.getWidth();
		float ratio = hRaito;
		if(hRaito < wRaito){
			ratio = wRaito;
		}
		getImageObject(PICTURE).setImg(scaleBitmap(bmp, ratio));
    }
    private Bitmap scaleBitmap(Bitmap bmp, float scale){
    	Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
    	// Returns a new bitmap of width*scale by height*scale, filtered; the source bitmap is left
    	// unchanged.
    	return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }
    
	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
		
		// Event type 1 starts a share when a file is known; 11, 12 and 36 are ignored; 8 and 336
		// cancel the timer, disable the callback and clear the flag, and 8 also goes back; 31 and
		// 32 act only when telephony events are enabled; anything else goes to the common handler.
		switch (cmd.getEventType()) {
		case 1:
			// With no saved file, the event is only logged and nothing else changes.
			if(mLastSavedPicture != null){
				sharePicture(mLastSavedPicture);
			} else {
				AhaLog.d("mLastSavedPicture is null");
			}
			break;
		case 11:
		case 12:
		case 36:	     
			break;
		case 8:
			stopTimer();
			scene.getRenderer().backToPreviousScene();
			if (mTransferShareCallback != null) {
				mTransferShareCallback.setEnableTransferShareCallback(false);
			}
	        processingShare = false;
			break;
		case 31:
		case 32:
			// When telephony events are disabled, 31 and 32 leave the scene, callback and flag
			// untouched.
			if (isTelEventEnable()) {
				mLayoutFunction.startWidgetLevel(false, false);
				execCommonOnHostNotify(cmd, false);
				if (mTransferShareCallback != null) {
					mTransferShareCallback.setEnableTransferShareCallback(false);
				}
		        processingShare = false;
			}
			break;
		case 336:
			stopTimer();
			if (mTransferShareCallback != null) {
				mTransferShareCallback.setEnableTransferShareCallback(false);
			}
	        processingShare = false;
			break;
		default:
			if(execCommonOnHostNotify(cmd, false))
				break;
		}
	}

	@Override
	public String getLogStr() {
		return "CameraPictureShare";
	}

	@Override
	public String getSceneLogStr() {
		return "CameraPictureShare";
	}
	
	@Override
	public void onSceneChangeFinished(boolean isEnterScene) {
		// Leaving removes the full-screen message object; entering arms the BACK_SCENE_TIME timer,
		// so the scene returns after 3000 ms unless the timer is stopped first.
		if(!isEnterScene){
			removeImgObject(FULL_SCREEN);        	
        }else{
        	startTimeOutTimer(BACK_SCENE_TIME);
        }
	}

	@Override
	public void onSceneChangeStart(boolean isEnterScene) {

		// The base hook runs first, and only leaving cancels the timer, so it cannot fire back
		// from another scene.
		super.onSceneChangeStart(isEnterScene);
		if(!isEnterScene){
			stopTimer();
		}
	}
	/**
	 * Synchronized on the instance; once the field is null, further calls do nothing.
	 */
	protected synchronized void stopTimer() {
		
		if (mShareTimer != null) {
			mShareTimer.cancel();
			mShareTimer = null;
		}
	}
	/**
	 * Receives share state updates from the backend and switches the renderer to the matching
	 * inner scene.
	 */
	private class TransferShareCallback implements ShareCallback {
			
	    /**
	     * Starts true for each new share; exit events in any scene set it false.
	     */
	    boolean enableTransferShareCallback = true;

	    private TransferShareCallback(Scene targetScene) {
	    }
	    
	    private void setEnableTransferShareCallback(boolean enable) {
	        enableTransferShareCallback = enable;
	    }

		@Override
		public void onCompleted(State state) {
			
			// Set on every call, disabled or not; the FAILED, CANCELED, SUCCEED and NOT_READY
			// branches clear it again, while UPLOADING leaves it set.
			processingShare = true;
			AhaLog.d("### TransferShareCallback::onCompleted(" + state + ")");
			if (!enableTransferShareCallback)
			{
				return;
			}
			
			switch (state)
			{
			// FAILED and CANCELED take one path and show the same failure message.
			case FAILED:
			case CANCELED:
				failedScene = new FailedScene(
						mAccessoryState, 
						mLayoutFunction, 
						imageFactory, 
						extensionHandler, 
						mContext);
				uploadingScene.getRenderer().setScene(failedScene, false, false);
				processingShare = false;
				break;
			case SUCCEED:
				successScene = new SuccessScene(
						mAccessoryState, 
						mLayoutFunction, 
						imageFactory, 
						extensionHandler, 
						mContext);
				uploadingScene.getRenderer().setScene(successScene, false, false);
				processingShare = false;
				break;
			// Shown through this scene's renderer at the outer scene's current view position;
			// later final states switch from this uploading scene.
			case UPLOADING:
				uploadingScene = new UploadScene(
						viewPosX,
						viewPosY, 
						1, 
						mAccessoryState, 
						mLayoutFunction, 
						imageFactory, 
						extensionHandler, 
						mContext);
				getRenderer().setScene(uploadingScene, false, false);
				break;
			// No upload is running in this state, so the flag is cleared as soon as the login
			// prompt is shown.
			case NOT_READY:
				actionViewInPhone = new ViewinPhoneScene(
						viewPosX,
						viewPosY, 
						1, 
						mAccessoryState, 
						mLayoutFunction, 
						imageFactory, 
						extensionHandler, 
						mContext);
				getRenderer().setScene(actionViewInPhone, false, false);
				processingShare = false;
				break;
			}
		}	
	}  
	private void sharePicture(File bmp){
	
		// The lock is static, so every instance checks the flag under the same monitor. The check
		// sets the flag when no share is running, so a second request is refused at once.
		synchronized (sharelock) {
			if ( processingShare ) 
			{
				AhaLog.d("Share is running.");
				// A refused request shows the failure message but leaves the running share and its
				// callback as they are.
				failedScene = new FailedScene(
						mAccessoryState, 
						mLayoutFunction, 
						imageFactory, 
						extensionHandler, 
						mContext);
				getRenderer().setScene(failedScene, false, false);
				return;
			} 
			processingShare = true;
			
		}
		
		// A fresh callback per share, so disabling an earlier share's callback does not silence
		// this one.
		mTransferShareCallback = new TransferShareCallback(this);
		try {
			mShareInterface.sharePicture(bmp, mTransferShareCallback);
		} catch (FileNotFoundException e) {
			AhaLog.d(e.getMessage());
			// Clearing under the lock lets the next event type 1 try again after the file was not
			// found.
			synchronized (sharelock) {
				processingShare = false;
			}
		}
	}
    
	/**
	 * Measures the text with the small text size and tif's typeface. If the whole text is narrower
	 * than maxWidth, it returns one centred text line. Otherwise it splits the text into two lines
	 * for createShareFailedTextImage, passing null as the third line. The result is sticky and
	 * placed at the origin.
	 */
	protected ImageObject createDisplayMessage(int objId, final String text, final int maxWidth, final int maxLines) {
		
		String[] firstLine = new String[1];
		String secondLine = null;
		String[] fullLine = new String[1];
		
		int fontSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		TextPaint textPaint = new TextPaint(); 
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(tif.getTypeface());
		float textWidth = textPaint.measureText(text);
		if (textWidth < maxWidth) {
			ImageObject background = new ImageObject(
					objId, 
					0, 
					0,
					tif.createTextLineImage(text, maxWidth, maxLines, fontSize, maxWidth / 2, fontSize * 2));
			background.setSticky(true);
			return background;
		}

		// Default split, used when no prefix is wider than maxWidth; because substring(0, i) never
		// covers the last character, a text whose full width is at least maxWidth but none of
		// whose shorter prefixes exceed it gets an empty second line.
		int startOfSecondLine = text.length(); 
		// Example: if the first prefix wider than maxWidth is 12 characters, i is 12, the split
		// falls at 11, and the first line holds 11 characters.
		for (int i = 0; i < text.length(); i++) {
			textWidth = textPaint.measureText(text.substring(0, i));
			if ( textWidth > maxWidth) {
				startOfSecondLine = i - 1; // Start second line 1 character before the max width is reached
				break;
			}
		}
		
		firstLine[0] = text.substring(0, startOfSecondLine);
		secondLine = text.substring(startOfSecondLine, text.length());
		fullLine[0] = null;
		
		AhaImage img = tif.createShareFailedTextImage(firstLine[0], secondLine, fullLine[0], maxWidth, maxLines, fontSize);

		ImageObject background = new ImageObject(
				objId, 
				0, 
				0,
				img);
		background.setSticky(true);
		return background;
		
	}
	/**
	 * Single text block at (25,19) in the small text size, made sticky.
	 */
	protected ImageObject createFullScreenMessage(int objId, final String text, final int maxWidth, final int maxLines) {

		ImageObject background = new ImageObject(
				objId, 
				25, 
				19,
				tif.createTextLineImage2(text, maxWidth, maxLines, 
						mContext.getResources().getDimensionPixelSize(R.dimen.text_size_small)));
		background.setSticky(true);
		return background;
	}
	
	/**
	 * Three given lines drawn at the origin in the small text size, made sticky.
	 */
	protected ImageObject createFullScreenMessages(int objId, final String firstLine, final String secondLine, final String thirdLine, final int maxWidth, final int maxLines) {
		
		int fontSize = mContext.getResources().getDimensionPixelSize(R.dimen.text_size_small);
		AhaImage img = tif.createShareFailedTextImage(firstLine, secondLine, thirdLine, maxWidth, maxLines, fontSize);

		ImageObject background = new ImageObject(
				objId, 
				0, 
				0,
				img);
		background.setSticky(true);
        return background;
	}
    
	protected ImageObject createActionMenuFrame(
			final int width, 
			final int height, 
			final int actionItemWidth, 
			final int actionItemHeight) {
		// Integer division places the frame two thirds down, e.g. a height of 138 gives 46 and
		// then 92; the frame's object id is ACTION_BASE + 10 = 40.
		int backgroundPositionY = height / 3;
		int actionMenuPositionY = backgroundPositionY * 2;
		ImageObject background = new ImageObject(
				ACTION_BASE + 10, 
				0, 
				actionMenuPositionY,
				tif.createTelephonyMenuFrame(width, height, actionItemWidth, actionItemHeight));
		background.setSticky(true);
        return background;
	}
	
	protected ImageObject createActionText(
			int objIndex,
			String actionMenuText,
			int posX,
			int posY,
			int actionItemWidth,
			int actionItemHeight,
			int textSize) {
		
		// The object id is ACTION_BASE plus objIndex, so index 0 gives id 30.
		ImageObject actionMenu = new ImageObject(
				ACTION_BASE + objIndex, 
				posX,					
				posY,					
				tif.createEventLevelCondition(
						actionMenuText,
						actionItemWidth,
						actionItemHeight,
						textSize));		
		
		actionMenu.setSticky(true);
	
        return actionMenu;
	}
	
	/**
	 * One-shot timer; its task hops to mHandler, goes back when a renderer is attached, and always
	 * clears the flag under the lock.
	 */
	protected void startTimeOutTimer(int time) {

		mShareTimer = new Timer();
		mShareTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						if (getRenderer() != null) {
							getRenderer().backToPreviousScene();							
						} else {
							AhaLog.d("### currentScene.getRenderer() is null");
						}
						synchronized (sharelock) {
							processingShare = false;
						}
					}
				});
			}
		}, time);
	}
	
	/**
	 * Failure message scene; it goes back after SHARE_FAILED_TIME, on event type 1, or when a
	 * scene change starts.
	 */
	class FailedScene extends CameraBaseMessageScene {
		
		private final int SHARE_FAILED_TIME = 10000;
		private Timer shareFailedTimer = null;
		
		public FailedScene(
				final AccessoryState accessoryState,
				final LayoutFunction layoutFunction,
				final MisiImageFactory imageFactory,
				final MisiExtensionHandler extensionHnadler,
				final Context context) {
	        super(accessoryState, layoutFunction, imageFactory, extensionHnadler, context);
	        	        
			buildScreen();
			setTimeOut(0, false);
			
			initialize(1, 0, 0, 0);
		}
		
		@Override
		public void buildScreen() {
			clearScene();
			
			final String text = mContext.getString(R.string.share_message_failed);
			
			setMessage(text);
			super.buildScreen();
		}
		
		/**
		 * On leave, this override only stops its own timer; the base class hook is not called
		 * here.
		 */
		@Override
		public void onSceneChangeStart(boolean isEnterScene) {
			if(!isEnterScene){
				stopShareFailedTimer();
			}	
		}
		
		@Override
		public void onSceneChangeFinished(boolean isEnterScene) {
			
			// The base hook runs first, then entering arms the 10000 ms return timer.
			super.onSceneChangeFinished(isEnterScene);
			if (isEnterScene) {
				startTimeOutTimer(SHARE_FAILED_TIME);
			}
		}
		
		/**
		 * One-shot: after time ms, goes back on the handler's thread and clears the flag under the
		 * lock.
		 */
		private void startTimeOutTimer(int time) {
			
			shareFailedTimer = new Timer();
			shareFailedTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							getRenderer().backToPreviousScene();
							synchronized (sharelock) {
								processingShare = false;
							}
						}
					});
				}
			}, time);
		}
		
		private void stopShareFailedTimer() {
			if (shareFailedTimer != null) {
				shareFailedTimer.cancel();
				shareFailedTimer = null;
			}
		}
		
		@Override
		protected void startSceneChange() {
			getRenderer().backToPreviousScene();
		}

		@Override
		public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
			
			int type = cmd.getEventType();
			// Event types 8, 10, 11, 12 and 36 are ignored; 1 stops the timer and goes back; 336
			// also disables the callback and clears the flag.
			switch(type) {
			case 8:
			case 10:
			case 11:
			case 12:
			case 36:	
				break;
			case 1:
				stopShareFailedTimer();
				if (getRenderer() != null) {
					getRenderer().backToPreviousScene();
				}
				break;
			case 31:
			case 32:
				if (isTelEventEnable()) {
					mLayoutFunction.startWidgetLevel(false, false);
					execCommonOnHostNotify(cmd, false);
					if (mTransferShareCallback != null) {
						mTransferShareCallback.setEnableTransferShareCallback(false);
					}
				}
				break;
			case 336:
				stopShareFailedTimer();
				if (mTransferShareCallback != null) {
					mTransferShareCallback.setEnableTransferShareCallback(false);
				}
		        processingShare = false;
				break;
			default:
				// Only the stop call depends on the result; the break runs whatever the common
				// handler returns.
				if(execCommonOnHostNotify(cmd, false))
				stopShareFailedTimer();
				break;
			}
			
		}
		
		@Override
		public String getLogStr() {
			return null;
		}
		
		@Override
		public String getSceneLogStr() {
			return null;
		}
		
		/**
		 * Stops the return timer before reporting true.
		 */
		@Override
		protected boolean onWifiDisconnect() {
			stopShareFailedTimer();
			return true;
		}
	} 
	
	/**
	 * Success message scene, built like FailedScene but with the success text and log names;
	 * startSceneChange here checks for a renderer before going back.
	 */
	class SuccessScene extends CameraBaseMessageScene {
		
		private final int SHARE_SUCCESS_TIME = 10000;
		private Timer shareSuccessTimer = null;
		
		public SuccessScene(
				final AccessoryState accessoryState,
				final LayoutFunction layoutFunction,
				final MisiImageFactory imageFactory,
				final MisiExtensionHandler extensionHandler,
				final Context context) {
			super(accessoryState, layoutFunction, imageFactory, extensionHandler, context);
			
			buildScreen();
			setTimeOut(0, false);
			
			initialize(1, 0, 0, 0);
		}
	
		@Override
		public void buildScreen() {
			clearScene();
			
			final String text = mContext.getString(R.string.share_message_successful);
			setMessage(text);
			super.buildScreen();
		}
		
		@Override
		public void onSceneChangeStart(boolean isEnterScene) {
			if(!isEnterScene){
				stopShareSuccessTimer();
			}	
		}
	
		@Override
		public void onSceneChangeFinished(boolean isEnterScene) {
			
			super.onSceneChangeFinished(isEnterScene);
			if (isEnterScene) {
				// Entering arms the 10000 ms timer that returns and clears the flag.
				startTimeOutTimer(SHARE_SUCCESS_TIME);
			}
		}
			
		private void startTimeOutTimer(int time) {
			
			shareSuccessTimer = new Timer();
			shareSuccessTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							getRenderer().backToPreviousScene();
							synchronized (sharelock) {
								processingShare = false;
							}
						}
					});
				}
			}, time);
		}
		
		private void stopShareSuccessTimer() {
			if (shareSuccessTimer != null) {
				shareSuccessTimer.cancel();
				shareSuccessTimer = null;
			}
		}
		
		@Override
		public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
			
			int type = cmd.getEventType();
			switch(type) {
			case 8:
			case 10:
			case 11:
			case 12:
			case 36:
				break;
			case 1:
				stopShareSuccessTimer();
				if (getRenderer() != null) {
					getRenderer().backToPreviousScene();
				}
				break;
			case 31:
			case 32:
				if (isTelEventEnable()) {
					mLayoutFunction.startWidgetLevel(false, false);
					execCommonOnHostNotify(cmd, false);
					if (mTransferShareCallback != null) {
						mTransferShareCallback.setEnableTransferShareCallback(false);
					}
				}
				break;
			case 336:
				stopShareSuccessTimer();
				if (mTransferShareCallback != null) {
					mTransferShareCallback.setEnableTransferShareCallback(false);
				}
		        processingShare = false;
				break;
			default:
				// Only the stop call depends on the result; the break runs whatever the common
				// handler returns.
				if(execCommonOnHostNotify(cmd, false))
				stopShareSuccessTimer();
				break;
			}
		}
	
		@Override
		protected void startSceneChange() {
			if (getRenderer() != null) {
				getRenderer().backToPreviousScene();
			}
		}
	
		@Override
		public String getLogStr() {
			return "SuccessScene";
		}
	
		@Override
		public String getSceneLogStr() {
			return "SuccessScene";
		}
		
		@Override
		protected boolean onWifiDisconnect() {
		    stopShareSuccessTimer();
		    return true;
		}
	} 
	
	/**
	 * Full-screen uploading message with a 52-pixel loading icon that a repeating timer steps
	 * through nine frames.
	 */
	class UploadScene extends CameraBaseScene {

		private final static int UPLOAD_ANIMATION_TIME = 100;
		private final static int LOADING_ICON = 10;
		
		private ImageObject obj;
		/**
		 * Next frame index, 0 to 8; it starts at 1 because setUploadingImage already shows the
		 * first frame.
		 */
		private int count = 1;
		private Timer updateAnimationTimer = null;
		
	
		public UploadScene(int initialViewPosX, int initialViewPosY, int initialState,
				AccessoryState accessoryState, LayoutFunction layoutFunction,
				MisiImageFactory imageFactory,
				MisiExtensionHandler extensionHandler, Context context) {
			super(initialViewPosX, initialViewPosY, initialState, accessoryState,
					layoutFunction, imageFactory, extensionHandler, context);
			
			buildScreen();
			setState(1, 0, 0, 0);
		}
	
		@Override
		public void buildScreen() {
			clearScene();
			
			final String text = mContext.getString(R.string.share_message_uploading);
			
			ImageObject obj1 = createFullScreenMessage(
					FULL_SCREEN, 
					text, 
					352,
					18);
			addImageObject(obj1);
			setUploadingImage();
		}
		
		/**
		 * Adds the uploading text and the first loading frame, scaled to 52x52 without filtering,
		 * at the upload icon position.
		 */
		private void setUploadingImage() {
			
			final String text = mContext.getString(R.string.share_message_uploading);
			ImageObject obj1 = createFullScreenMessage(
						FULL_SCREEN, 
						text, 
						352,
						18);
			
			addImageObject(obj1);
			
			Bitmap bmp;
			bmp = Bitmap.createScaledBitmap(
					BitmapFactory.decodeResource(mContext.getResources(), R.drawable.widget_icon_loading_1), ANIMATION_ICON_SIZE, ANIMATION_ICON_SIZE, false);
			
			obj1 = new ImageObject(
					LOADING_ICON, 
					UPLOAD_ICON_POS_X,
					UPLOAD_ICON_POS_Y,
					bmp);
			
			addImageObject(obj1);
		}
		
		@Override
		public void onSceneChangeStart(boolean isEnterScene) {
			if(!isEnterScene){
				stopTimer();
			}	
		}
	
		@Override
		public void onSceneChangeFinished(boolean isEnterScene) {
			if (isEnterScene) {
				startTimeOutTimer(UPLOAD_ANIMATION_TIME);
			}
		}
	
		/**
		 * Repeats every time ms after an initial delay of time ms. The icon is read through the
		 * outer uploadingScene field, which onCompleted sets to this scene. Frames run loading_2
		 * through loading_9 for counts 1 to 8; count then reaches 9 and is reset to 0, so the next
		 * tick shows loading_1 and the cycle repeats.
		 */
		private void startTimeOutTimer(int time) {
			
			updateAnimationTimer = new Timer();
			updateAnimationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							obj = uploadingScene.getImageObject(LOADING_ICON);
	
							if(obj != null) {
								animationUploadingIcon(obj, count);
								count++;
								
								if (count == 9) {
									count = 0;
	                        	}
							}
						}
					});
				}
			}, time, time);
		}
		
		private void stopTimer() {
			if (updateAnimationTimer != null) {
				updateAnimationTimer.cancel();
				updateAnimationTimer = null;
			}
		}
	
		/**
		 * Maps counts 0 to 8 to the nine loading drawables and pushes the new image to the
		 * display; any other count leaves resId at 0 and the icon unchanged.
		 */
		private void animationUploadingIcon(ImageObject obj, int count) {
			
			AhaLog.d("obj id = " + obj.getObjId() + " count = " + count);
			
			int resId = 0;
			switch(count) {
			case 0:
				resId = R.drawable.widget_icon_loading_1;
				break;
			case 1:
				resId = R.drawable.widget_icon_loading_2;
				break;
			case 2:
				resId = R.drawable.widget_icon_loading_3;
				break;
			case 3:
				resId = R.drawable.widget_icon_loading_4;
				break;
			case 4:
				resId = R.drawable.widget_icon_loading_5;
				break;
			case 5:
				resId = R.drawable.widget_icon_loading_6;
				break;
			case 6:
				resId = R.drawable.widget_icon_loading_7;
				break;
			case 7:
				resId = R.drawable.widget_icon_loading_8;
				break;
			case 8:
				resId = R.drawable.widget_icon_loading_9;
				break;
			default:
				break;
			}
	
			if (resId != 0) {
				Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), resId);
				obj.setImg(bmp);
				updateImageObject(obj);
			}
		}
	
		@Override
		public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
			
			int type = cmd.getEventType();
			// Only event types 31, 32 and 336 are handled; every other event is ignored, including
			// the ones that make the other scenes go back.
			switch(type) {
			case 31:
			case 32:
				if (isTelEventEnable()) {
					mLayoutFunction.startWidgetLevel(false, false);
					execCommonOnHostNotify(cmd, false);
					if (mTransferShareCallback != null) {
						mTransferShareCallback.setEnableTransferShareCallback(false);
					}
				}
				break;
			case 336:
				stopTimer();
				if (mTransferShareCallback != null) {
					mTransferShareCallback.setEnableTransferShareCallback(false);
				}
		        processingShare = false;
				break;
			default:
				break;
			}
		}
	
		@Override
		public String getLogStr() {
			return null;
		}
	
		@Override
		public String getSceneLogStr() {
			return null;
		}
		
		/**
		 * Stops the animation timer before reporting true.
		 */
		@Override
		protected boolean onWifiDisconnect() {
		    stopTimer();
		    return true;
		}
	}
	
	/**
	 * Not-ready prompt with one action; event type 1 opens the login activity on the phone and
	 * returns, and otherwise it returns after VIEW_IN_PHONE_TIME.
	 */
	class ViewinPhoneScene extends CameraBaseScene {
	
		private final int objId = 50;
		private final int VIEW_IN_PHONE_TIME = 3000;
		private Timer mViewInPhoneTimer = null;
		
		public ViewinPhoneScene(int initialViewPosX, int initialViewPosY, int initialState,
				AccessoryState accessoryState, LayoutFunction layoutFunction,
				MisiImageFactory imageFactory,
				MisiExtensionHandler extensionHandler, Context context) {
			super(initialViewPosX, initialViewPosY, initialState, accessoryState,
					layoutFunction, imageFactory, extensionHandler, context);	
	
			// Builds directly without clearScene, since the scene is empty at construction.
			setViewinPhoneImage();
			setState(1, 0, 0, 0);
		}
		
		@Override
		public void buildScreen() {
			clearScene();
			
			setViewinPhoneImage();
			setState(1, 0, 0, 0);
		}
		
		@Override
		public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
			
			int type = cmd.getEventType();
			
			switch(type) {
			case 8:
				stopTimer();
				if (getRenderer() != null) {
					getRenderer().backToPreviousScene();
				}
				break;
			case 1:
				 // Opens the backend's login activity, goes back, then clears the flag under the
				 // lock so that a new share can start.
				 mShareInterface.startLoginActivity(mContext);
				 getRenderer().backToPreviousScene();
				 synchronized(sharelock) {
					 processingShare = false;
				 }
				 break;
			case 11:
			case 12:
			case 36:
				break;	
			case 31:
			case 32:
				if (isTelEventEnable()) {
					mLayoutFunction.startWidgetLevel(false, false);
					execCommonOnHostNotify(cmd, false);
					if (mTransferShareCallback != null) {
						mTransferShareCallback.setEnableTransferShareCallback(false);
					}
				}
				break;
			case 336:
				stopTimer();
				if (mTransferShareCallback != null) {
					mTransferShareCallback.setEnableTransferShareCallback(false);
				}
		        processingShare = false;
				break;
			default:
				// Unlike the other scenes, every unlisted event goes to the common handler, and
				// its result is ignored.
				execCommonOnHostNotify(cmd, false);
				break;
			}	
		}
		
		private void setViewinPhoneImage() {
			final int ACTION_ITEM_WIDTH = 209;
			final int ACTION_ITEM_HEIGHT = 40;
			// Integer division gives 104 for the action text's x position.
			final int LEFT_MARGIN = ACTION_ITEM_WIDTH / 2;
			
			// Uses 419 as the wrap width and 138 as maxLines; the frame below gets y = 2 * (138 /
			// 3) = 92, just above the action text at y 93.
			ImageObject obj = createDisplayMessage(
					objId,
					mContext.getString(R.string.share_message_not_ready),
					419,
					138);
			addImageObject(obj);
			
			obj = createActionMenuFrame(
					419,
					138,
					ACTION_ITEM_WIDTH,
					ACTION_ITEM_HEIGHT);
			addImageObject(obj);
			
			obj = createActionText(
					0,
					mContext.getString(R.string.share_menu_view_in_phone),
					LEFT_MARGIN, 
					93,
					ACTION_ITEM_WIDTH, 
					ACTION_ITEM_HEIGHT,
					mContext.getResources().getDimensionPixelSize(R.dimen.text_size_small));
			addImageObject(obj);        	
		}
		
		@Override
		public void onSceneChangeStart(boolean isEnterScene) {
			if(!isEnterScene){
				stopTimer();
			}
		}
		
		@Override
		public void onSceneChangeFinished(boolean isEnterScene) {
			if(isEnterScene){
				startTimeOutTimer(VIEW_IN_PHONE_TIME);
			}
		}
	
		/**
		 * One-shot: after time ms, goes back on the handler's thread and clears the flag under the
		 * lock.
		 */
		private void startTimeOutTimer(int time) {
			
			mViewInPhoneTimer = new Timer();
			mViewInPhoneTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() {
						public void run() {
							getRenderer().backToPreviousScene();
							synchronized (sharelock) {
								processingShare = false;
							}
						}
					});
				}
			}, time);
		}
		
		private void stopTimer() {
			if (mViewInPhoneTimer != null) {
				mViewInPhoneTimer.cancel();
				mViewInPhoneTimer = null;
			}
		}
		
		@Override
		public String getLogStr() {
			return null;
		}
		
		@Override
		public String getSceneLogStr() {
			return null;
		}
		
		@Override
		protected boolean onWifiDisconnect() {
		    stopTimer();
		    
		    return true;
		}
	}
	/**
	 * Reports true without touching mShareTimer or the flag.
	 */
	@Override
	protected boolean onWifiDisconnect() {
	    return true;
	}
    
}
