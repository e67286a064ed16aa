/*
 * Handles an object-move broadcast by turning its object id and new position into an
 * ARCommandControlImage for the controlling Aea's control image queue. The request is acted on
 * only while the sending Aea holds control. convArPosition builds the position from the coordinate
 * extras, or returns null for a type it does not know. onReceive then queues nothing unless both
 * the position and the object id are valid.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.ARCommandControlImage;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.LocalRenderPosition;

/**
 * <b>com.draratro.smarteyeglass.control.AR_MOVE_OBJECT</b>を受け取ったときのレシーバークラス．<br>
 * ARに登録済みのオブジェクトを移動するためにAeaによってブロードキャストされる．
 *
 * このインテントを受け取ったときコントロールにイメージを送る命令を行う.
 *
 */
public class ControlSmartEyeglassRenderMoveObjectReceiver extends AeaIntentReceiverSmartEyeglass {

	/**
	 * Decides whether a sender may issue commands, and supplies the Aea whose queue receives them.
	 */
	private final ControlLevelAeaStack mControlAeaStack;

	/**
	 * インテントを受け取った時の処理を行うレシーバーを新しく生成する.
	 *
	 * @param aeaProvider
	 *            ハンドリングのために，データの保存元となる<code>AeaProvider</code>
	 * @param controlAeaStack
	 *            コントロールシナリオで有効にできるコントロールの指定．（自分自身を含むコントロールを有効にできる）
	 */
	public ControlSmartEyeglassRenderMoveObjectReceiver(AeaProvider aeaProvider, ControlLevelAeaStack controlAeaStack) {
		super(aeaProvider);
		mControlAeaStack = controlAeaStack;
	}

	/**
	 * AeaIntentReceiverSmartEyeglassクラスを継承したクラスのフック関数．このクラスではsetLocalRenderMovePosを呼び出す．
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(final Aea aea, Intent intent) {
		// 65535は無効なオブジェクトID
		int objectId = intent.getIntExtra("ar_object_id", 65535);
		AhaLog.d("[LocalRender] ControlSmartEyeglassRenderMoveObjectReceiver onReceive() objectId="+objectId+" objectId" + objectId);

		// This check comes before any parsing, so a sender without control only produces a log
		// line.
		if (mControlAeaStack.isControlling(aea)) {

			ARCommandControlImage cmdWrapperImage = new ARCommandControlImage();

			LocalRenderPosition pos = convArPosition(intent);
			// Both conditions must hold. For example, ar_coordinate_type 2 with a valid id gives a
			// null position, so nothing is queued.
			if( pos != null && objectId != 65535 ){
				cmdWrapperImage.setLocalRenderMovePos(objectId, pos);
			mControlAeaStack.getControllingAea().getControlImageQueue().enqueueControlImage(cmdWrapperImage);
			}

		} else {
			AhaLog.d("Ignored intent from %s, not controlling.", aea.getName());
		}

	}

	/**
	 * Coordinate type 0 reads integer x/y with mode 0, and type 1 reads float h/v with mode 1. Any
	 * other value returns null, including the 255 default used when the extra is absent.
	 */
	private LocalRenderPosition convArPosition(Intent intent){
		// CoordinateTypeに応じて値を設定
		LocalRenderPosition ret = null;

		int coordinate = intent.getIntExtra("ar_coordinate_type", 255);
		if (coordinate==0){
			int posX = intent.getIntExtra("ar_pos_x", 0);
			int posY = intent.getIntExtra("ar_pos_y", 0);
			ret = new LocalRenderPosition();
			ret.setPos(posX,posY,0);
		}else if( coordinate == 1 ){
			float posH = intent.getFloatExtra("ar_cylindrical_pos_h", 0);
			float posV = intent.getFloatExtra("ar_cylindrical_pos_v", 0);
			ret = new LocalRenderPosition();
			// The horizontal value goes first, then the vertical one, which is the same argument
			// order the register receiver uses.
			ret.setPos(posH,posV,1);
		}

		return ret;
	}

	/**
	 * このクラスをregisterReceiverを呼びだすときに設定するフィルタを戻り値として戻す．
	 * {@inheritDoc}
	 */
	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("com.draratro.smarteyeglass.control.AR_MOVE_OBJECT");
	}

}
