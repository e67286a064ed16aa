package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.draratro.smarteyeglass.image.MisiImage;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.image.MisiTextLineImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.sonyericsson.j2.AccessoryState;

/**
 * Abstract class for sub-settings of the settings folder.
 */  
public abstract class SettingCommonBase extends Scene implements SceneConstants{

	/**
	 * Image objects are added and removed by these IDs, so each ID may be used by only one object
	 * per scene.
	 */
	protected final int OBJECT_ID_BACKGROUND  = 50;
	protected final int OBJECT_ID_TITLE = 51;
	protected final int OBJECT_ID_TEXT  = 52;
	protected final int OBJECT_ID_TEXT2 = 53;
	protected final int OBJECT_ID_TEXT3 = 54;

	// ------------
	// Menu control
	// ------------
	protected final int OBJECT_ID_MENU_FRAME  = 40;
	/**
	 * Menu items take IDs 30 + index, so an index of 10 or more would reach 40, the menu frame ID.
	 */
	protected final int OBJECT_ID_ACTION_BASE = 30;

	protected final MisiTextLineImageFactory mTif;

	public SettingCommonBase(AccessoryState accessoryState, LayoutFunction layoutFunction,Context context, MisiImageFactory imageFactory) {
		super(0,0,1,accessoryState,layoutFunction,imageFactory,context);
		mTif = new MisiTextLineImageFactory(context);
	}

	/**
	 * Create title image.
	 * @param title title string
	 * @return TextImage object
	 */
	protected ImageObject createTitleImage(String title) {
		ImageObject title_o =
				new ImageObject(OBJECT_ID_TITLE,  25, 19, mTif.createTextLineImage(title, 352, 18, 18, Paint.Align.LEFT));
		title_o.setSticky(true);
		return title_o;
	}


	/**
	 * Create text image.
	 * @param text text
	 * @param offsetX x offset. it is used to match the title text position
	 * @param offsetY y offset. it is used to match the title text position
	 * @return TextImage object
	 */
	protected ImageObject createTextImage(String text,int offsetX, int offsetY) {
		// The text rows sit at y 47, 75 and 103, 28 px apart below the title at y 19. The offsets
		// shift a row from those bases.
		ImageObject textImage =
				new ImageObject(OBJECT_ID_TEXT, 25 + offsetX, 47 + offsetY, mTif.createTextLineImage(text, 352, 18, 18, Paint.Align.LEFT));
		textImage.setSticky(true);
		return textImage;
	}

	/**
	 * Create text image object2.
	 * @param text text
	 * @param offsetX x offset. it is used to match the title text position
	 * @param offsetY y offset. it is used to match the title text position
	 * @return TextImage object
	 */
	protected ImageObject createText2Image(String text, int offsetX, int offsetY) {
		ImageObject textImage =
				new ImageObject(OBJECT_ID_TEXT2,  25 + offsetX, 75 + offsetY, mTif.createTextLineImage(text, 352, 18, 18, Paint.Align.LEFT));
		textImage.setSticky(true);

		return textImage;
	}

	/**
	 * Create text image object3.
	 * @param text text
	 * @param offsetX x offset. it is used to match the title text position
	 * @param offsetY y offset. it is used to match the title text position
	 * @return TextImage object
	 */
	protected ImageObject createText3Image(String text, int offsetX, int offsetY) {
		ImageObject textImage =
				new ImageObject(OBJECT_ID_TEXT3,  25 + offsetX, 103 + offsetY, mTif.createTextLineImage(text, 352, 18, 18, Paint.Align.LEFT));
		textImage.setSticky(true);
		return textImage;
	}
	
	/**
	 * Create text image object.
	 * @param text text
	 * @param offsetY y offset. it is used to match the title text position
	 * @return TextImage object
	 */
	protected ImageObject createTextImageFillDispWidth(String text, int offsetY) {
		// This variant starts at x 0 and renders 419 px wide, where the other rows use x 25 and
		// 352 px.
		ImageObject textImage =
				new ImageObject(OBJECT_ID_TEXT,  0, 47 + offsetY, mTif.createTextLineImage(text, 419, 18, 18, Paint.Align.LEFT));
		textImage.setSticky(true);		
		return textImage;
	}
	
	/**
	 * Create text image object2.
	 * @param text text
	 * @param offsetX x offset. it is used to match the title text position
	 * @param offsetY y offset. it is used to match the title text position
	 * @return TextImage object
	 */
	protected ImageObject createText2ImageFillDispWidth(String text, int offsetX, int offsetY) {
		ImageObject textImage =
				new ImageObject(OBJECT_ID_TEXT2,  25 + offsetX, 75 + offsetY, mTif.createTextLineImage(text, 419, 18, 18, Paint.Align.LEFT));
		textImage.setSticky(true);
		return textImage;
	}
	
	/**
	 * Create green frame for the action menu.
	 * @return ImageObject object
	 */
	protected ImageObject createActionMenuFrame() {
		// The frame sits at (140, 90) and measures 138x35. Item 0's text at (144, 99) falls inside
		// it, and each further item lies one 138 px viewport step to the right.
		ImageObject imageObj  = new ImageObject(OBJECT_ID_MENU_FRAME, 140, 85+5, mTif.createTextMenuFrame(138, 35));
		imageObj.setSticky(true);
		return imageObj;
	}

	/**
	 * Create text in the menu.
	 * @param objIndex object ID
	 * @param actionMenuText text
	 * @return ImageObject
	 */
	protected ImageObject createActionText(int objIndex,String actionMenuText) {
		ImageObject imageObj = new ImageObject(
				OBJECT_ID_ACTION_BASE + objIndex, 140 + 4 + ( objIndex * 138), 99,
				mTif.createTextLineImage(actionMenuText, 130, 18, 18, Paint.Align.LEFT));
		// Unlike the title, text rows and frame, action items are not sticky. These are the
		// objects laid out along the 138 px scroll step.
		imageObj.setSticky(false);
		return imageObj;
	}

	/**
	 * Create image in the menu.
	 * @param objIndex object ID
	 * @param resouceId image resource ID
	 * @return ImageObject
	 */
	protected ImageObject createActionImage(int objIndex,int resouceId) {
		int resize_w = 130;
		int resize_h = 18;

		Bitmap baseBmp = Bitmap.createBitmap(resize_w, resize_h, Bitmap.Config.RGB_565);
		baseBmp.setDensity(160);
		Canvas baseCanvas = new Canvas(baseBmp);

		Bitmap iconBmp = BitmapFactory.decodeResource(mContext.getResources(), resouceId);
		// scale the icon to fit the menu height
	    float scale = (float)resize_h/(float)iconBmp.getHeight();
	    int icon_w = (int)((float)iconBmp.getWidth()*scale);
	    int icon_h = (int)((float)iconBmp.getHeight()*scale);
	    Bitmap resizeBmp = Bitmap.createScaledBitmap(iconBmp, icon_w, icon_h, false);
	    int icon_pos = (resize_w-icon_w)/2;
	    baseCanvas.drawBitmap(resizeBmp, icon_pos, 0, null);
		
		// The image item's x is 142 + i * 138, where text items use 144 + i * 138.
		ImageObject imageObj = new ImageObject(
				OBJECT_ID_ACTION_BASE + objIndex, 138 + 4 + ( objIndex * 138), 99 ,
				new MisiImage(baseBmp)
				);
		imageObj.setSticky(false);
		return imageObj;
	}

}
