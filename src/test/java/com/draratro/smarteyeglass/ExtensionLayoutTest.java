package com.draratro.smarteyeglass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.draratro.glasses.standin.Glasses;
import com.draratro.standin.ControlExtension;
import com.draratro.standin.ShadowMovingDetectionNativeLibrary;
import com.draratro.standin.ShadowNativeSupport;
import com.sonyericsson.j2.AccessoryState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;

import start.Boot;

/**
 * An extension's own layouts drawn on the glasses, with the app started as the start does it: a
 * screen with a text and a picture, the text and the picture updated, then a two-item list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMovingDetectionNativeLibrary.class, ShadowNativeSupport.class})
public class ExtensionLayoutTest {

    private static final String CONTROL = "com.sonyericsson.extras.aef.control.";
    /** The glasses' image object of list item i is 22 + 3 i, 419 x 138 pixels. */
    private static final int ITEM_0 = 22;
    private static final int ITEM_1 = 25;
    private static final int WIDTH = 419;

    private Glasses glasses;

    @Test
    public void extensionLayoutsReachTheGlasses() throws Exception {
        glasses = Boot.launch(new PrintStream(OutputStream.nullOutputStream()));
        MisiAha app = (MisiAha) RuntimeEnvironment.getApplication();
        AccessoryState accessory = app.getAhaEngine().getAccessoryState();
        assertTrue(glasses.runUntil(() -> accessory.isWidgetLevel(), 20000));
        ControlExtension extension = ControlExtension.install(app, "com.example.layouts");
        extension.send(new Intent(CONTROL + "START_REQUEST"));
        assertTrue(glasses.runUntil(() -> accessory.isOnOpenAppLevel(), 20000));

        // The text at the top left, the white picture in the 100 x 100 box from x 300.
        extension.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", ControlExtension.LAYOUT_SCREEN)
                .putExtra("layout_data", new Parcelable[] {
                    text(ControlExtension.TEXT, "Hello"),
                    image(ControlExtension.IMAGE, extension.uri(ControlExtension.PICTURE))}));
        assertTrue(glasses.runUntil(() -> ink(ITEM_0, 0, 0, 100, 40)
                && !ink(ITEM_0, 150, 0, 300, 40) && ink(ITEM_0, 370, 40, 380, 60), 30000));

        // A longer text, then the picture whose right half is black.
        extension.send(new Intent(CONTROL + "SEND_TEXT")
                .putExtra("layout_reference", ControlExtension.TEXT)
                .putExtra("text_from extension", "Hello again, glasses"));
        assertTrue(glasses.runUntil(() -> ink(ITEM_0, 150, 0, 300, 40), 20000));
        extension.send(new Intent(CONTROL + "SEND_IMAGE")
                .putExtra("layout_reference", ControlExtension.IMAGE)
                .putExtra("data_uri", extension.uri(ControlExtension.HALF)));
        assertTrue(glasses.runUntil(() -> !ink(ITEM_0, 370, 40, 380, 60)
                && ink(ITEM_0, 320, 40, 330, 60) && ink(ITEM_0, 150, 0, 300, 40), 20000));

        // A list of two: the app asks for the items it shows, the extension sends them.
        extension.send(new Intent(CONTROL + "PROCESS_LAYOUT")
                .putExtra("data_xml_layout", ControlExtension.LAYOUT_LIST));
        assertTrue(glasses.runUntil(() -> !ink(ITEM_0, 0, 0, 419, 138), 20000));
        extension.send(new Intent(CONTROL + "LIST_COUNT")
                .putExtra("layout_reference", ControlExtension.LIST).putExtra("list_count", 2));
        extension.send(new Intent(CONTROL + "LIST_MOVE")
                .putExtra("layout_reference", ControlExtension.LIST)
                .putExtra("list_item_position", 0));
        String request = CONTROL + "LIST_REQUEST_ITEM";
        assertTrue(glasses.runUntil(() -> extension.received(request).size() >= 2, 20000));
        for (Intent asked : extension.received(request)) {
            int position = asked.getIntExtra("list_item_position", -1);
            extension.send(new Intent(CONTROL + "LIST_ITEM")
                    .putExtra("layout_reference", ControlExtension.LIST)
                    .putExtra("data_xml_layout", ControlExtension.LAYOUT_ROW)
                    .putExtra("list_item_position", position)
                    .putExtra("layout_data", new Parcelable[] {
                        text(ControlExtension.ROW_TEXT, "Item " + position)}));
        }
        assertTrue(glasses.runUntil(() -> ink(ITEM_0, 0, 0, 100, 40)
                && ink(ITEM_1, 0, 0, 100, 40), 20000));

        // A list count from an extension not in control leaves the list as it is: moving to the
        // first item again asks for no items anew.
        int asked = extension.received(request).size();
        ControlExtension other = ControlExtension.install(app, "com.example.other");
        other.send(new Intent(CONTROL + "LIST_COUNT")
                .putExtra("layout_reference", ControlExtension.LIST).putExtra("list_count", 5));
        extension.send(new Intent(CONTROL + "LIST_MOVE")
                .putExtra("layout_reference", ControlExtension.LIST)
                .putExtra("list_item_position", 0));
        glasses.runUntil(() -> false, 2000);
        assertEquals(asked, extension.received(request).size());
    }

    private static Bundle text(int view, String text) {
        Bundle data = new Bundle();
        data.putInt("layout_reference", view);
        data.putString("text_from extension", text);
        return data;
    }

    private static Bundle image(int view, String uri) {
        Bundle data = new Bundle();
        data.putInt("layout_reference", view);
        data.putString("data_uri", uri);
        return data;
    }

    /** Whether the object's image on the glasses has a light pixel in the rectangle. */
    private boolean ink(int objId, int left, int top, int right, int bottom) {
        byte[] image = glasses.image(objId);
        for (int y = top; image != null && y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((image[y * WIDTH + x] & 0xFF) > 128) {
                    return true;
                }
            }
        }
        return false;
    }
}
