/*
 * Registers a Camera entry with the framework as an internal extension that draws no widget image
 * and observes no events. The constructor passes fixed identity values and the icon URI to
 * BaseAea, and keeps the Context only to look up the localized name. Its sort order is one above
 * HomeWidgetAea's, so the two never share a value.
 */
package com.draratro.smarteyeglass.extension;

import android.content.Context;
import android.net.Uri;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.SortSettings;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.BaseAea;
import com.sonyericsson.j2.content.EventObserver;
import com.sonyericsson.j2.content.EventProvider;

public class CameraWidgetAea extends BaseAea {

    public static final String PACKAGE_NAME = "com.draratro.smarteyeglass.extension.CameraWidget";

    private final Context mContext;

    public static final String ICON_URI = Uri
            .parse("android.resource://" + MisiAha.class.getPackage().getName() + "/"
                    + R.drawable.misi_dummy_camera_icon)
            .toString();


    public CameraWidgetAea(String appLevelIconUri, AhaImageFactory imageFactory,
            EventProvider eventProvider, AhaIntentSender ahaIntentSender, Context context,
            SortSettings appSortSettings) {
        // These usage flags differ from HomeWidgetAea's only in the second value, which is false
        // here.
        super(0,
                new ApiUsageConfig(false, false, true, false, false),
                "Camera",
                PACKAGE_NAME,
                appLevelIconUri,
                null,
                null,
                null,
                imageFactory,
                ahaIntentSender,
                eventProvider,
                null,
                ICON_URI,
                appSortSettings
                );
        mContext = context;

    }

    @Override
    protected EventObserver createEventObserver() {
        return null;
    }

    @Override
    public String getName() {
        return mContext.getString(R.string.camera_extension_name);
    }

    @Override
    public void refreshWidgetImage() {
    }

    @Override
    public int getAppSortOrder() {
        return Integer.MIN_VALUE + 1;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

}
