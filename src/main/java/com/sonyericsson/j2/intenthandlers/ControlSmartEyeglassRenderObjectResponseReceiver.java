/*
 * Forwards the result of an object fetch to the controlling Aea. When the result code is 0, it
 * decodes the returned image bytes into a Bitmap. It then queues an ARCommandControlImage carrying
 * the object id, a success flag and that bitmap. Senders that do not hold control are logged and
 * ignored.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;

public class ControlSmartEyeglassRenderObjectResponseReceiver extends AeaIntentReceiverSmartEyeglass{

	private final ControlLevelAeaStack mControlAeaStack;

	public ControlSmartEyeglassRenderObjectResponseReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		// The object id defaults to 0 when the extra is absent.
		int objectId = intent.getIntExtra("ar_object_id", 0);
		// 0は成功、既定値1はエラー
		int result = intent.getIntExtra("ar_result", 1);

		Bitmap imgBmp = null;
		// The flag depends only on the result code. It can be true while the bitmap stays null,
		// when the data extra is missing.
		boolean resultOk = false;
		if( result == 0 ){
			byte[] rowBmp = intent.getByteArrayExtra("data");
			resultOk = true;
			if( rowBmp != null ){
				// BitmapFactory.decodeByteArray returns null for bytes it cannot decode. In that
				// case the command carries resultOk true with a null image.
				imgBmp = BitmapFactory.decodeByteArray( rowBmp, 0, rowBmp.length );
				if( imgBmp != null ){
					Log.d( "LocalRender", "BMP OK !! " +imgBmp.getWidth()+"x"+imgBmp.getHeight());
				}
			}
		}

		AhaLog.d("[LocalRender] ControlSmartEyeglassRenderObjectResponseReceiver onReceive() objectId=" + objectId );

		// Decoding happens before this check, so bytes from a sender without control are still
		// decoded and then dropped.
		if (mControlAeaStack.isControlling(aea)) {

			ARCommandControlImage cmdWrapperImage = new ARCommandControlImage();
			cmdWrapperImage.setLocalRenderObjImage(objectId,resultOk,imgBmp);

			mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdWrapperImage);

		} else {
			AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
		}

	}

	/**
	 * このクラスをregisterReceiverを呼びだすときに設定するフィルタを戻り値として戻す．
	 * {@inheritDoc}
	 */
	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.draratro.smarteyeglass.control.AR_GET_OBJECT_RESPONSE");
	}


}
