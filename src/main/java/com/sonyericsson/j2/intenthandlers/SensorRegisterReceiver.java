/*
 * Starts sensor streaming for an Aea. It reads the sensor id, local socket name, requested rate
 * and interrupt mode from the intent. If the sender holds control and the sensor id is valid, it
 * connects LocalServerConnection to the named socket and then queues an OpenAppSensorStart command
 * for the controlling Aea. Each failure path answers the sender with sendSensorErrorIntent
 * instead: no control, an invalid id, or an IOException on connect. SensorUnregisterReceiver later
 * queues the stop command and closes the connection by sensor id.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.OpenAppSensorStart;
import com.sonyericsson.j2.connection.LocalServerConnection;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.CommandWrapperControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

import java.io.IOException;

/**
 * <b>com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER</b>を受け取ったときのレシーバークラス．<br>
 * センサへのデータ受取を開始するためにAeaによってブロードキャストされる．
 * <p>
 * このインテントを受け取ったとき，センサー値を共有するソケット({@link LocalServerConnection})に接続し，コントロールにセンサーのデータを送信するよう命令を送る．
 *
 */
public class SensorRegisterReceiver extends AeaIntentReceiver {

	private final LocalServerConnection localServerConnection;
	private final ControlLevelAeaStack mControlAeaStack;

	/**
	 * センサーのデータの受取を開始するリクエストを受け取った時の処理を行うレシーバーを新しく生成する.
	 *
	 * @param aeaProvider
	 *            現在のコントロール状態を確認して，コントロールができるかどうか検査するために<code>AeaProvider</code>
	 * @param localerServerConnection
	 *            コントロールとの間のセンサーデータを転送する通信を確立するために<code>LocalServerConnection</code>
	 * @param controlAeaStack
	 *            コントロールシナリオで有効にできるコントロールの指定．（自分自身を含むコントロールを有効にできる）
	 */
	public SensorRegisterReceiver(AeaProvider aeaProvider, LocalServerConnection localerServerConnection, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		localServerConnection = localerServerConnection;
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		// The sensor id defaults to 0 and the rate to 3 when their extras are absent.
		int sensorId = intent.getIntExtra("sensor_id", 0);
		String localServerSocketName = intent.getStringExtra("local_server_socket_name");
		int rate = intent.getIntExtra("requested_rate", 3);
		int interruptMode = intent.getIntExtra("interrupt_mode", 0);


		// 割り込みモードのときはレートを5に固定する
		if(interruptMode == 1){
			rate = 5;
		}
		int intervalDelayValue = 0; // criterion value is always 0
		// Control is checked before the id, so a sender with neither gets exactly one error
		// intent.
		if (!mControlAeaStack.isControlling(aea)) {
			AhaLog.d("Wrong accessory state, control level needed, ignoring request.", sensorId);
			aea.sendSensorErrorIntent(sensorId);
		} else if(!localServerConnection.isSensorIdValid(sensorId)) {
			AhaLog.d("Invalid sensorId requested: %d.", sensorId);
			aea.sendSensorErrorIntent(sensorId);
		} else {
			try {
				// The connection is made before the command is queued. If connect throws, no start
				// command is sent, and the sender gets an error.
				localServerConnection.connect(localServerSocketName, sensorId);
				CommandWrapperControlImage cmdWrapperImage = new CommandWrapperControlImage();
				cmdWrapperImage.addCommand(new OpenAppSensorStart(sensorId, rate, intervalDelayValue));
				// The command goes to the controlling Aea's queue, whose commands are sent on to
				// the control.
				mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdWrapperImage);

			} catch (IOException e) {
				AhaLog.d(e, "Failed connecting sensor connection: %s.", localServerSocketName);
				aea.sendSensorErrorIntent(sensorId);
			}
		}
	}

	/**
	 * このクラスをregisterReceiverを呼びだすときに設定するフィルタを戻り値として戻す．
	 * {@inheritDoc}
	 */
	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.sonyericsson.extras.aef.sensor.REGISTER_LISTENER");

	}
}
