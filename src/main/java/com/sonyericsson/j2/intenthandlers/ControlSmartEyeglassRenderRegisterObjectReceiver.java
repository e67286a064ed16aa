/*
 * Registers a render object for the controlling Aea. It reads the id, coordinate type, object
 * type, drawing order and image size from the intent, then builds a LocalRenderPosition and a
 * LocalRenderObject from them. If the sender holds control, it queues an ARCommandControlImage
 * that registers the object under its id. Unlike the move receiver, an unknown coordinate type is
 * only logged. The object is still built with a default-constructed position and still queued.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.LocalRenderObject;
import com.sonyericsson.j2.content.LocalRenderPosition;

public class ControlSmartEyeglassRenderRegisterObjectReceiver extends AeaIntentReceiverSmartEyeglass {

	private final ControlLevelAeaStack mControlAeaStack;

	public ControlSmartEyeglassRenderRegisterObjectReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {

		LocalRenderPosition renderPos = new LocalRenderPosition();
		int objectId;
		int coordinateType;
		int objectType;
		int order;
		int width;
		int height;

		// A missing id becomes -1 and a missing coordinate type becomes 255, which falls to the
		// default branch. The type, order, width and height default to 0.
		objectId = intent.getIntExtra( "ar_object_id", -1);
		coordinateType = intent.getIntExtra( "ar_coordinate_type", 255 );
		objectType = intent.getIntExtra( "ar_object_type", 0 );
		order = intent.getIntExtra( "ar_order", 0 );
		width = intent.getIntExtra( "image_width", 0 );
		height = intent.getIntExtra( "image_height", 0 );

		// CoordinateTypeに応じて値を設定
		switch( coordinateType ){
			// Type 0 stores integer coordinates with mode 0.
			case 0:
				// Absolute座標
				int XPos = intent.getIntExtra( "ar_pos_x", 0);
				int YPos = intent.getIntExtra( "ar_pos_y", 0);
				renderPos.setPos(XPos, YPos, 0);
				break;

			case 1:
				// Cylindrical座標
				float VPos = intent.getFloatExtra( "ar_cylindrical_pos_v", 0);
				float HPos = intent.getFloatExtra( "ar_cylindrical_pos_h", 0);
				renderPos.setPos(HPos, VPos, 1);
				break;

			default:
				Log.e( "LocalRender", "invalid CoordinateType=" + coordinateType);
				break;
		}

		// The second constructor argument is fixed at 0. The position is passed as built, so it is
		// left unset when the coordinate type was invalid.
		LocalRenderObject renderObj = new LocalRenderObject( order, 0, objectType, width, height, renderPos );

		// The id is set after construction because the constructor takes no id.
		renderObj.setObjectId( objectId );
		AhaLog.d("[LocalRender] ControlSmartEyeglassRenderRegisterObjectReceiver onReceive()" + renderObj.toString() );

		// The object is built and logged before this check, so a request from a sender without
		// control still shows up in the log.
		if (mControlAeaStack.isControlling(aea)) {

			ARCommandControlImage cmdWrapperImage = new ARCommandControlImage();

			cmdWrapperImage.registerLocalRenderObj( objectId, renderObj );

			AhaLog.d("[LocalRender] registerControlImage " + renderObj.toString() );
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
		return new IntentFilter("com.draratro.smarteyeglass.control.AR_REGISTER_OBJECT_REQUEST");
	}

}
