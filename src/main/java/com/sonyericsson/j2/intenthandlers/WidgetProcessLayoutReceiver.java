/*
 * Applies a widget layout supplied by an extension. The intent gives the layout as an int resource
 * id. That id is resolved inside the extension's own package context, built from the stored
 * context and the Aea's package name, before both are handed to the Aea.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

public class WidgetProcessLayoutReceiver extends AeaIntentReceiver {

    private Context context;

    public WidgetProcessLayoutReceiver(Context context, AeaProvider aeaProvider) {
        super(aeaProvider);
        this.context = context;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {
        // A missing extra yields -1, which is passed on unchanged.
        int layoutXmlRef = intent
                .getIntExtra("data_xml_layout", -1);

        try {
            Context applicationContext = context.createPackageContext(aea
                    .getPackageName(), Context.CONTEXT_RESTRICTED);

            aea.widgetSetLayout(applicationContext, layoutXmlRef);

        }

        catch (PackageManager.NameNotFoundException e) {
            // An unknown package and any other exception are only logged, so the layout is skipped
            // and the exception does not leave onReceive.
            AhaLog.d("createControlAea", e);

        } catch (Exception e) {
            AhaLog.d("createControlAea", e);

        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.widget.PROCESS_LAYOUT");
    }

}
