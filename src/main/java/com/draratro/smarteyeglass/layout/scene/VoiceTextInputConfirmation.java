/*
 * Shows the text recognized from voice input and waits for an OK, finishing the input by itself
 * after three seconds. A timer starts when a forward scene change finishes. It stops when a
 * backward change starts, or when event type 1 or 336 ends the scene early. The timer callback
 * posts through a Handler, so finishVoiceTextInput runs on the Handler's thread rather than on the
 * timer thread.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.os.Handler;

import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpCall;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceTextInputConfirmation extends VoiceTextInput {


 //this scene shows text by user audio input, and waits for OK judgment
 //finishes the input automatically after SCENE_TIME_OUT
    private Timer mTimer = null;
    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that builds
     * this scene.
     */
    private Handler mHandler = new Handler();
    private static final int SCENE_TIME_OUT= 3000;
    
    public VoiceTextInputConfirmation(AccessoryState inAs, LayoutFunction layoutFunction, final MisiImageFactory inIf, final Context inContext, final String inString) {
    	// The super constructor has already built the screen and started recording. setString then
    	// fills the text object made by the latest buildScreen with inString.
    	super(inAs, layoutFunction, inIf, inContext);
        buildScreen();
       	setString(inString);
    }
    
    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
    	switch(cmd.getEventType()) {
        case 1:
        	// Stops the timer first so the pending timeout cannot call finishVoiceTextInput a
        	// second time.
        	stopTimer();
    		mLayoutFunction.finishVoiceTextInput();
            break;
    	case 11:
    	case 12:
    	case 36:
    		break;
    	case 31:
    	case 32:
    		if (mLayoutFunction.getTelephonyEnable()) {
    			if (mLayoutFunction.getTelephoneCallState() != 0) {
    				mLayoutFunction.cancelVoiceTextInput(2);
	    			mRenderer.sendCommand(new LayoutHfpCall(3));
    				execCommonOnHostNotify(cmd, true);
    			}
    			break;
    		}
    		if (mLayoutFunction.getTelephoneCallState() != 0) {
    			enableVoiceInputIcon(false);
    			mLayoutFunction.cancelVoiceTextInput(2);
    			mLayoutFunction.faildVoiceTextInputTellUsed();
    		}
    		break;
    	case 336:
    		stopTimer();
        	mLayoutFunction.cancelVoiceTextInput(1);
    		mLayoutFunction.finishVoiceTextInputServiceManager();
    		break;
    	default:
    		execCommonOnHostNotify(cmd, true);
    		break;
    	}
    }
    
    @Override
    public void onSceneChangeStart(boolean forward) {
    	if (!forward) {
    		stopTimer();
    	}
    }
    
    @Override
    public void onSceneChangeFinished(boolean forward) {
    	if (forward) {
    		// Starts the 3000 ms timeout. This override replaces the parent's start sound on
    		// forward entry.
    		startTimeOutTimer(SCENE_TIME_OUT);
    	}
    }
    
    private void startTimeOutTimer(int time) {
        mTimer = new Timer();
        // The TimerTask runs on the Timer's own thread; posting through mHandler moves the finish
        // call onto the Handler's thread.
        mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
				        mLayoutFunction.finishVoiceTextInput();
					}
				});
			}
        }, time);
    }
    
    private void stopTimer() {
        // The null check makes repeated calls harmless. Nulling the field matters because a
        // cancelled Timer cannot schedule again, so a later start must create a fresh one.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    } 
}
