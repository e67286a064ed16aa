/*
 * Installs three control extensions, opens the sort list, drags the first row onto the third with
 * synthetic touches, and checks the positions stored in the appOrderPref preferences.
 * Boot.startApp returns the running app. The main looper is idled so the installs are processed
 * before the activity builds its list.
 */
package com.draratro.smarteyeglass.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.preferences.AppSortListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.Boot;

/**
 * Reordering the extensions on the glasses by dragging them in the phone's sort list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class AppSortListActivityTest {

    @Test
    public void draggingAnExtensionDownStoresTheNewOrder() throws Exception {
        MisiAha app = Boot.startApp();
        ControlExtension.install(app, "com.example.alpha");
        ControlExtension.install(app, "com.example.bravo");
        ControlExtension.install(app, "com.example.charlie");
        shadowOf(Looper.getMainLooper()).idle();
        AppSortListActivity screen =
                Robolectric.buildActivity(AppSortListActivity.class).setup().get();
        ListView list = screen.getListView();

        // The rows show in install order; the first (alpha) is dragged by its grabber onto the
        // third (charlie).
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        // x stays at half the icon's width for all three events, keeping the drag on the icon
        // column.
        int x = first.findViewById(com.sonyericsson.j2.R.id.icon).getWidth() / 2;
        // All three events share one down time, which makes them one gesture; the move and the
        // release follow 100 and 200 ms later.
        long down = SystemClock.uptimeMillis();
        // The press lands at the vertical middle of the first row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                x, (first.getTop() + first.getBottom()) / 2, 0));
        // The move and the release both land at the middle of the third row.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE,
                x, (third.getTop() + third.getBottom()) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP,
                x, (third.getTop() + third.getBottom()) / 2, 0));

        // Positions are stored per package name, and -1 shows a missing entry.
        SharedPreferences order = app.getSharedPreferences("appOrderPref", Context.MODE_PRIVATE);
        // Alpha moves to index 2 and the others shift up by one, leaving bravo at 0 and charlie at
        // 1.
        assertEquals(2, order.getInt("com.example.alpha", -1));
        assertEquals(0, order.getInt("com.example.bravo", -1));
        assertEquals(1, order.getInt("com.example.charlie", -1));
    }
}
