/*
 * Shows a battery screen with a title line, a right-aligned remaining-level text and a level icon.
 * The text and icon are drawn into fixed-size RGB_565 bitmaps, and the bitmaps are wrapped as
 * image objects TEXT2 and TEXT3. The battery sensor is started when a scene change finishes with
 * nextScene true and stopped otherwise. Readings arrive through updateBattery, which caches them
 * and replaces only the two dynamic objects when the level or charging flag changes. buildScreen
 * draws from the cached values, which are 0 and not charging until the first update, so the
 * empty-level icon shows first.
 */
package com.draratro.smarteyeglass.layout.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.draratro.smarteyeglass.McKinleySensorManager;
import com.draratro.smarteyeglass.R;
import com.draratro.smarteyeglass.image.CanvasTextDrawer;
import com.draratro.smarteyeglass.image.MisiImageFactory;
import com.draratro.smarteyeglass.layout.ImageObject;
import com.draratro.smarteyeglass.layout.LayoutFunction;
import com.draratro.smarteyeglass.layout.Scene;
import com.draratro.smarteyeglass.layout.action.LayerTransitionAnimationAction;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.commands.LayoutEventNotify;

/**
 * Shows battery information.
 */
public class SettingBattery extends SettingCommonBase implements ISetting {

	// icon size
	private static final int BATTERY_ICON_W = 76;
	private static final int BATTERY_ICON_H = 40;
	/**
	 * The text bitmap is 119 by 40 and placed at (97, 85), so its right edge, where the
	 * right-aligned text ends, is at x 216.
	 */
	private static final int INFOTEXT_HEIGHT = 40;
	private static final int INFOTEXT_WIDTH = 119;
	private static final int INFOTEXT_X = 97;
	private static final int INFOTEXT_Y = 85;
	private static final int INFOTEXT_TEXT_SIZE = 40;
	
	/**
	 * The icon starts at x 221, 5 px to the right of the text box edge (97 + 119 = 216), on the
	 * same y as the text.
	 */
	private static final int BATTERY_ICON_X = 221;
	private static final int BATTERY_ICON_Y = 85;

    /**
     * One drawer instance is reused for every text bitmap this scene creates.
     */
    private final CanvasTextDrawer mCanvasTextDrawer = new CanvasTextDrawer();

    protected final McKinleySensorManager mSensorManager;
    /**
     * These hold the last reading shown; updateBattery compares new readings against them to
     * decide whether to redraw.
     */
    private int mRemainBattery = 0;
    private boolean mBatteryCharging = false;
    
	public SettingBattery(AccessoryState accessoryState, LayoutFunction layoutFunction, Context context, MisiImageFactory imageFactory, McKinleySensorManager sensorManager) {
		super(accessoryState,layoutFunction,context, imageFactory);

		mSensorManager = sensorManager;

		// This passes state 1 with a zero jog range, move distance and start position.
		initialize(1,0,0,0);
	}

	@Override
	public String getName() {
		return mContext.getString(R.string.setting_menu_title_battery);
	}

	@Override
	public Scene getScene() {
		return this;
	}

	@Override
	public void onHostEvent(Scene scene, LayoutEventNotify cmd) {
		AhaLog.d("SettingBattery::onHostEvent() eventType=%d", cmd.getEventType());

		switch(cmd.getEventType()) {
            // Event types 9, 15, 37 and 38 call startWidgetLevel first; the common handler below
            // still runs for them afterwards.
            case 9:
			case 15:
			case 37:
			case 38:
				mLayoutFunction.startWidgetLevel(false, false);
				break;
		}

		// Only events the common handler does not consume reach this switch, where type 8 returns
		// to the previous scene.
		if(!execCommonOnHostNotify(cmd,true)) {
			switch(cmd.getEventType()) {
			case 8:
				mRenderer.backToPreviousScene();
				break;
			}
		}
	}

	@Override
	public String getLogStr() {
		return "SettingBattery(index:"+Integer.toString(getJogCurrentPos())+")";
	}

	@Override
	public String getSceneLogStr() {
		return "SettingBattery";
	}

	@Override
	public void onSceneChangeFinished(boolean nextScene) {
		// The sensor runs only while this scene is the one being entered; any other finished
		// change stops it.
		if (nextScene) {
			startBatterySensor();
		}else {
			stopBatterySensor();
		}
	}

	protected void initialize(int state,int jogMinMax,int jogMoveDist,int jogInitPos) {
		// After the state is set, event 8 in state 1 keeps state 1 and plays layer transition 1.
		setState(state,jogMinMax,jogMoveDist,jogInitPos);

		// List of actions
		addAction(1, 8, 1, new LayerTransitionAnimationAction(1));
	}

	@Override
	public void buildScreen() {
		// Clearing first lets buildScreen run again without leaving duplicate objects behind.
		clearImageObjects();

		// The title uses createTextImage, so it occupies OBJECT_ID_TEXT at (25, 47) rather than
		// the title slot.
		addImageObject(createTextImage(mContext.getString(R.string.setting_battery_title), 0, 0));
		addImageObject(new ImageObject(OBJECT_ID_TEXT2, INFOTEXT_X, INFOTEXT_Y, getBatteryRemainText(mRemainBattery)));
		addImageObject(new ImageObject(OBJECT_ID_TEXT3, BATTERY_ICON_X, BATTERY_ICON_Y, getBatteryRemainBitmap(mRemainBattery, mBatteryCharging)));
	}

