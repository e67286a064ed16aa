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

/**
 * AEA of Setting Widget.<br>
 * This AEA is displayed from the last of the App list.
 */
public class SettingWidgetAea extends BaseAea {

    public static final String PACKAGE_NAME = "com.draratro.smarteyeglass.extension.SettingsWidget";

    public static final String ICON_URI = Uri.parse("android.resource://" + MisiAha.class.getPackage().getName() + "/" + R.drawable.ic_launcher).toString();

    private final Context mContext;

    /**
     * Constructor of SettingWidgetAea.
     * 
     * @param appLevelIconUri
     *            uri of icon to be shown when tile is scrolling
     * @param aahaImageFactory
     *            the image factory
     * @param eventProvider
     *            event provider
     * @param intentSender
     *            the intent sender
     * @param context
     *            application's context
     * @param sortSettings
     *            sort settings
     */
    public SettingWidgetAea(final String appLevelIconUri,
            final AhaImageFactory aahaImageFactory,
            final EventProvider eventProvider,
            final AhaIntentSender intentSender,
            final Context context,
            final SortSettings sortSettings) {
        super(
            0,
            new ApiUsageConfig(false, false, true, false, false),
            "Settings",
            PACKAGE_NAME,
            appLevelIconUri,
            null,
            null,
            null,
            aahaImageFactory,
            intentSender,
            eventProvider,
            null,
            ICON_URI,
            sortSettings);
        mContext = context;
    }

    @Override
    protected EventObserver createEventObserver() {
        // No event observer is supplied for this widget.
        return null;
    }

    @Override
    public void refreshWidgetImage() {
        // Nothing to do here.
    }

    @Override
    public int getAppSortOrder() {
        // Largest int, so that any ordering by this value places the widget after every other app,
        // matching its place at the end of the list.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getName() {
        // Looked up on each call, so the shown name follows the current locale rather than the
        // fixed "Settings" passed to the superclass.
        return mContext.getString(R.string.settings_extension_name);
    }

    @Override
    public String getDescription() {
        return mContext.getString(R.string.settings_extension_description);
    }

    @Override
    public boolean isInternal() {
        return true;
    }

}
