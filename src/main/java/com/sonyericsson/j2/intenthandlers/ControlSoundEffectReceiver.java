/*
 * Converts a sound-effect mode request into a CommandControlImage of type SET_SOUND_EFFECT and
 * queues it for the controlling Aea. The mode extra is required. When it is missing or the sender
 * lacks control, the request is logged and dropped.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSoundEffectReceiver extends AeaIntentReceiverSmartEyeglass {
	/**
	 * This is the mode value that maps to command parameter 0.
	 */
	private final int SOUND_EFFECT_OFF = 0;
	private final int SOUND_EFFECT_ON = 1;

	private final AhaSettings ahaSettings;
	private final ControlLevelAeaStack mControlAeaStack;

	/**
	 * 効果音モード設定のリクエストを受け取った時の処理を行うレシーバーを新しく生成する.
	 *
	 * @param aeaProvider
	 *            ハンドリングのために，現在のコントロール情報の管理者となる<code>AeaProvider</code>
	 * @param ahaSettings
	 *            設定値を扱う<code>AhaSettings</code>
	 * @param controlAeaStack
	 *            コントロールシナリオで有効にできるコントロールの指定
	 */
	public ControlSoundEffectReceiver(AeaProvider aeaProvider, AhaSettings ahaSettings, ControlLevelAeaStack controlAeaStack){
		super(aeaProvider);
		this.ahaSettings = ahaSettings;
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		// -1 marks a missing extra. It is the only value rejected outright.
		int setSoundEffectMode = intent.getIntExtra("sound_effect_mode", -1);
		// Both conditions are checked together, so the same log line covers both a missing mode
		// and missing control.
		if (mControlAeaStack.isControlling(aea) && (setSoundEffectMode != -1)) {
			CommandControlImage cmdControlImage = new CommandControlImage();
			cmdControlImage.setType(CommandControlImage.Type.SET_SOUND_EFFECT);
			// Only an exact 0 sends parameter 0. Every other value, for example 1 or 7, sends 1,
			// so any unknown mode means on.
			if(setSoundEffectMode == SOUND_EFFECT_OFF){
				cmdControlImage.setParamInt(0);
			} else {
				cmdControlImage.setParamInt(1);
			}
			//コマンドをコントロールに送る
			mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdControlImage);
		} else {
			AhaLog.d("Wrong accessory state, control level needed, ignoring camera start request.");
		}
	}

	@Override
	public IntentFilter getIntentFilter() {
		// This action string must match the one senders broadcast, or onReceive is never called.
		return new IntentFilter("com.draratro.smarteyeglass.control.SOUND_EFFECT_SET_MODE");
	}
}
