package com.sonyericsson.j2.contentobservers;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.AeaProvider;

/**
 * Refreshes the AEA list when the extensions registered in the LWM change.
 */
public class ExtensionsContentObserver extends ContentObserver {

    private final ContentResolver contentResolver;
    private final AeaProvider aeaProvider;

    /**
     * @param handler the handler onChange runs on
     * @param contentResolver the resolver to register with
     * @param aeaProvider the provider to refresh
     */
    public ExtensionsContentObserver(Handler handler, ContentResolver contentResolver,
            AeaProvider aeaProvider) {
        super(handler);
        this.contentResolver = contentResolver;
        this.aeaProvider = aeaProvider;
    }

    /**
     * Observes the extension table and every row under it.
     */
    public void register() {
        contentResolver.registerContentObserver(Registration.Extension.URI, true, this);
    }

    public void unregister() {
        contentResolver.unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        AhaLog.d("Extensions changed");
        aeaProvider.refresh();
    }
}
