/*
 * Shows the result of voice text input on the eyeglass display and lets the user scroll it and
 * append one punctuation mark. Recognized text arrives through setString, which draws it as one
 * tall block image, rebuilds the vertical scroll state and actions from its height, and lays out
 * three reusable strip objects that show the blocks after the first. Host events in onHostEvent
 * confirm, cancel or retry input, switch between the punctuation-dial state and the vertical
 * scroll state, and enter or leave an edit mode in which the five glyphs appear in a sticky frame.
 * Drawing changes are wrapped in startRecordCommand/finishRecordCommand pairs, and renderScreen
 * syncs the dial frame to postmark_pos while editing.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.image.MisiVoiceTextImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.State;
import com.draratro.smarteyeglass.layout.action.MoveViewportAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;
import com.sonyericsson.j2.commands.LayoutHfpCall;
import com.sonyericsson.j2.commands.PlaySoundEffect;
import com.sonyericsson.j2.content.AhaImage;

public class VoiceTextInputResult extends Scene {

	private ImageObject mInputText;

	/**
	 * Glyphs offered on the dial; glyph i is drawn at x = i * 74 on layer 1, so jog position i
	 * selects POSTMARK[i].
	 */
	protected final char[] POSTMARK = {'?', '.', '!', '_', ' ' };
	/**
	 * Index of the dialled glyph, or 255 when nothing has been dialled since the last exit from
	 * edit mode; exitEditMode appends a glyph only when it is not 255.
	 */
	protected int postmark_pos = 255;

	private final int RESULT_HEADER_ID 		    = 20;
	private final int MESSAGE_FRAME_ID          = 21;
	private final int MESSAGE_TEXT_ID  		    = 22;
	private static final int SCROLL_BAR_ID      = 12;
	/**
	 * Three strips reused as a ring: strip i first shows block i + 1 at y = blockHeight * (i + 1),
	 * and fillNextMessageBlock later reassigns them as the window moves.
	 */
	private final int[] TEXT_PARTS_IDS = {13,14,15};

	private final int POSTMARK_INDICATOR_ID		= 50;
	private final int POSTMARK_FRAME_ID			= 30;
	private final int POSTMARK_IMAGES_ID		= 40;

	private final int POSTMART_LAYER_NUMBER     = 1;
	private final int MESSAGE_LAYER_NUMBER      = 2;

	private final int POST_MARK_SCROLL_STATE    = 1;
	private final int VERTICAL_SCROLL_STATE     = 2;

	private final int ACTION_BAR_WIDTH		= 74;
	private final int ACTION_BAR_HEIGHT		= 35;
	private final int POSTMARK_TEXT_POS_X	= 330;
	private final int POSTMARK_TEXT_POS_Y	= 64-3;
	private final int INPUT_TEXT_POS_X	    = 15;
	private final int INPUT_TEXT_POS_Y		= 25;
	private final int INPUT_TEXT_WIDTH	    = 320-10;
	private final int INPUT_TEXT_HEIGHT	    = 79;

	private final int SCROLL_HEIGHT		= 28;

	private boolean mEditMode = false;

	private final OpenAppLevel mOpenAppLevel;
	private ImageObject[] mPostmarkImages;

	/**
	 * Track of the scroll indicator, 2 px wide and 84 px tall.
	 */
	private static final Rect VERTTICAL_STATUS_BAR_RECT = new Rect(6, 17, 8, 101);
	private ImageObject verticalStatusBarObj;

	private final int FRAMES_FAST               = 8;
	private final int FRAMES_NORMAL             = 24;

	/**
	 * Window bookkeeping for the strips: block height in pixels, the strip index at the centre of
	 * the window (-1 turns refilling off), and the real image height divided by the block height.
	 */
	private int windowBlockHeight = 0;
	private int windowCenterIndex = 0;
	private int windowMaxIndex = 0;

	public final int TRANSFER_TO_DEVICE 	= 3;

	private final Context mContext;
	private final MisiVoiceTextImageFactory imageFactry;

	public VoiceTextInputResult(
			AccessoryState mAs,
			LayoutFunction lobj,
			MisiImageFactory imageFactory,
			Context context, OpenAppLevel oal) {

		super(0,0,0, mAs, lobj, imageFactory, context);
		mOpenAppLevel = oal;
		mContext = context;

		imageFactry = new MisiVoiceTextImageFactory(mContext,imageFactory.getTypeFace());

		MisiTextLineImageFactory tif = new MisiTextLineImageFactory(mContext);

		// Glyph images are built once here; edit mode only adds them to or removes them from the
		// scene.
		mPostmarkImages = new ImageObject[POSTMARK.length];
		int i;
		for(i = 0; i < POSTMARK.length; i++){
			mPostmarkImages[i] =
					new ImageObject(
							i + POSTMARK_IMAGES_ID,
							0,0,
							tif.createTextImage(String.format("%c", POSTMARK[i]), ACTION_BAR_WIDTH, 25, 20))
			.setLayer(POSTMART_LAYER_NUMBER);
			mPostmarkImages[i].setX( i * ACTION_BAR_WIDTH );
		}

		verticalStatusBarObj = new ImageObject(SCROLL_BAR_ID,VERTTICAL_STATUS_BAR_RECT).setSticky(true);

		// The dial state spans jog positions 0 to 4, one per glyph, and its frame shows layer 1.
		setState(POST_MARK_SCROLL_STATE,0,POSTMARK.length-1,0,POSTMART_LAYER_NUMBER);
		// The frame sits 5 px below the indicator so its 25 px height is centred in the 35 px
		// background: 61 + 5 = 66, 66 + 25 = 91, leaving 5 px to 96.
		addImageObject(
				new ImageObject(POSTMARK_FRAME_ID, POSTMARK_TEXT_POS_X, POSTMARK_TEXT_POS_Y+5, ACTION_BAR_WIDTH, 25)
		.setFrameLayerId(POSTMART_LAYER_NUMBER,0,0).setSticky(true));

		// Events 4 and 5 slide the dial viewport one glyph width each way; applyEvent then snaps
		// the view to jog * 74.
		addAction(POST_MARK_SCROLL_STATE,4,POST_MARK_SCROLL_STATE,
				new MoveViewportAction(POSTMARK_FRAME_ID,ACTION_BAR_WIDTH,0,FRAMES_FAST,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));

		addAction(POST_MARK_SCROLL_STATE,5,POST_MARK_SCROLL_STATE,
				new MoveViewportAction(POSTMARK_FRAME_ID,-ACTION_BAR_WIDTH,0,FRAMES_FAST,MoveViewportAction.PROFILE_SLOW,MoveViewportAction.REPEAT_NORMAL));

		buildScreen();
	}


	@Override
	public void buildScreen() {

		// The header image depends on mEditMode, false here; enterEditMode and exitEditMode redraw
		// it when the mode changes.
		addImageObject(
				new ImageObject(RESULT_HEADER_ID, 15, 110,
						imageFactory.createVoiceResultHeader(!mEditMode)).setSticky(true));

		// The frame is a window onto layer 2, where the text object and the strips live; the
		// vertical scroll actions move this window 28 px per step.
		addImageObject(
				new ImageObject(MESSAGE_FRAME_ID, INPUT_TEXT_POS_X, INPUT_TEXT_POS_Y,
						INPUT_TEXT_WIDTH, INPUT_TEXT_HEIGHT)
		.setSticky(true).setFrameLayerId(MESSAGE_LAYER_NUMBER,0,0));

		mInputText = new ImageObject(MESSAGE_TEXT_ID, 0, 0, INPUT_TEXT_WIDTH,INPUT_TEXT_HEIGHT)
		.setLayer(MESSAGE_LAYER_NUMBER);

		addImageObject(mInputText);
	}

	@Override
	public void onSceneChangeStart(boolean nextScene){
	}

	@Override
	public void onSceneChangeFinished(boolean nextScene){
		if(nextScene){
			playSoundEffect(PlaySoundEffect.VOICE_RETURN);
		}
	}

	@Override
	public String getLogStr() {
		return "VoiceTextInputResult";
	}

	@Override
	public String getSceneLogStr() {
		return "VoiceTextInputResult";
	}

	@Override
	public void applyEvent(LayoutEventNotify ev)
	{
		super.applyEvent(ev);
		State s = getState(getCurrentStateNum());

		// Keeps the dial view aligned with the jog position after the base class has handled the
		// event; 74 equals ACTION_BAR_WIDTH.
		if(s.getState() == POST_MARK_SCROLL_STATE){
			setViewPosX(s.getJogPosition() * 74);
		}
	}

	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd) {

		// After this switch, any event whose result state is the vertical scroll state also moves
		// the jog position, so events 25 to 28 reach execCommonOnHostNotify first and then the
		// scroll code.
		switch(cmd.getEventType()){
		// Event 1 either commits the dialled glyph and leaves edit mode, or confirms the whole
		// input when not editing.
		case 1:
			if(mEditMode == true){
				exitEditMode();
			}else{
				// 転送する!!
				mLayoutFunction.confirmVoiceTextInput();
			}
			break;
		case 2:
			enterVerticalScrollMode();
			break;
		case 3:
			leaveVerticalScrollMode();
			break;
		// Events 4 and 5 build the edit screen on first use and then record the current jog
		// position as the dialled glyph; the direction flag is not read.
		case 4:
			enterEditMode();
			dialPostMark(true);
			break;
		case 5:
			enterEditMode();
			dialPostMark(false);
			break;
		case 8:
			mLayoutFunction.cancelVoiceTextInput(2);
			break;
		// A call notification cancels input only when the call state is non-zero; with telephony
		// enabled the hands-free call command is sent and the event goes on to the common handler,
		// otherwise the failure is reported.
		case 31:
		case 32:
			if(mLayoutFunction.getTelephonyEnable() == true){
				if(mLayoutFunction.getTelephoneCallState() != 0){
					mLayoutFunction.cancelVoiceTextInput(2);
					mRenderer.sendCommand(new LayoutHfpCall(3));
					execCommonOnHostNotify(cmd, true);
				}
			}else{
				if(mLayoutFunction.getTelephoneCallState() != 0){
					mLayoutFunction.cancelVoiceTextInput(2);
					mLayoutFunction.faildVoiceTextInputTellUsed();
				}
			}
			break;
		case 336:
			mLayoutFunction.cancelVoiceTextInput(1);
			mLayoutFunction.finishVoiceTextInputServiceManager();
			break;
		// Event 14 jumps to the maximum jog position, which fillNextMessageBlock maps to offset 0
		// (the top), and lays the strips out again without rendering.
		case 14:
			State s = getState(VERTICAL_SCROLL_STATE);
			s.setJogPosition( s.getJogMaxPos() );
			updateVerticalStatusBarImage(false);
			resetVerticalScrollObjectPosition();
			break;
		// Event 30 is dropped here and not passed to the common handler.
		case 30:
			break;
		case 11:
			retryTextInput();
			break;
		default:
			execCommonOnHostNotify(cmd,true);
			break;
		}

		// scroll
		if(cmd.getResultStateId() == VERTICAL_SCROLL_STATE){
			State s = getState(VERTICAL_SCROLL_STATE);
			AhaLog.d("verticalScrollState jogPos = " + s.getJogPosition());
			switch(cmd.getEventType()){
			// Lowering the jog value raises the offset (max - position) * 28 and so scrolls down;
			// events 27 and 28 do the opposite.
			case 25:
			case 26:
				s.decrementJogPos();
				updateVerticalStatusBarImage(true);
				fillNextMessageBlock(true);
				break;
			case 27:
			case 28:
				s.incrementJogPos();
				updateVerticalStatusBarImage(true);
				fillNextMessageBlock(false);
				break;
			}

		}
	}

	public void setString(String str)
	{
		AhaLog.d("update image! str = " + str);
		updateMessage(str);
	}

	/**
	 * Retrying happens only outside edit mode.
	 */
	private void retryTextInput(){
		// 入力を解除して、もう一回
		if(mEditMode == false)
		{
			// 再度音声入力をする
			mLayoutFunction.retryVoiceTextInput();
		}
	}

	/**
	 * Only the first call after leaving edit mode builds the dial screen; later dial events go
	 * straight to dialPostMark.
	 */
	private void enterEditMode(){
		if(mEditMode == false)
		{
			mEditMode = true;
			mOpenAppLevel.setIsAddInputString(false);

			// 画面構成＆アクション構成スタート
			startRecordCommand();

			// the select postmark screen
			// fill postmarks objects in the field
			addImageObject(new ImageObject(
					POSTMARK_INDICATOR_ID, POSTMARK_TEXT_POS_X, POSTMARK_TEXT_POS_Y,
					imageFactory.createActionSelectBackground(ACTION_BAR_WIDTH,ACTION_BAR_HEIGHT))
			.setSticky(true));

			addPostMarkObjects();

			ImageObject imageObj = getImageObject(RESULT_HEADER_ID);
			imageObj.setImg(imageFactory.createVoiceResultHeader(!mEditMode));
			invalidateImageObject(RESULT_HEADER_ID);

			finishRecordCommand(true);
		}
	}

	private void exitEditMode(){
		// Removes the indicator and all five glyph objects, appends the glyph at the current jog
		// position if one was dialled, and resets the marker to 255.
		mEditMode = false;
		startRecordCommand();
		removeImgObject(POSTMARK_INDICATOR_ID);

		int i;
		for (i = 0; i < POSTMARK.length; i++) {
			removeImgObject(i + POSTMARK_IMAGES_ID);
		}

		if(postmark_pos != 255)
		{
			// The current jog position here is the one renderScreen sets from postmark_pos while
			// editing.
			mOpenAppLevel.editAppendInputString(String.valueOf(POSTMARK[getJogCurrentPos()]));
			postmark_pos = 255;
		}

		ImageObject imageObj = getImageObject(RESULT_HEADER_ID);
		imageObj.setImg(imageFactory.createVoiceResultHeader(!mEditMode ));
		invalidateImageObject(RESULT_HEADER_ID);

		finishRecordCommand(true);
	}

	private void addPostMarkObjects() {
		int i;
		for (i = 0; i < POSTMARK.length; i++) {
			ImageObject obj = mPostmarkImages[i];
			addImageObject(obj);
		}
	}

	private void dialPostMark(boolean inc) {
		postmark_pos = getJogCurrentPos();
	}

	/**
	 * Re-lays the strips after the text image changes. With block height 84 and height 200: strip
	 * 0 gets block 1 at y 84, strip 1 block 2 at y 168; strip 2 would start at 252 >= 200, so if
	 * it exists windowCenterIndex becomes -1 and the loop stops, and if not, nothing is added and
	 * the centre stays 1.
	 */
	private void resetVerticalScrollObjectPosition() {


		ImageObject textObj = getImageObject(MESSAGE_TEXT_ID);
		MisiImage image = textObj.getMisiImage();
		int height = image.getRealHeight();
		windowBlockHeight = image.getBlockHeight();
		windowCenterIndex = 1;
		// Integer division, e.g. 200 / 84 = 2.
		windowMaxIndex = image.getRealHeight() / windowBlockHeight;

		for(int i = 0 ; i < TEXT_PARTS_IDS.length ; i++) {
			int ypos = windowBlockHeight * (i + 1);
			AhaLog.d("toriaezu ypos = "+ypos);
			// Slots already added are updated. Before the first vertical scroll there are none.
			if(containsImgObject(TEXT_PARTS_IDS[i])){
				ImageObject imageObj = getImageObject(TEXT_PARTS_IDS[i]);
				if( ypos >= height ){
					windowCenterIndex = -1;
					break;
				}
				imageObj.setImg(image.getBlockImageData(i+1));
				imageObj.setY(ypos);
				invalidateImageObject(TEXT_PARTS_IDS[i]);
			}else if(containsImgObject(TEXT_PARTS_IDS[0]) && ypos < height){
				// Scroll mode was entered while the text was shorter: the slot it has grown into
				// is added.
				addImageObject(new ImageObject(TEXT_PARTS_IDS[i], 0,ypos, image.getBlockImageData(i+1)).setLayer(MESSAGE_LAYER_NUMBER));
				invalidateImageObject(TEXT_PARTS_IDS[i]);
			}
		}


	}


	// ステートマシンに追加を行う。

	public void enterVerticalScrollMode() {
		// The status bar is added on every entry, but the strips are created only on the first;
		// later entries rely on resetVerticalScrollObjectPosition to keep them current.
		startRecordCommand();
		changeState(VERTICAL_SCROLL_STATE);

		// Reads the vertical scroll state, so setString must have run once for createAction to
		// register it.
		updateVerticalStatusBarImage(true);
		addImageObject(verticalStatusBarObj);

		if( containsImgObject(TEXT_PARTS_IDS[0]) == false ){

			State vsState = getState(VERTICAL_SCROLL_STATE);
			vsState.getJogPosition();

			ImageObject textObj = getImageObject(MESSAGE_TEXT_ID);
			MisiImage image = textObj.getMisiImage();
			int height = image.getRealHeight();
			windowBlockHeight = image.getBlockHeight();
			windowCenterIndex = 1;
			windowMaxIndex = image.getRealHeight() / windowBlockHeight;

			for(int i = 0 ; i < TEXT_PARTS_IDS.length ; i++) {
				int ypos = windowBlockHeight * (i + 1);
				AhaLog.d("toriaezu ypos = "+ypos);
				// Stops at the first strip that would start at or below the image bottom and marks
				// the window as not refillable.
				if( ypos >= height ){
					windowCenterIndex = -1;
					break;
				}
				addImageObject(new ImageObject(TEXT_PARTS_IDS[i], 0,ypos, image.getBlockImageData(i+1)).setLayer(MESSAGE_LAYER_NUMBER));
			}

			AhaLog.d("enterVerticalScrollMode center:%d max:%d blockHeight:%d h:%d",windowCenterIndex,windowMaxIndex,windowBlockHeight,height);

			finishRecordCommand(true);
		}else{
			AhaLog.d("enterVerticalScrollMode already");
			finishRecordCommand(true);
		}


	}

	// ステートマシンから削除を行う。
	protected void leaveVerticalScrollMode() {
		// Only the status bar is removed; the strips stay and are reused on the next entry.
		startRecordCommand();
		AhaLog.d("leaveVerticalScrollMode");
		changeState(POST_MARK_SCROLL_STATE);
		removeImgObject(verticalStatusBarObj.getObjId());

		finishRecordCommand(true);
	}

	protected void fillNextMessageBlock(boolean down){
		if(windowCenterIndex != -1){
			State s = getState(VERTICAL_SCROLL_STATE);

			ImageObject textObj = getImageObject(MESSAGE_TEXT_ID);
			MisiImage image = textObj.getMisiImage();

			// Turns the jog value into a pixel offset from the top and rounds it to the nearest
			// block index. Example with block height 84, max 20, position 11: offset (20 - 11) *
			// 28 = 252, centre (252 + 42) / 84 = 3.
			int ypos = (s.getJogMaxPos() - s.getJogPosition()) * SCROLL_HEIGHT;
			int nextWindowCenterPos = (ypos + windowBlockHeight/2 ) / windowBlockHeight;

			//  nextWindowCenterPosが適切な範囲かを調べる
			AhaLog.d("fillNextMessageBlock: yPos:%d %d max(%d)",ypos,nextWindowCenterPos,windowMaxIndex);

			// Only centres from 2 up to windowMaxIndex - 1 trigger a refill or a render.
			if( nextWindowCenterPos >= 2 && nextWindowCenterPos < windowMaxIndex ){
				// Block n lives in strip (n - 1) % 3, matching the first layout where strip i
				// holds block i + 1; centre 3 maps to strip 2.
				int nextCenterIndex = (nextWindowCenterPos - 1) % TEXT_PARTS_IDS.length;

				if( windowCenterIndex != nextCenterIndex ){

					// 入れ替え
					if( down ){
						// Scrolling down reuses the strip after the centre in the ring for block
						// centre + 1; continuing the example, strip 0 receives block 4 at y 336.
						int targetBlockIndex = (nextCenterIndex+1)%TEXT_PARTS_IDS.length;
						AhaLog.d("fillNextMessageBlock: need fill -> down, targetIndex:%d",targetBlockIndex);
						ImageObject obj = getImageObject(TEXT_PARTS_IDS[targetBlockIndex]);
						if(obj == null){
							obj = new ImageObject(TEXT_PARTS_IDS[targetBlockIndex], 0,windowBlockHeight*(nextWindowCenterPos+1), image.getBlockImageData(nextWindowCenterPos+1)).setLayer(MESSAGE_LAYER_NUMBER);
							addImageObject(obj);
						}else{
							obj.setY(windowBlockHeight*(nextWindowCenterPos+1));
							obj.setImg(image.getBlockImageData(nextWindowCenterPos+1));
						}
						invalidateImageObject(TEXT_PARTS_IDS[targetBlockIndex]);
					}else{
						// Scrolling up reuses the strip before the centre for block centre - 1;
						// adding 3 keeps the modulo non-negative when nextCenterIndex is 0.
						int targetBlockIndex = (nextCenterIndex-1+TEXT_PARTS_IDS.length)%TEXT_PARTS_IDS.length;
						AhaLog.d("fillNextMessageBlock: need fill -> above, targetIndex:%d",targetBlockIndex);
						ImageObject obj = getImageObject(TEXT_PARTS_IDS[targetBlockIndex]);
						obj.setY(windowBlockHeight*(nextWindowCenterPos-1));
						obj.setImg(image.getBlockImageData(nextWindowCenterPos-1));
						invalidateImageObject(TEXT_PARTS_IDS[targetBlockIndex]);
					}
					windowCenterIndex = nextCenterIndex;
				}

				// Renders for every in-range position, even when no strip was swapped.
				renderScreen(false);
			}
        }else{
			AhaLog.d("fillNextMessageBlock() windowCenterIndex = " + windowCenterIndex);
		}
	}

	private void updateMessage(String message){
		ImageObject image = getImageObject(MESSAGE_TEXT_ID);
		// The message becomes one tall bitmap split into blocks; its real height sets the scroll
		// range in createAction.
		Bitmap bmp = imageFactry.createMessageImage( message , 84, 2520, 3000);
		AhaLog.d("create message bitmap w = %d, h = %d",bmp.getWidth(),bmp.getHeight());
		MisiImage textImage = new MisiImage(bmp);
		textImage.setBlockMode(84);
		image.setImg(textImage);
		invalidateImageObject(image.getObjId());

		State s = getState(VERTICAL_SCROLL_STATE);
		if(s != null){
			AhaLog.d("s.getJogMaxPos() = "+s.getJogMaxPos()+" curPos = "+s.getJogPosition());
		}else{
			AhaLog.d("s is null");
		}

		// Replaces the scroll actions and state so the jog range matches the new text height.
		createAction();

		s = getState(VERTICAL_SCROLL_STATE);
		if(s != null){
			AhaLog.d("s.getJogMaxPos() = "+s.getJogMaxPos()+" curPos = "+s.getJogPosition());
		}else{
			AhaLog.d("s is null");
		}

		invalidateImageObject(image.getObjId());

		// The status bar image is refreshed without rendering, then the strips are laid out for
		// the new image.
		updateVerticalStatusBarImage(false);
		resetVerticalScrollObjectPosition();
	}

	private void createAction(){
		ImageObject textImgObj = getImageObject(MESSAGE_TEXT_ID);
		ImageObject frameImgObj = getImageObject(MESSAGE_FRAME_ID);
		// Does nothing until both message objects exist; buildScreen adds them during
		// construction.
		if(textImgObj != null && frameImgObj != null){
			startRecordCommand();
			// Old actions and the old state go first so the state can be registered again with the
			// new range.
			deleteAction();

			MisiImage image = textImgObj.getMisiImage();

			// One jog step per 28 px of overflow beyond one block, plus one. Example: height 300,
			// block 84 gives (300 - 84) / 28 + 1 = 8, so jog values 0 to 8; text no taller than a
			// block gives 0.
			int maxpos = image.getRealHeight() - image.getBlockHeight();

			if(maxpos > 0){
				maxpos = ( maxpos / SCROLL_HEIGHT ) + 1;
			}else{
				maxpos = 0;
			}

			// Events 25 and 26 move the window down one step, slow and fast; 27 and 28 move it up;
			// 29 stops a repeating move.
			addAction(VERTICAL_SCROLL_STATE,25,VERTICAL_SCROLL_STATE,
					new MoveViewportAction(MESSAGE_FRAME_ID,0,SCROLL_HEIGHT,FRAMES_NORMAL,MoveViewportAction.PROFILE_NORMAL,MoveViewportAction.REPEAT_REPEAT));

			addAction(VERTICAL_SCROLL_STATE,26,VERTICAL_SCROLL_STATE,
					new MoveViewportAction(MESSAGE_FRAME_ID,0,SCROLL_HEIGHT,FRAMES_FAST,MoveViewportAction.PROFILE_NORMAL,MoveViewportAction.REPEAT_REPEAT));

			addAction(VERTICAL_SCROLL_STATE,27,VERTICAL_SCROLL_STATE,
					new MoveViewportAction(MESSAGE_FRAME_ID,0,-SCROLL_HEIGHT,FRAMES_NORMAL,MoveViewportAction.PROFILE_NORMAL,MoveViewportAction.REPEAT_REPEAT));

			addAction(VERTICAL_SCROLL_STATE,28,VERTICAL_SCROLL_STATE,
					new MoveViewportAction(MESSAGE_FRAME_ID,0,-SCROLL_HEIGHT,FRAMES_FAST,MoveViewportAction.PROFILE_NORMAL,MoveViewportAction.REPEAT_REPEAT));

			addAction(VERTICAL_SCROLL_STATE,29,VERTICAL_SCROLL_STATE,
					new MoveViewportAction(MESSAGE_FRAME_ID,0,0,0,MoveViewportAction.PROFILE_NORMAL,MoveViewportAction.REPEAT_STOP));

			// The last argument equals the maximum, which fillNextMessageBlock maps to offset 0,
			// so a new message starts at the top.
			setState(VERTICAL_SCROLL_STATE, 0, maxpos, maxpos);
			finishRecordCommand(true);
		}
	}

	private void deleteAction(){

		// Removes each vertical scroll action that createAction registers, then the state itself.
		removeAction(VERTICAL_SCROLL_STATE,25);
		removeAction(VERTICAL_SCROLL_STATE,26);
		removeAction(VERTICAL_SCROLL_STATE,27);
		removeAction(VERTICAL_SCROLL_STATE,28);
		removeAction(VERTICAL_SCROLL_STATE,29);

		removeState(VERTICAL_SCROLL_STATE);

	}

	private void deleteScrollItem(){
		for(int id:TEXT_PARTS_IDS){
			removeImgObject(id);
		}
	}

	protected void updateVerticalStatusBarImage(boolean update) {
		// The bar image gets the jog position and the number of positions (max + 1); it is
		// rendered only when update is true.
		State s = getState(VERTICAL_SCROLL_STATE);
		AhaImage img = imageFactory.createVerticalStatusBarImage(
				VERTTICAL_STATUS_BAR_RECT.width(),
				VERTTICAL_STATUS_BAR_RECT.height(),
				s.getJogPosition(), s.getJogMaxPos() + 1);
		verticalStatusBarObj.setImg(img);
		if (update) {
			invalidateImageObject(verticalStatusBarObj.getObjId());
			renderScreen(false);
		}
	}

	private void initScreen()
	{
		// Tears down the vertical scroll actions, the state and the three strips.
		deleteAction();
		deleteScrollItem();
	}


	@Override
	// State No. をカレントへ設定。ビュー位置移動
	public void renderScreen(boolean initialize) {

		// While editing, the jog position and the dial frame window are set from postmark_pos
		// before the base render; postmark_pos 2 shows x 148, the '!' glyph.
		if(mEditMode == true){
			setJogCurrentPos(postmark_pos);

			ImageObject obj = getImageObject(POSTMARK_FRAME_ID);

			if(obj != null){
				obj.setFrameLayerPos(postmark_pos * ACTION_BAR_WIDTH, 0);
			}
		}

		super.renderScreen(initialize);
	}

}
