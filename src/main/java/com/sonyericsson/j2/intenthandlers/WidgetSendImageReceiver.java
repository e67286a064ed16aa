/*
 * Forwards an image for one widget layout element to the Aea, naming the element by its layout
 * reference and giving the image as a uri string.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

public class WidgetSendImageReceiver extends AeaIntentReceiver {

    public WidgetSendImageReceiver(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // Missing extras reach the Aea as -1 and null, with no check made here.
        int imageReference = intent.getIntExtra(
                "layout_reference", -1);
        String imageUri = intent
                .getStringExtra("widget_image_uri");

        aea.widgetSendImage(imageReference, imageUri);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.widget.SEND_IMAGE");
    }

}
