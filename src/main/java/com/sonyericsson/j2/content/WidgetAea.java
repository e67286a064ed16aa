package com.sonyericsson.j2.content;

import android.content.Intent;

import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.SortSettings;

/**
 * Represents an AEA application in Liveware Manager compatible smart accessories and
 * abstracts the communication between the application and Liveware Manager using intents.
 * Widget APIs
 * <ul>
 * <li>updating the shown widget</li>
 * <li>querying the accessory about its screen width and screen height</li>
 * </ul>
 */
public abstract class WidgetAea extends LwmAea {
    /**
     * The widget key added to outgoing intents when the widget API is used.
     */
    private String widgetkey = null;
    /**
     * Sent as "instance_id" beside the widget key. LwmAeaProvider passes the extension's row
     * position.
     */
    private int instanceId;

    /**
     * Initializes a new WidgetAea instance.
     * @param lwmId the LWM ID for this extension
     * @param apiUsageConfig
     * @param name the human readable name of this Aea
     * @param packageName The package name of this Aea
     * @param appLevelImageUri
     * @param extensionKey The unique key of this Aea
     * @param configurationActivity
     * @param configurationText
     * @param imageFactory the image factory used for creating widget images
     * @param ahaIntentSender
     * @param eventProvider
     * @param sourceProvider
     * @param iconUri
     * @param appSortSettings Per application sort settings
     * @param widgetkey The widget key name.
     * @param instanceId
     */
    public WidgetAea(int lwmId, ApiUsageConfig apiUsageConfig, String name, String packageName,
            String appLevelImageUri, String extensionKey, String configurationActivity, String configurationText,
            AhaImageFactory imageFactory, AhaIntentSender ahaIntentSender,
            EventProvider eventProvider, SourceProvider sourceProvider, String iconUri,
            SortSettings appSortSettings, String widgetkey, int instanceId) {
        super(lwmId, apiUsageConfig, name, packageName, appLevelImageUri, extensionKey, configurationActivity,
                configurationText, imageFactory, ahaIntentSender, eventProvider, sourceProvider,
                iconUri,
                appSortSettings);

        this.widgetkey = widgetkey;
        this.instanceId = instanceId;

    }

    @Override
    public void sendIntent(Intent intent) {
        // put the widgetkey only in case of using widgets api
        if (usesWidgetApi() && widgetkey != null) {
            intent.putExtra("key", widgetkey);
            intent.putExtra("instance_id", instanceId);
        }
        super.sendIntent(intent);
    }

}
