/*
 * Shows an error message in the voice input layout and lets the user cancel or retry. It reuses
 * the parent's screen and puts the given message in the text box. It plays the error sound when
 * entered forward and maps host events to LayoutFunction calls.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;

import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpCall;
import com.sonyericsson.j2.commands.PlaySoundEffect;

public class VoiceTextInputError extends VoiceTextInput {

	 //this scene informs of an audio input error

	
    public VoiceTextInputError(AccessoryState inAs, LayoutFunction layoutFunction, final MisiImageFactory inIf, final Context inContext, final String inString) {
    	super(inAs, layoutFunction, inIf, inContext);
        // setString places the error message in the text object built here.
        buildScreen();
       	setString(inString);              //set error message
    }
    
    @Override
    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
    	switch(cmd.getEventType()) {
    	// Unlike the input scene, event 8 cancels with code 1 and event 11 triggers a retry.
    	// Events 12 and 36 are not ignored here; they fall through to the common handling.
    	case 8:
    		mLayoutFunction.cancelVoiceTextInput(1);
    		break;
    	case 11:
    		mLayoutFunction.retryVoiceTextInput();
    		break;
        case 30:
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
    			mLayoutFunction.cancelVoiceTextInput(2);
    			mLayoutFunction.faildVoiceTextInputTellUsed();
    		}
    		break;
    	case 336:
    		mLayoutFunction.cancelVoiceTextInput(1);
    		mLayoutFunction.finishVoiceTextInputServiceManager();
    		break;
    	default:
    		execCommonOnHostNotify(cmd, true);
    		break;
    	}
    }
    
    @Override
    public void onSceneChangeFinished(boolean forward) {
    	if (forward) {
    		// Replaces the start sound that the parent plays on forward entry.
    		playSoundEffect(PlaySoundEffect.VOICE_ERROR);
    	}
    }
   
}
