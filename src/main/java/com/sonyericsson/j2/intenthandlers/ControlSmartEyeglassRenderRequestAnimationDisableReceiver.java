/*
 * Turns an animation-disable broadcast into an ARCommandControlImage with animation disabled, and
 * queues it for the controlling Aea. No extras are read from the intent. A sender without control
 * is only logged.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderRequestAnimationDisableReceiver  extends AeaIntentReceiverSmartEyeglass {

	private final ControlLevelAeaStack mControlAeaStack;

	public ControlSmartEyeglassRenderRequestAnimationDisableReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {

		AhaLog.d("[LocalRender] ControlSmartEyeglassRenderRequestAnimationDisableReceiver onReceive()" );

		// A fresh command is built for each accepted intent. It goes onto the queue of
		// getControllingAea(), not onto that of the aea argument.
		if (mControlAeaStack.isControlling(aea)) {
			ARCommandControlImage cmdWrapperImage = new ARCommandControlImage();
			// This is the only setting applied, so the command carries no object id or position.
			cmdWrapperImage.setAnimationDisable();
			mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdWrapperImage);
		} else {
			// Nothing is queued here, so the display keeps its current animation state.
			AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
		}

	}

	/**
	 * このクラスをregisterReceiverを呼びだすときに設定するフィルタを戻り値として戻す．
	 * {@inheritDoc}
	 */
	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.draratro.smarteyeglass.control.AR_DISABLE_ANIMATION_REQUEST");
	}

}
