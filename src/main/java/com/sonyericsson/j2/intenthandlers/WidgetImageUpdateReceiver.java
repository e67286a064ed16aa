/*
 * Updates the bitmap shown on an Aea's widget from an image-update intent, taking the image from
 * the intent's extras.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

public class WidgetImageUpdateReceiver extends AeaIntentReceiver {

    public WidgetImageUpdateReceiver(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // image is supplied either as raw bytes or as a uri
        byte[] imageData = intent
                .getByteArrayExtra("widget_image_data");
        String pngFileUri = intent
                .getStringExtra("widget_image_uri");

        // Raw bytes take priority when both extras are present, and the uri is used only when no
        // byte array is supplied. An intent with neither extra is only logged and makes no bitmap
        // call.
        if (imageData != null) {
            aea.setWidgetBitmap(imageData);
        } else if (pngFileUri != null) {
            aea.setWidgetBitmap(pngFileUri);
        } else {
            AhaLog.d("Skipped widget image, no image data supplied.");

        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.widget.IMAGE_UPDATE");
    }

}
