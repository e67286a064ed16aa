/*
 * Shows a voice text input screen made of a text box, a mic icon and a frame, and starts audio
 * recording as soon as it is built. The constructor stores the context, builds the screen, then
 * starts recording. Later calls to setString and setVoiceInputIndicator swap bitmaps into the text
 * and icon objects, invalidate them and re-render. onHostEvent routes host events by type to the
 * shared LayoutFunction, which cancels, stops or finishes the input. Subclasses reuse this layout
 * but replace the event handling and the scene-change hooks.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiVoiceTextImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpCall;
import com.sonyericsson.j2.commands.PlaySoundEffect;

public class VoiceTextInput extends Scene {

 //this scene contains the voice input icon, and shows text input by user
    
    //start: record audio
    //mic icon enable/disable: setVoiceInputIndicator
    public final int TRANSFER_TO_DEVICE = 0x03;

    /**
     * Text box bounds in screen pixels. setString also passes the width and height to the image
     * factory, so the rendered text fits this box.
     */
    private final int INPUT_TEXT_POS_X = 15;
    private final int INPUT_TEXT_POS_Y = 47;
    private final int INPUT_TEXT_WIDTH = 310;
    private final int INPUT_TEXT_HEIGHT = 79;

    private ImageObject mInputText;
    private ImageObject mMicIcon;

    private Bitmap mMicIconImage;
    private Bitmap mMicIconWithFrame;
    private Bitmap mTextFrameImage;
    private  ImageObject mTextFrame;
    private final Context mContext;

    public VoiceTextInput(final AccessoryState inAs, LayoutFunction layoutFunction,final MisiImageFactory inIf, final Context inContext) {

        super(0, 0, 0, inAs, layoutFunction, inIf,inContext);
        // This must come before buildScreen, which reads mContext to make the icon factory and to
        // decode the frame resource.
        mContext = inContext;
        buildScreen();
        startRecordCommand();  //start audio
    }

    @Override
    public void buildScreen() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes the frame bitmap at its pixel size with no density scaling, so the frame keeps
        // the same size on any device density.
        options.inScaled = false;

        final MisiVoiceTextImageFactory voiceInputImgFactory = new MisiVoiceTextImageFactory(mContext, imageFactory.getTypeFace());
        // Both mic bitmaps come from the same factory call and differ only in the argument: 0x33
        // for the icon placed at build time, 0xFF for the one that setVoiceInputIndicator(true)
        // shows.
        mMicIconImage = voiceInputImgFactory.createVoiceTextIcon(0x33);
        mMicIconWithFrame = voiceInputImgFactory.createVoiceTextIcon(0xFF);

       mTextFrameImage =  BitmapFactory.decodeResource(mContext.getResources(), R.drawable.voice_text_frame, options);

        
        setState(1, 0, 0, 0);
      //put input text
        mInputText = new ImageObject(20,
        		INPUT_TEXT_POS_X, INPUT_TEXT_POS_Y, 
        		INPUT_TEXT_WIDTH, INPUT_TEXT_HEIGHT);
        addImageObject(mInputText);

        //put mic icon
        mMicIcon = new ImageObject(21,
                352, 78, mMicIconImage);
        addImageObject(mMicIcon);
        
        //put text frame
        mTextFrame =new ImageObject(22, 8, 38, mTextFrameImage);
        addImageObject(mTextFrame);

    }

	@Override
	public String getLogStr() {
		return "VoiceTextInput"; 
	}

    @Override
	public String getSceneLogStr() {
		return "VoiceTextInput"; 
	}

	@Override
	public void onSceneChangeFinished(boolean forward) {
	
		if (forward) {
			playSoundEffect(PlaySoundEffect.VOICE_START);
		}
		

	}

	   @Override
	    public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
	    	switch(cmd.getEventType()) {
	    	case 8:
	    		mLayoutFunction.cancelVoiceTextInput(2);
	    		break;
	        case 11:
	        case 30:
	        case 36:
	            break;
	        case 12:
	        	mLayoutFunction.stopVoiceTextInput();
	            break;
	    	// The outcome depends on two checks. With telephony enabled and call state 0, nothing
	    	// happens. With telephony enabled and a nonzero call state, it cancels with code 2,
	    	// sends an HFP call command with 3 and passes the event to the common handling. With
	    	// telephony disabled and a nonzero state, it cancels and reports the failure. With
	    	// telephony disabled and state 0, nothing happens.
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
	    	// Any event type not listed above goes to the shared Scene handling.
	    	default:
	    		execCommonOnHostNotify(cmd, true);
	    		break;
	    	}
	    }

	protected void setString(String inString) {
		
	   	// Renders the whole string as one bitmap sized to the text box, then invalidates the
	   	// object by its id and redraws so the new text appears.
	   	mInputText.setImg(imageFactory.createVoiceInputText(inString, INPUT_TEXT_WIDTH, INPUT_TEXT_HEIGHT));
        invalidateImageObject(mInputText.getObjId());
        renderScreen(false);	
    	
    }

    protected void setVoiceInputIndicator(boolean inState) { 

   		// true shows the 0xFF icon; false goes back to the 0x33 icon that buildScreen set.
   		if( inState ) {
   				mMicIcon.setImg(mMicIconWithFrame);
   		} else {
   				mMicIcon.setImg(mMicIconImage);
   		}
   		invalidateImageObject(mMicIcon.getObjId());
   		renderScreen(false);
   	}
	
}
