/*
 * Shows a Bluetooth settings menu with two horizontally laid-out items, address and pairing,
 * inside a menu frame. Scroll events shift the viewport by 138 px, which is the item spacing.
 * After each event, applyEvent sets the viewport x to the jog position times 138. Selecting item 0
 * opens SettingBluetoothAddress, and selecting item 1 sends a pairing request command without
 * changing scene. Event 8 returns to the previous scene.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.SettingsPairingRequest;

/**
 * Handles Bluetooth operations.
 */
public class SettingBluetooth extends SettingCommonBase implements ISetting {

	public SettingBluetooth(AccessoryState accessoryState, LayoutFunction layoutFunction,Context context, MisiImageFactory imageFactory) {
		super(accessoryState,layoutFunction,context, imageFactory);
		// This passes state 1 with jog range 0, move distance 1 and start position 0.
		initialize(1,0,1,0);
	}

	@Override
	public String getLogStr() {
		return "SettingBluetooth(index:"+Integer.toString(getJogCurrentPos())+")";
	}

	@Override
	public String getSceneLogStr() {
		return "SettingBluetooth";
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.setting_menu_title_bluetooth);
	}

	@Override
	public Scene getScene() {
		return this;
	}

	protected void initialize(int state,int jogMinMax,int jogMoveDist,int jogInitPos) {
		// Events 4 and 22 move the viewport +138 and events 5 and 23 move it -138, with the value
		// 12, matching the 138 px item spacing used by createActionText.
		setState(state,jogMinMax,jogMoveDist,jogInitPos);

		// List of actions
		addAction(state,4,state, new MoveViewportAction(0,138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
		addAction(state,5,state, new MoveViewportAction(0,-138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
		addAction(state,22,state, new MoveViewportAction(0,138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
		addAction(state,23,state, new MoveViewportAction(0,-138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
        // Event 1 plays transition 0 except at jog position 1, where selection sends the pairing
        // request instead of opening a scene.
        addAction(state,1,state, new LayerTransitionAnimationAction(0).addDisabledJogPositions(1));
		addAction(state,8,state, new LayerTransitionAnimationAction(1));
	}

	@Override
	public void buildScreen() {
        buildScreenMenu();
	}

    private void buildScreenMenu() {
        clearImageObjects();

        // ------------------------
        // Title
        // ------------------------
        addImageObject(createTitleImage(getName()));

        // ------------------------
        // List
        // ------------------------
        addImageObject(createActionMenuFrame());
        // The array order defines the jog index used in onHostEvent: 0 is the address item and 1
        // is pairing.
        String menutext[] = {
        		mContext.getString(R.string.setting_menu_bluetooth_address),
        		mContext.getString(R.string.setting_menu_bluetooth_pairing)
        };
        for(int i=0; i<menutext.length; i++) {
            // Item i is placed at x 144 + i × 138, so item 1 sits one scroll step to the right of
            // item 0.
            addImageObject(createActionText(i, menutext[i]));
        }
    }


	@Override
	public void onHostEvent(Scene scene,LayoutEventNotify cmd) {
		AhaLog.d("SettingBluetooth::onHostEvent() eventType=%d", cmd.getEventType());

		switch(cmd.getEventType()) {
			case 9:
			case 15:
			case 37:
			case 38:
				mLayoutFunction.startWidgetLevel(false, false);
				break;
		}

		if(!execCommonOnHostNotify(cmd,true)) {
			switch(cmd.getEventType()) {
			case 1:
				// The jog position read from the passed scene decides the action; any position
				// other than 0 or 1 does nothing.
				switch(scene.getJogCurrentPos()) {
                case 0:
                    // The new scene gets this scene's accessory state, layout function, context
                    // and image factory.
                    mRenderer.setScene(new SettingBluetoothAddress(mAccessoryState,mLayoutFunction,mContext,imageFactory), true, false);
                    break;
                case 1:
                    requestBluetoothPairing();
                    break;
                default:
				    break;
				}
				break;
			case 8:
				mRenderer.backToPreviousScene();
				break;
			}
		}
	}

	@Override
	public void applyEvent(LayoutEventNotify ev) {
		int scrollWidth = 138;
		// The state is looked up before super.applyEvent and its jog position is read afterwards.
		// Position 1 gives viewport x 138. A null state leaves the viewport unchanged.
		State s = getState(getCurrentStateNum());
		super.applyEvent(ev);
		if(s!=null) {
			int viewportDist = s.getJogPosition() * scrollWidth;
			setViewPosX(viewportDist);
		}
	}

	/**
	 * Performs pairing request. Sends command to the accessory.  
	 */
	private void requestBluetoothPairing() {
		// The request goes out through the renderer; this scene stays displayed.
		mRenderer.sendCommand(new SettingsPairingRequest());
	}
	
}
