/*
 * Answers a telephony mode query by reading integer setting 140 from the stored settings. It
 * passes that value to the controlling Aea's onTelephonyFuntionStatus. Nothing is read from the
 * intent itself, and senders without control are ignored.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlTelephonyFuntionStatusReceiver extends AeaIntentReceiverSmartEyeglass {

	/**
	 * This field has the same name as its type, so AhaSettings.getIntSetting inside this class
	 * resolves to the field, not to a static call on the class.
	 */
	private final AhaSettings AhaSettings;
	private final ControlLevelAeaStack mControlAeaStack;


	public ControlTelephonyFuntionStatusReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack, AhaSettings ahaSettings){
		super(aeaProvider);
		this.AhaSettings = ahaSettings;
		mControlAeaStack = controlAeaStack;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		AhaLog.d("telephony request");
		// The setting is read at request time, so each query reports the value stored at that
		// moment.
		if (mControlAeaStack.isControlling(aea)) {
			// 140は電話機能状態の設定キー
			mControlAeaStack.getControllingAea().onTelephonyFuntionStatus(AhaSettings.getIntSetting(140));
		} else {
			AhaLog.d("Ignored clear screen from %s, not controlling.", aea.getName());
		}
	}

	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.draratro.smarteyeglass.control.TELEPHONY_GET_MODE_REQUEST");
	}
}
