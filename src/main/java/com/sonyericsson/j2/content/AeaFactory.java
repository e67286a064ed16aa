/*
 * Declares how Aea instances are built. createNewAea builds a standard card. createNewWidgetAea
 * builds a widget card, which also takes an app-level image URI and a default sort order. Two
 * further methods build the new-events and empty widgets.
 */
package com.sonyericsson.j2.content;

import android.content.Context;

import com.sonyericsson.j2.ApiUsageConfig;

public interface AeaFactory {

    Aea createNewAea(int aLwmId,
                     String aName,
                     String aPackageName,
                     ApiUsageConfig aUsageConfig,
                     String aExtensionKey,
                     String aDescription,
                     String aIconUri,
                     String aConfigurationActivity,
                     String aConfigurationText);

    Aea createNewWidgetAea(int aLwmId,
                    String aName,
                    String aPackageName,
                    ApiUsageConfig usageConfig,
                    String aExtensionKey,
                    String aDescription,
                    String aIconUri,
                    String aConfigurationActivity,
                    String aConfigurationText,
                    String aAppLevelImageUri,
                    int    aDefaultSortOrder);

    NewEventsAea createNewEventsWidget(Context context);

    /**
     * The empty widget receives the AeaProvider.
     */
    EmptyAea createEmptyWidget(final AeaProvider aeaProvider);

    /**
     * Fixed package name and display name used to identify the empty widget.
     */
    public static final String EMPTY_WIDGET_PACKAGE_NAME = "com.sonyericsson.extras.smartwatch.emptywidget";
    public static final String EMPTY_WIDGET_NAME = "Empty Widget";
}
