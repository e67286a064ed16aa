package com.draratro.smarteyeglass.preferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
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

    private static final String HOST = "com.draratro.smarteyeglass";

    @Test
    public void draggingAnExtensionDownStoresTheNewOrder() throws Exception {
        MisiAha app = Boot.startApp();
        installControlExtension(app, "com.example.alpha");
        installControlExtension(app, "com.example.bravo");
        installControlExtension(app, "com.example.charlie");
        shadowOf(Looper.getMainLooper()).idle();
        AppSortListActivity screen =
                Robolectric.buildActivity(AppSortListActivity.class).setup().get();
        ListView list = screen.getListView();

        // The rows show in install order; the first (alpha) is dragged by its grabber onto the
        // third (charlie).
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        int x = first.findViewById(com.sonyericsson.j2.R.id.icon).getWidth() / 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                x, (first.getTop() + first.getBottom()) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE,
                x, (third.getTop() + third.getBottom()) / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP,
                x, (third.getTop() + third.getBottom()) / 2, 0));

        SharedPreferences order = app.getSharedPreferences("appOrderPref", Context.MODE_PRIVATE);
        assertEquals(2, order.getInt("com.example.alpha", -1));
        assertEquals(0, order.getInt("com.example.bravo", -1));
        assertEquals(1, order.getInt("com.example.charlie", -1));
    }

    /** An extension that uses the control API, as the manager records it when installed. */
    private static void installControlExtension(Context context, String packageName) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues extension = new ContentValues();
        extension.put("name", packageName);
        extension.put("packageName", packageName);
        extension.put("notificationApiVersion", 0);
        extension.put("extension_key", packageName + ".key");
        long id = ContentUris.parseId(resolver.insert(Registration.Extension.URI, extension));
        ContentValues api = new ContentValues();
        api.put("extensionId", id);
        api.put("hostAppPackageName", HOST);
        api.put("controlApiVersion", 4);
        resolver.insert(Registration.ApiRegistration.URI, api);
    }
}
