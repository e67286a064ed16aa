package com.draratro.smarteyeglass.layout.action;

import com.draratro.smarteyeglass.layout.HostAppAction;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.NotificationLevel;
import com.draratro.smarteyeglass.layout.Renderer;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.content.Event;

/**
 * Animates an object indicated by the {@code objId}.<br>
 * Blinks the image of the given object id. Manages lifetime of the blinking
 * image using timeout value.
 */
public class BlinkAnimationAction extends HostAppAction {
	private final NotificationLevel mScene;
	private final Event mEvent;
	private int objId;
	private long t0 = 0;
	
	private final long BLINK_TIMEOUT = 2000;
	private final long TIMEOUT = 3000;
	
	public BlinkAnimationAction(int objId, NotificationLevel scene, Event event) {
		// Duration starts at Integer.MAX_VALUE. It ends only through stop(), timeOut(), a scene
		// change or the 3000 ms timeout.
		super(0, Integer.MAX_VALUE);
		this.objId = objId;
		mScene = scene;
		mEvent = event;
	}

	public int getNotificationSourceId() {
		return (mEvent != null) ? mEvent.getSource().getSourceId() : 0;
	}
	
	public Event getEvent() {
		return mEvent;
	}
	
    /**
     * Stops the blinking animation manually with setting its duration to zero.<br>
     * Set duration to zero it causes animation to exit in the next action.
     */
	public void stop() {
		duration = 0;
	}
	
    /**
     * Makes the animation time out at the next action.
     */
	public void timeOut() {
		// 開始時刻を TIMEOUT 分だけ過去にずらし、すぐ止まるようにさせる
		t0 -= TIMEOUT;
	}
	
	@Override
	public boolean action(Renderer renderer, int count, LayoutEventNotify notifyEvent) {
		// アクションの中ではレンダラーの状態は RUNNING にしておく
		if (mScene != renderer.getScene()) { // 別のシーンが表示されている場合は終了させる
			return false;
		}
		
		// A t0 of 0 means no frame has run yet. If timeOut() is called before the first frame, t0
		// becomes -3000, so the start never resets and the action times out at once.
		if (t0 == 0) {
			t0 = System.currentTimeMillis();
			renderer.setState(Renderer.ERendererState.RUNNING);
		}
		
		// This check comes after the start step, so a stopped action still sets RUNNING once
		// before ending.
		if (duration == 0) {
			return false;
		}
		ImageObject imgObj = mScene.getImageObject(objId);
		assert( imgObj != null);
		long elapsedTime = System.currentTimeMillis() - t0;
		int a;
		if (elapsedTime < BLINK_TIMEOUT) {
			// アルファ値を正弦波で変化させて点滅させる
			final double w = 5.0;
	    	// Alpha is |255 * sin(5 * pi * t / 4000)|, which repeats every 800 ms. At t = 400 it
	    	// is 255, at t = 800 it is 0, and at t = 2000 it is 255 again, meeting the steady
	    	// phase smoothly.
	    	a = Math.abs((int)(255.0 * Math.sin(w * elapsedTime * Math.PI / (BLINK_TIMEOUT * 2))));
		} else if (elapsedTime < TIMEOUT) {
			a = 255;
		} else {
			mScene.notifyTimeout();
			return false;
		}
		imgObj.setAlpha(a);
		AhaLog.d("set alpha: %d, (%d), %f", a, elapsedTime, Math.sin(5.0 * elapsedTime * Math.PI / (BLINK_TIMEOUT * 2)));
		mScene.invalidateImageObject(objId, true);
		return true;
	}
}