	protected void startBatterySensor() {
		mSensorManager.startBatterySensor();
	}

	protected void stopBatterySensor() {
		mSensorManager.stopBatterySensor();
	}

	public void updateBattery(int remainBattery,boolean isBatteryCharging) {
		AhaLog.d("SettingBattery::updateBattery(%d)", remainBattery);

		// An unchanged level and charging flag skips the work, so repeated identical readings send
		// nothing.
		if (mRemainBattery != remainBattery || mBatteryCharging != isBatteryCharging) {
			mRemainBattery = remainBattery;
			mBatteryCharging = isBatteryCharging;
			// The old TEXT2 and TEXT3 objects are removed before new ones with the same ids are
			// added. All of this happens between startRecordCommand and finishRecordCommand(true).
			startRecordCommand();
			removeImgObject(OBJECT_ID_TEXT2);
			removeImgObject(OBJECT_ID_TEXT3);
			
			// remaining battery
			addImageObject(new ImageObject(OBJECT_ID_TEXT2, INFOTEXT_X, INFOTEXT_Y, getBatteryRemainText(mRemainBattery)));
			// battery level
			addImageObject(new ImageObject(OBJECT_ID_TEXT3, BATTERY_ICON_X, BATTERY_ICON_Y, getBatteryRemainBitmap(mRemainBattery, mBatteryCharging)));

			finishRecordCommand(true);
		}
	}
	
	/**
	 * Get message of battery remaining.
	 * @param batteryValue value of battery
	 * @return message of battery remaining.
	 */
	private Bitmap getBatteryRemainText(int batteryValue) {
		// The resource string must hold a format specifier that accepts an int, since the level is
		// passed to String.format.
		String text = String.format(mContext.getString(R.string.setting_battery_remain), batteryValue);
		return createTextImageBitmap(text, INFOTEXT_WIDTH, INFOTEXT_HEIGHT, INFOTEXT_TEXT_SIZE);
	}
	
	/**
	 * Get graphical battery status.
	 * @param batteryValue value of battery
	 * @param isCharging whether charging.
	 * @return Battery bitmap 
	 */
	private Bitmap getBatteryRemainBitmap(int batteryValue, boolean isCharging) {
		// Create battery image
		Bitmap batteryImageBmp = Bitmap.createBitmap(BATTERY_ICON_W, BATTERY_ICON_H, Bitmap.Config.RGB_565);
		// If no drawable is chosen, for example for a negative level, the blank 76 by 40 bitmap is
		// returned.
		Bitmap batteryBmp = null;
		// Charging overrides the level. Otherwise the thresholds pick an icon: 90 and up is full,
		// 64–89 is 3, 37–63 is 2, 11–36 is 1 and 0–10 is 0. For example, 63 gets battery_2_l and
		// 120 gets full.
		if(isCharging) {
			batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_charge_l);
		} else {
			if (batteryValue >= 90) {
				batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_full_l);
			} else if (batteryValue >= 64) {
				batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_3_l);
			} else if (batteryValue >= 37) {
				batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_2_l);
			} else if (batteryValue >= 11) {
				batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_1_l);
			} else if (batteryValue >= 0) {
				batteryBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.battery_0_l);
			}
		}
		if(batteryBmp!=null) {
			// A null source rect scales the whole decoded drawable into the 76 by 40 target, with
			// filtering enabled.
			batteryImageBmp.setDensity(160);
			Canvas baseCanvas = new Canvas(batteryImageBmp);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			Rect rect = new Rect(0, 0, BATTERY_ICON_W, BATTERY_ICON_H);
			baseCanvas.drawBitmap(batteryBmp, null, rect, paint);
		}

		return batteryImageBmp;
	}
	
	private Bitmap createTextImageBitmap(String text,int w,int h,int textSize) {
		// With right alignment, an x equal to the width anchors the text end at the bitmap's right
		// edge.
		int x = w ;
		// The baseline centres the text size within h and then lifts it 2 px; for h 40 and size 40
		// this gives (40-40)/2 + 40 - 2 = 38.
		int y = (h-textSize)/2 + textSize - 2;

		TextPaint textPaint = new TextPaint();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The bitmap height is h plus the paint's font bottom. These metrics are read from the
        // fresh paint before the text size is applied.
        int bmpHeight = h + (int)fontMetrics.bottom;
		Bitmap bmp = Bitmap.createBitmap(w, bmpHeight, Bitmap.Config.RGB_565);
		bmp.setDensity(160);
		Canvas canvas = new Canvas(bmp);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(mTif.getTypeface());
		// The canvas width is passed as the maximum width available to the text.
		mCanvasTextDrawer.drawText(canvas, text, x, y, textPaint, canvas.getWidth());
		return bmp;
	}

}
