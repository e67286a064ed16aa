/*
 * Shows a static screen with the Bluetooth title, an address subtitle and the accessory's
 * Bluetooth address. The screen is built inside initialize, so its content is ready once the
 * constructor returns. Only event 8 leads anywhere, back to the previous scene, after the common
 * widget handling and the shared host-notify handler have run.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.commands.LayoutEventNotify;

/**
 * Shows the Bluetooth address of the accessory.
 */
public class SettingBluetoothAddress extends SettingCommonBase implements ISetting {

	public SettingBluetoothAddress(AccessoryState accessoryState, LayoutFunction layoutFunction,Context context, MisiImageFactory imageFactory) {
		super(accessoryState,layoutFunction,context,imageFactory);

		// This passes state 1 with no jog range, distance or start offset.
		initialize(1,0,0,0);
	}

	@Override
	public String getLogStr() {
		return "SettingBluetoothAddress(index:"+Integer.toString(getJogCurrentPos())+")";
	}

	@Override
	public String getSceneLogStr() {
		return "SettingBluetoothAddress";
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
		setState(state,jogMinMax,jogMoveDist,jogInitPos);

		// Because buildScreen runs here, the address shown is the one the accessory state holds at
		// construction, unless buildScreen is called again later.
		buildScreen();

		// List of actions
		addAction(state,8,state, new LayerTransitionAnimationAction(1));
	}

	@Override
	public void buildScreen() {
		clearImageObjects();

		addImageObject(createTitleImage(getName()));
		addImageObject(createText2Image(mContext.getString(R.string.setting_subtitle_address), 0, 0));
		// The address is drawn at OBJECT_ID_TEXT3 at (25, 103), one row below the subtitle at y
		// 75.
		addImageObject(createText3Image(mAccessoryState.getBtAddress(), 0, 0));
	}

	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
		switch(cmd.getEventType()) {
			case 9:
			case 15:
			case 37:
			case 38:
				mLayoutFunction.startWidgetLevel(false, false);
				break;
		}
		// Event 8 is handled here only when the shared handler does not consume it.
		if(!execCommonOnHostNotify(cmd,true)) {
			switch(cmd.getEventType()) {
			case 8:
				mRenderer.backToPreviousScene();
				break;
			}
		}
	}

	@Override
	public void applyEvent(LayoutEventNotify ev) {
		super.applyEvent(ev);
	}
}
