/*
 * Shows device information: the firmware version read from the accessory state and the app's own
 * versionName, followed by a one-item action menu. Selecting the item (event 1) sends a
 * FotaFwUpdate(1) command through the renderer. Event 8 returns to the previous scene. Event types
 * 9, 15, 37 and 38 first call startWidgetLevel, and events 4 and 5 are bound to 138 px viewport
 * moves.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.FotaFwUpdate;
import com.sonyericsson.j2.commands.LayoutEventNotify;

/**
 * Shows device information.
 */
public class SettingDevice extends SettingCommonBase implements ISetting {

    public SettingDevice(AccessoryState accessoryState, LayoutFunction layoutFunction,Context context, MisiImageFactory imageFactory) {
        super(accessoryState,layoutFunction,context, imageFactory);

        // This passes state 1 with jog range, distance and start position all 0.
        initialize(1,0,0,0);
    }

    @Override
    public String getLogStr() {
        return "SettingDevice(index:"+Integer.toString(getJogCurrentPos())+")";
    }

    @Override
    public String getSceneLogStr() {
        return "SettingDevice";
    }

    protected void initialize(int state,int jogMinMax,int jogMoveDist,int jogInitPos) {
        setState(state,jogMinMax,jogMoveDist,jogInitPos);

        // Events 4 and 5 shift the viewport by +138 and -138 px, one menu item width, with the
        // value 12.
        addAction(state,4,state, new MoveViewportAction(0,138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
        addAction(state,5,state, new MoveViewportAction(0,-138,0,12,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));
        // These use the literal state 1 rather than the parameter; the two agree because the
        // constructor passes 1.
        addAction(1,1,1, new LayerTransitionAnimationAction(1));
        addAction(1,8,1, new LayerTransitionAnimationAction(1));
    }

    @Override
    public void buildScreen() {
        clearImageObjects();

        // ------------------------
        // Title
        // ------------------------ 
        addImageObject(createTitleImage(getName()));
        // The offsets move the version lines up to y 42 (47 - 5) and y 65 (75 - 10). Java string
        // concatenation turns a null version into the text null.
        addImageObject(createTextImage(mContext.getString(R.string.setting_device_version_hard)+getFirmwareVersion(), 0, -5));
        addImageObject(createText2Image(mContext.getString(R.string.setting_device_version_soft)+getSoftwareVersion(), 0, -10));

        // ------------------------
        // List
        // ------------------------
        addImageObject(createActionMenuFrame());
        // The single entry is jog index 0, and event 1 sends the update command for it.
        String menutext[] = {
                mContext.getString(R.string.setting_menu_device_latest)
        };
        for(int i = 0; i< menutext.length; i++) {
            addImageObject(createActionText(i, menutext[i]));
        }
    }

	/**
	 * Get software version.
	 * @return Version string or null.
	 */
	private String getSoftwareVersion() {
		// The result stays null when the package lookup throws; the exception is printed and not
		// rethrown.
		String versionName = null;
		PackageManager packageManager = mContext.getPackageManager();
		try {
			// The lookup uses this app's own package name, and only versionName is taken from the
			// result.
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Get firmware version.
	 * @return Version string.
	 */	
	private String getFirmwareVersion() {
		// The firmware version is read from the accessory state on each call, so each rebuild
		// shows the current value.
		String versionName = mAccessoryState.getVersion();
		AhaLog.d("### Firmware versionName=%s",versionName);
		return versionName;
	}
	
    @Override
    public String getName() {
        return mContext.getString(R.string.setting_menu_title_device);
    }

    @Override
    public Scene getScene() {
        return this;
    }

    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
        AhaLog.d("SettingDevice::onHostEvent() eventType=%d", cmd.getEventType());
        
        switch(cmd.getEventType()) {
            case 9:
            case 15:
            case 37:
            case 38:
                mLayoutFunction.startWidgetLevel(false, false);
                break;
        }
        // Events the shared handler does not consume fall through here: 1 sends the update command
        // and 8 goes back.
        if(!execCommonOnHostNotify(cmd,true)) {
            switch(cmd.getEventType()) {
            case 1:
                checkSoftwareVersion();
                break;
            case 8:
                mRenderer.backToPreviousScene();
                break;
            }
        }
    }
    
	private void checkSoftwareVersion() {
		mRenderer.sendCommand(new FotaFwUpdate(1));
	}

}
