/*
 * Shows a call notification scene for an incoming, outgoing or ongoing call. Construction adds a
 * hidden call icon as object 11 and, in mask mode, a right-aligned name line as object 12.
 * startAction blinks the icon through a BlinkAnimationAction. When that animation times out,
 * notifyTimeout either ends the scene or restarts the blink, depending on mEventType. onHostEvent
 * keeps mEventType and the transfer choice up to date, and turns key presses into call commands or
 * moves to call scenes. The cases that touch the action field require startAction to have run
 * first.
 */
package com.draratro.smarteyeglass.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.telephony.TelephonyManager;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.action.BlinkAnimationAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.DisplayTurnOnOff;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpNotify;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.ImageScaler;

/**
 * 着信/発信状態を表示しているシーン。通知された相手の名前で表示を更新する。
 */
public class TelephonyNotificationLevel extends NotificationLevel {
	@Override
	public boolean isEventNotifiedScene() {
		return false;
	}

	/**
	 * 呼び出し先の電話番号
	 */
    protected String mPhoneNumber = "";
    
    /**
     * 呼び出し先の名前
     */
    protected String mDisplayName = "";
    
    /**
     * Built in the constructor before initialize(null), which may already render the name line
     * with it.
     */
    private MisiTextLineImageFactory mTif = null;
	
    /**
     * Set first from the constructor argument, then replaced by host events 30 to 33. Both key
     * handling and notifyTimeout branch on it.
     */
    private int mEventType;
    
    /**
     * Telephony通信系処理を集めた IF
     */
    protected ITelephonyControl mTelephonyControl = null;

    /**
     * ユーザが Phone に転送を選択すると PHONE となる
     */
    protected enum Transfer {
    	PHONE, DEVICE
	}
    
    /**
     * 転送に関する選択状態
     */
    protected Transfer mTransfer = Transfer.DEVICE;

    public TelephonyNotificationLevel(AccessoryState accessoryState,
                                      LayoutFunction layoutFunction,
                                      MisiImageFactory imageFactory, int trigger,
                                      Context context,
                                      int eventType,
                                      ITelephonyControl iTelephonyControl) {
        super(accessoryState, layoutFunction, imageFactory, trigger, context);
        mEventType = eventType;
        mTif = new MisiTextLineImageFactory(mContext);
        // IncomingCall と OutgoingCall 共通の IF を渡す
        mTelephonyControl = iTelephonyControl;

        initialize(null);
    }

    protected void initialize(Event event) {
    	AhaLog.d("NotificationLevel: maskmode(%d)", maskMode);
    	setState(1, 0, 0, 0);

        // アイコンの設定をする
        final Resources res = mContext.getResources();

        // 52 x 52 px に縮小する
        Bitmap imageDefaultIncomingCall = BitmapFactory.decodeResource(res, R.drawable.widget_icon_calls);
        // The icon is scaled to fit 52 by 52 pixels.
        imageDefaultIncomingCall = ImageScaler.scaleIfNecessary(imageDefaultIncomingCall, 52, 52);
        // Object 11 is the one that startAction blinks and that onSceneChangeStart removes.
        ImageObject contactImage = new ImageObject(11, 365, 2,
                new MisiImage(imageDefaultIncomingCall));
        // The icon stays invisible until the blink action assigns an alpha value.
        contactImage.setAlpha(0); // 最初は非表示にする
        addImageObject(contactImage);

        // 名前を表示する
        if (isMaskMode && (mDisplayName != null)) {
            addImageObject(createTextImageObject(mDisplayName));
        }
    }

    /**
     * Object 12 is a single text line, right-aligned, drawn at layer 18.
     */
    private ImageObject createTextImageObject(String displayName) {
        AhaImage image = mTif.createTextLineImage(displayName, 230, 20, 20, 230,
                18, Paint.Align.RIGHT);
        return new ImageObject(12, 131, 18, image);
    }
	
    @Override
    public String getLogStr() {
        return "";
    }

    @Override
    public String getSceneLogStr() {
        return "TelephonyNotification";
    }
    
	@Override
	public void onSceneChangeStart(boolean isStart) {
		// On leaving the scene, both objects are removed inside one recorded batch, which is sent
		// when finishRecordCommand(true) runs.
		if (!isStart) {
			startRecordCommand();
		    removeImgObject(11);
		    removeImgObject(12);
	        finishRecordCommand(true);
		}
	}

    /**
     * 電話番号や名前が通知された際に呼ばれる
     */
	@Override
	public void onHfpNotify(LayoutHfpNotify hfpnotifyAndroidEvent) {
        mPhoneNumber = hfpnotifyAndroidEvent.getNumber();
        mDisplayName = hfpnotifyAndroidEvent.getName();
        AhaLog.d("##### TelephonyNotificationLevel onHfpNotify() " + mPhoneNumber + " : " + mDisplayName);
        refreshScreenImage(mDisplayName, mPhoneNumber);
	}
    
