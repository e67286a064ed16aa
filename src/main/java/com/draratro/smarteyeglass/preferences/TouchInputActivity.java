/*
 * Turns the phone into a remote input pad for the accessory. A trackpad view and on-screen buttons
 * both end in eventNotify, which broadcasts the given key code with this app's package name. The
 * trackpad's swipe mode is read once from the "touch_input" preferences. An accessory state
 * observer, attached only while the activity is resumed, keeps the display on/off indicator in
 * step with the accessory. Most buttons also send code 14 after their own code when the display is
 * off.
 */
package com.draratro.smarteyeglass.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.preferences.TrackPadView;

public class TouchInputActivity extends Activity implements TrackPadView.INotify {

    RelativeLayout mDisplayOnOffBtn = null;

    ImageView mDisplayOnOffImage = null;

    private TrackPadView mTrackPadView;

    /**
     * Read once in onCreate and handed to the trackpad; -1 when nothing is stored, and never
     * refreshed while the activity lives.
     */
    private int mSwipeMode;

    private SharedPreferences prefs;

    private TouchInputAccessoryStateObserver accessoryStateObserver;
    private AccessoryState accessoryState;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the accessory state
        accessoryState = ((MisiAha) getApplication()).getAhaEngine()
                .getAccessoryState();

        // Observe the accessory state, so we can respond to changes in the
        // display status
        accessoryStateObserver = new TouchInputAccessoryStateObserver();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the phone screen awake while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = getSharedPreferences("touch_input", Context.MODE_PRIVATE);
        mSwipeMode = prefs.getInt("swipe_direction", -1);

        // Must run before the findViewById calls below, because it is where setContentView
        // installs the layout that holds the buttons.
        showTouchpadView();

        mDisplayOnOffBtn = (RelativeLayout) findViewById(R.id.inputDisplayRelativeLayout);
        mDisplayOnOffImage = (ImageView) findViewById(R.id.inputDisplayImageView);
        setDisplayBtnImage(isDisplayOn());
        invalidateOptionsMenu();
        addListenerOnButton();
        setTitle(getString(R.string.touch_input_title));
    }

    @Override
    public void onResume() {
        super.onResume();
        setDisplayBtnImage(isDisplayOn());

        // Paired with removeObserver in onPause, so display changes update the indicator only
        // while the activity is in the foreground.
        accessoryState.addObserver(this.accessoryStateObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        accessoryState.removeObserver(this.accessoryStateObserver);
    }

    private boolean isDisplayOn() {
        int displayState = accessoryState.getDisplayStatus();
        // Only status 1 counts as on; every other status value shows the off image.
        return displayState == 1;
    }

    private void setDisplayBtnImage(boolean displayState) {
        if (displayState) {
            mDisplayOnOffImage.setImageResource(R.drawable.indicator_on);
        } else {
            mDisplayOnOffImage.setImageResource(R.drawable.indicator_off);
        }
    }

    private void sendMisiKeyEvent(final int keyCode) {
        // Sent as an application-wide broadcast carrying this app's package name and the raw key
        // code; nothing here waits for or checks a reply.
        final Intent i = new Intent("com.sonyericsson.extras.aef.control.MISI_INPUT_EVENT");
        i.putExtra("aea_package_name", getApplicationContext().getPackageName());
        i.putExtra("key_code", keyCode);
        getApplicationContext().sendBroadcast(i);
    }

    private void showTouchpadView() {
        mTrackPadView = new TrackPadView(getApplicationContext());
        // The trackpad calls eventNotify on this activity, so its gestures take the same broadcast
        // path as the buttons.
        mTrackPadView.setHostAppController(this);
        mTrackPadView.setSwipeMode(mSwipeMode);
        setContentView(R.layout.touch_input);
        ViewGroup vg = (ViewGroup) findViewById(R.id.trackPadViewGroup);
        vg.addView(mTrackPadView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        invalidateOptionsMenu();
    }

    public int getSwipeMode() {
        return mSwipeMode;
    }

    @Override
    public void eventNotify(final int eventType) {

        sendMisiKeyEvent(eventType);
    }

    // Buttons send their key codes; a press while the display is off also sends 14
    private void addListenerOnButton() {

        mDisplayOnOffBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View arg0) {
                boolean displayState = isDisplayOn();
                if (!displayState) {
                    // The display button sends 14 when the display is off and 13 when it is on,
                    // choosing from the state at the moment of the click.
                    eventNotify(14);
                } else {
                    eventNotify(13);
                }
            }
        });

        final View.OnTouchListener onTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // Returning false leaves the event unconsumed, so the trackpad's own touch
                // handling still runs.
                return false;
            }
        };

        RelativeLayout backBtn = (RelativeLayout) findViewById(R.id.inputBackRelativeLayout);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                eventNotify(8);
                // The display state is read after the button's own code has been sent, so 14
                // follows 8 only when the display is still reported off at that moment.
                if (!isDisplayOn()) {
                    eventNotify(14);
                }
            }
        });
        backBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                eventNotify(10);
                if (!isDisplayOn()) {
                    eventNotify(14);
                }
                // Returning true consumes the long press, so no short-click event follows when the
                // press is released.
                return true;
            }
        });

        RelativeLayout cameraBtn = (RelativeLayout) findViewById(R.id.inputcameraRelativeLayout);
        cameraBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                eventNotify(9);
                if (!isDisplayOn()) {
                    eventNotify(14);
                }
            }
        });
        cameraBtn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                eventNotify(15);
                if (!isDisplayOn()) {
                    eventNotify(14);
                }
                return true;
            }
        });

        mTrackPadView.setOnTouchListener(onTouchListener);

    }

    /**
     * Acts only on ACTION_UP, so one full touch triggers the display button's click once; down and
     * move events are ignored.
     */
    private void onTouchDisplayTurnOn(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                mDisplayOnOffBtn.performClick();
                break;
            default:
                break;
        }
    }

    private class TouchInputAccessoryStateObserver implements
            AccessoryState.AccessoryStateObserver {

        @Override
        public void onBaseLevelChanged(AccessoryState.MenuLevel previousBaseLevel,
                AccessoryState.MenuLevel currentBaseLevel) {
        }

        @Override
        public void onLevelChanged(AccessoryState.MenuLevel previousLevel,
                AccessoryState.MenuLevel currentLevel) {
        }

        @Override
        public void onDisplayStateChanged(int status) {
            // Uses the same status-1-means-on rule as isDisplayOn, so the indicator matches what a
            // button press would read.
            if (status == 1) {
                setDisplayBtnImage(true);
            } else {
                setDisplayBtnImage(false);
            }
        }
    }

}
