/*
 * Stops sensor streaming. It queues an OpenAppSensorStop for the sensor id on the controlling
 * Aea's queue, then closes that sensor's LocalServerConnection. Unlike the register receiver, it
 * does not check that the sender holds control; it only needs some Aea to be controlling. When
 * none is, nothing is sent or closed.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.OpenAppSensorStop;
import com.sonyericsson.j2.connection.LocalServerConnection;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlAea;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

import java.io.IOException;

/**
 * <b>com.sonyericsson.extras.aef.sensor.UNREGISTER_LISTENER</b>を受け取ったときのレシーバークラス．<br>
 * センサーへのデータ受取を中断するためにAeaによってブロードキャストされる．
 * <p>
 * このインテントを受け取ったときコントロールにセンサーのデータを送信をやめさせる命令が送られ，センサー値を共有する窓({@link LocalServerConnection})を閉じる．
 *
 */
public class SensorUnregisterReceiver extends AeaIntentReceiver {

	private final LocalServerConnection localServerConnection;
	private final ControlLevelAeaStack mControlAeaStack;



	/**
	 * センサーの受け取りを終了させるリクエストを受け取った時の処理を行うレシーバーを新しく生成する．
	 *
	 * @param aeaProvider
	 *            現在のコントロール状態を確認して，コントロールができるかどうか検査するために<code>AeaProvider</code>
	 * @param localServerConnection
	 *            センサーデータを転送する通信をクローズするために<code>LocalServerConnection</code>
	 * @param controlAeaStack
	 *            コントロールシナリオで有効にできるコントロールの指定．（自分自身を含むコントロールを有効にできる）
	 */
	public SensorUnregisterReceiver(final AeaProvider aeaProvider, LocalServerConnection localServerConnection, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		this.localServerConnection = localServerConnection;
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		// The sensor id defaults to 0 when the extra is absent, so sensor 0 is stopped.
		int sensorId = intent.getIntExtra("sensor_id", 0);
		try {
			final ControlAea controlAea = mControlAeaStack.getControllingAea();
			// A null result means no Aea is controlling. The local connection is then left open.
			if(controlAea != null) {
				CommandWrapperControlImage cmdWrapperImage = new CommandWrapperControlImage();
				cmdWrapperImage.addCommand(new OpenAppSensorStop(sensorId));
				controlAea.getControlImageQueue().enqueueControlImage(cmdWrapperImage);
				// The stop command is queued before the close. If close throws, the command is
				// already queued and only a log line records the failure. No error intent goes
				// back to the sender, unlike in the register receiver.
				localServerConnection.close(sensorId);
			}
		} catch (IOException e) {
			AhaLog.d(e, "Failed unregistering sensor listener.");
		}
	}

	/**
	 * このクラスをregisterReceiverを呼びだすときに設定するフィルタを戻り値として戻す．
	 * {@inheritDoc}
	 */
	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.sonyericsson.extras.aef.sensor.UNREGISTER_LISTENER");
	}
}