    /**
     * 電話番号などが変更された際に通知されたイメージを refresh する
     */
    private void refreshScreenImage(String name, String number) {
        // Outside mask mode the new name and number are stored, but nothing is redrawn.
        if (isMaskMode) {
            startRecordCommand();
            // The old line is removed before the new one is added, so only one object 12 exists at
            // a time.
            removeImgObject(12);
            addImageObject(createTextImageObject(name));
            finishRecordCommand(true);
        }
    }
    
    /**
     * 転送先の選択に応じて通話中シーンに遷移する
     */
    private void startTelephoneCall() {
    	AhaLog.d("[TelephonyNotificationLevel] startTelephoneCall() mTransfer is %s", mTransfer.toString());
        // DEVICE is the default. Events 34 and 35 switch the choice before the call starts.
        boolean isDeviceSound = (mTransfer == Transfer.DEVICE);
        mLayoutFunction.startTelephoneCallOngoing(true, isDeviceSound, true);
    }

    /**
     * Handles key and call state events while the notification is shown.
     */
	@Override
	public void onHostEvent(Scene prevScene, LayoutEventNotify notifyEvent) {
		// The same field carries both key codes and call-state codes, so one switch handles both
		// kinds.
		int keyCode = notifyEvent.getEventType();
		switch (keyCode) {
		// Stops the blink, turns the display on, opens the scene that matches mEventType, and then
		// finishes the interrupt scene. Example: if mEventType is 32, the outgoing call level
		// starts. If it is 30, only the interrupt scene is finished.
		case 1:
		case 2:
		case 9:
		case 10:
		case 14:
		case 37:
		case 38:
			action.stop();
			getRenderer().sendCommand(new DisplayTurnOnOff(true));
			switch (mEventType) {
			case 31: // 着信
				mLayoutFunction.startIncomingCallLevel(true, true);
				break;

			case 32: // 発信
				mLayoutFunction.startOutgoingCallLevel(true, true);
				break;

			case 33: // 通話中
				startTelephoneCall();
				break;

			default:
				break;
			}
			mRenderer.finishInterruptScene();
			break;
		// Rejects the call when it is incoming (31) and aborts it when it is outgoing (32). For
		// any other event type it does nothing.
		case 8:
			if(mEventType == 31) {
            	mTelephonyControl.rejectRingingCall();
			} else if(mEventType == 32) {
				mTelephonyControl.abortOutgoingCall();
			}
			break ;
		// The interrupt scene is finished before answering. Call audio follows the transfer
		// choice held in mTransfer.
		case 11:
			mRenderer.finishInterruptScene();
			mTelephonyControl.answerRingingCall();
			startTelephoneCall();
			break;
		// Moves the blink start time into the past, so the next animation step times out and calls
		// notifyTimeout, which then takes its case-30 branch.
		case 30:
			mEventType = keyCode;
			action.timeOut();
			break;
		// Records the type only. The blink already running keeps going, and on timeout
		// notifyTimeout restarts it for 31 or 32.
		case 31:
			mEventType = keyCode;
			break;
		case 32:
			mEventType = keyCode;
			break;
		case 33:
			mEventType = keyCode;
            AhaLog.d("[TelephonyNotificationLevel] HfpCallOnGoing");
            // The ongoing-call scene opens only while the phone reports off-hook. In any other
            // state the type is recorded and nothing else happens.
            if (mLayoutFunction.getTelephoneCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                getRenderer().sendCommand(new DisplayTurnOnOff(true));
                mRenderer.finishInterruptScene();
                startTelephoneCall();
            }
			break;
		case 34:
			mTransfer = Transfer.PHONE;
			break;
		case 35:
			mTransfer = Transfer.DEVICE;
			break;
		default:
			break;
		}

	}

	/**
	 * Assigned by startAction. onHostEvent calls stop() or timeOut() on it.
	 */
	protected BlinkAnimationAction action;
	
	@Override
	public void startAction() {
		// Redraws the name line each time the blink is started.
		if (isMaskMode) {
			invalidateImageObject(12);
		}
		
		// A fresh action is made on every start, including each restart from notifyTimeout. With a
		// null event its source id reads as 0.
		action = new BlinkAnimationAction(11, this, null);
		
		mRenderer.runHostAppAction(action);
	}

	@Override
	public void notifyTimeout() {
		AhaLog.d("[TelephonyNotificationLevel] notifyTimeout() mEventType is %d", mEventType);
		// Example: after event 31 the blink restarts on every timeout until a key event ends the
		// scene. After event 30 the display turns off and the paused state resumes.
		switch (mEventType) {
		case 30:
			getRenderer().sendCommand(new DisplayTurnOnOff(false));
			mRenderer.finishInterruptScene();
            mLayoutFunction.resumePausedAea();
			break;
		case 31:
		case 32:
			// 繰り返しアニメーションするために、再度、アニメーションを開始する
			startAction();
			break;
		default:
			break;
		}
	}

}
