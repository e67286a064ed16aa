/*
 * Forwards text for one widget layout element to the Aea, naming the element by its layout
 * reference and taking the value from the intent's text extra.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

public class WidgetSendTextReceiver extends AeaIntentReceiver {

    public WidgetSendTextReceiver(AeaProvider aeaProvider) {
        super(aeaProvider);
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {

        // A missing reference arrives as -1 and missing text as null, and both are passed on
        // without checks.
        int textReference = intent.getIntExtra(
                "layout_reference", -1);
        String textValue = intent
                .getStringExtra("text_from extension");

        aea.widgetSendText(textReference,textValue);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.widget.SEND_TEXT");
    }

}
