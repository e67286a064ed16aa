package com.draratro.smarteyeglass.layout.action;

import android.graphics.Bitmap;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.layout.HostAppAction;
import com.draratro.smarteyeglass.layout.PlaceRemoveCommandMaker;
import com.draratro.smarteyeglass.layout.Renderer;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImageData;
import com.sonyericsson.j2.commands.layout.LayoutPlaceImgObj;
import com.sonyericsson.j2.commands.layout.LayoutRemoveImgObj;

/**
 * Animates app icon for new incoming notification.<br>
 * Shows the notification icon on the status bar for several seconds, then stops
 * animation and removes it. In the first frame the icon image object is placed.
 * The alpha value of the object is animated using predefined formula.
 */
public class NotificationAnimationAction extends HostAppAction {
	
	static final int OBJID = 1;
	private final Renderer mRenderer;
	private MisiImage mImage;
	private int mSourceId;
    private long t0;
    private final String TAG = NotificationAnimationAction.class.getSimpleName();
    
	private final long BLINK_TIMEOUT = 2000;
	private final long TIMEOUT = 3000;

	public static enum STATE {
		STOPPED,
		RUNNING,
		FINISHED,
	}
	/**
	 * FINISHED is set only by the timeout path. A manual stop() leaves STOPPED, so callers can
	 * tell the two endings apart.
	 */
	private STATE mActionState = STATE.STOPPED;

	public NotificationAnimationAction(int sourceId, Bitmap image, Renderer renderer) {
		super(0, 0);
		mSourceId = sourceId;
		mImage = new MisiImage(image);
		mRenderer = renderer;
		mActionState = STATE.STOPPED;
	}
	
    /**
     * Returns the source id which this action is created for.
     *
     * @return source id
     */
	public int getNotificationSourceId() {
		return mSourceId;
	}
	
    /**
     * Returns state of this action.
     *
     * @return animation state
     *
     * @see STATE
     */
	public STATE getState() {
		return mActionState;
	}

    /**
     * Stops the animation and removes app icon.
     */
	public synchronized void stop() {
		// Both this method and action are synchronized, so a stop cannot clear mImage in the
		// middle of a frame. Only a RUNNING animation sends the removal. Clearing mImage makes
		// every later action return false at once.
		if (mActionState == STATE.RUNNING) {
			mActionState = STATE.STOPPED;
			t0 = 0L;
			mImage = null;
			maker.addSubCommand(new LayoutRemoveImgObj(OBJID));
			mRenderer.sendCommand(maker.getQueuedCommand(false));
			AhaLog.d("+++ Notification End");
		}
	}

	protected PlaceRemoveCommandMaker maker = new PlaceRemoveCommandMaker();

	long previousTime = 0;
	
	@Override
	public synchronized boolean action(Renderer renderer, int count, LayoutEventNotify cmd) {
		// まず画像を確認
		if (mImage == null) {
			AhaLog.d("+++ Notification: is not running");
			return false;
		}

        // Frame 1 sets the start time and queues the place command. A 52-pixel-wide image gives
        // 414 - 52 = 362. If frame 1 never runs, t0 stays 0 and the first frame times out.
        if (count == 1) {
        	t0 = System.currentTimeMillis();
			previousTime = 0;
    		LayoutPlaceImgObj element = new LayoutPlaceImgObj();
		    element.addImage(OBJID, 0, 414
		            - mImage.getWidth(), 5, mImage.getHeight(), mImage.getWidth(), true, 0);
            maker.addSubCommand(element);
            mActionState = STATE.RUNNING;
		} 

		// フレーム間隔を約 100ms に保つ
		if (previousTime > 0) {
			// This pads each frame to about 100 ms. If the last frame was 30 ms ago, it sleeps 70
			// ms. An interrupt just ends the wait early.
			long sleeptime = 100 - (System.currentTimeMillis() - previousTime);
			if (sleeptime > 0) {
				try {
					Thread.sleep(sleeptime);
				} catch (InterruptedException e) {
				}
			}
		}

		previousTime = System.currentTimeMillis();
		long elapsedTime = System.currentTimeMillis() - t0;
		int a;
		if (elapsedTime < BLINK_TIMEOUT) {
			// アルファ値を正弦波で変化させて点滅させる
			final double w = 5.0;
	    	// Same curve as BlinkAnimationAction: it repeats every 800 ms and reaches 255 at 2000
	    	// ms.
	    	a = Math.abs((int)(255.0 * Math.sin(w * elapsedTime * Math.PI / (BLINK_TIMEOUT * 2))));
		} else if (elapsedTime < TIMEOUT) {
			a = 255;
		} else {
			// stop() sends the removal while the state is still RUNNING. FINISHED is set
			// afterwards so it is not overwritten by STOPPED.
			stop();
			mActionState = STATE.FINISHED;
			return false;
		}
		// On frame 1 this image data is queued after the place command, so both go out together in
		// one command.
		maker.addSubCommand(new LayoutPlaceImageData(
		        OBJID, 1, mImage.getImageData(a)));

        renderer.sendCommand(maker.getQueuedCommand(false));
        return true;
	}

}
