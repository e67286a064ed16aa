package com.sonyericsson.j2.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.SortSettings;

import java.util.zip.Adler32;

/**
 * Base for an application's Aea: wraps its descriptive fields, forwards event queries to the event
 * provider by package name and tracks the widget image. Two instances are equal when their package
 * names match.
 */
public abstract class BaseAea implements Aea {

    private final int lwmId;

    private AhaIntentSender ahaIntentSender;
    protected String name = "";
    protected String packageName = "";
    private String iconUri = "";
    private String extensionKey;
    /**
     * One checksum instance is reused by every setWidgetBitmap and setWidgetImage call;
     * calcChecksum resets it before each use.
     */
    private final Adler32 mAdler32 = new Adler32();
    /**
     * Checksum of the last accepted widget image data, 0 until the first one. An update with the
     * same checksum is skipped.
     */
    private long mWidgetChecksum;

    protected final AhaImageFactory imageFactory;

    private AhaImage appLevelImage;

    private String appLevelImageUri;

    protected EventObserver eventObserver;

    protected final EventProvider eventProvider;
    private final SourceProvider sourceProvider;
    private String configurationActivity;
    private String configurationText;
    private ApiUsageConfig apiUsageConfig;
    private final SortSettings appSortSettings;

    protected AhaImage widgetImage;
    protected WidgetImageUpdateObserver widgetImageUpdateObserver;

    // Widget layouts
    private View mWidgetView = null;
    private Context mPackageContext = null;

    /**
     * Creates an instance of a BaseAea.
     * @param lwmId the LWM id of the BaseAea
     * @param apiUsageConfig the api usage configuration of the BaseAea
     * @param name the name of the BaseAea, should never be null or ""
     * @param packageName the package name of the BaseAea, should never be null or ""
     * @param appLevelImageUri the application level image URI, may be null
     * @param extensionKey the extension key of the BaseAea, may be null
     * @param configurationActivity the configuration activity of the BaseAea, may be null
     * @param configurationText the configuration text of the BaseAea, may be null
     * @param imageFactory the image factory
     * @param ahaIntentSender the intent sender used to broadcast intents to the application
     * @param eventProvider the event provider
     * @param sourceProvider the source provider
     * @param iconUri Icon image uri
     */
    public BaseAea(final int lwmId,
                   final ApiUsageConfig apiUsageConfig,
                   final String name,
                   final String packageName,
                   final String appLevelImageUri,
                   final String extensionKey,
                   final String configurationActivity,
                   final String configurationText,
                   final AhaImageFactory imageFactory,
                   final AhaIntentSender ahaIntentSender,
                   final EventProvider eventProvider,
                   final SourceProvider sourceProvider,
                   final String iconUri) {
        // Without sort settings, DUMMY_SORT_SETTINGS is used.
        this(lwmId, apiUsageConfig, name, packageName, appLevelImageUri, extensionKey,
                configurationActivity, configurationText, imageFactory, ahaIntentSender,
                eventProvider, sourceProvider, iconUri, SortSettings.DUMMY_SORT_SETTINGS);
    }

    /**
     * @param lwmId the LWM id of the BaseAea
     * @param apiUsageConfig the api usage configuration of the BaseAea
     * @param name the name of the BaseAea, should never be null or ""
     * @param packageName the package name of the BaseAea, should never be null or ""
     * @param appLevelImageUri the application level image URI, may be null
     * @param extensionKey the extension key of the BaseAea, may be null
     * @param configurationActivity the configuration activity of the BaseAea, may be null
     * @param configurationText the configuration text of the BaseAea, may be null
     * @param imageFactory the image factory
     * @param ahaIntentSender the intent sender used to broadcast intents to the application
     * @param eventProvider the event provider
     * @param sourceProvider the source provider
     * @param iconUri Icon image uri
     * @param appSortSettings the object for accessing the sorting settings of an BaseAea
     */
    public BaseAea(final int lwmId,
            final ApiUsageConfig apiUsageConfig,
            final String name,
            final String packageName,
            final String appLevelImageUri,
            final String extensionKey,
            final String configurationActivity,
            final String configurationText,
            final AhaImageFactory imageFactory,
            final AhaIntentSender ahaIntentSender,
            final EventProvider eventProvider,
            final SourceProvider sourceProvider,
            final String iconUri,
            final SortSettings appSortSettings) {
        this.appSortSettings = appSortSettings;
        this.lwmId = lwmId;
        this.ahaIntentSender = ahaIntentSender;
        this.imageFactory = imageFactory;
        this.eventProvider = eventProvider;
        this.sourceProvider = sourceProvider;
        this.configurationActivity = configurationActivity;
        this.configurationText = configurationText;
        this.apiUsageConfig = apiUsageConfig;
        this.appLevelImageUri = appLevelImageUri;
        // A null name, packageName or iconUri keeps the "" default, so their getters never return
        // null. appLevelImageUri and extensionKey are stored as given and may be null.
        if (name != null) {
            this.name = name;
        }
        if (packageName != null) {
            this.packageName = packageName;
        }
        if (iconUri != null) {
            this.iconUri = iconUri;
        }
        this.extensionKey = extensionKey;
        // This runs from the base constructor, before subclass field initializers, so
        // createEventObserver must not depend on subclass fields. A non-null observer needs a
        // non-null eventProvider.
        eventObserver = createEventObserver();
        if (eventObserver != null) {
            eventProvider.addObserver(eventObserver);
        }
    }

    @Override
    public void removeEventObserver() {
        // Removes only the observer added at construction; nothing happens when none was created.
        if (eventObserver != null) {
            eventProvider.removeObserver(eventObserver);
        }
    }

    /**
     * Creates an event observers to be used with the EventProvider. If the an
     * event observer is created, it should be added to the EventProvider. When
     * removeEventObserver is called it should be removed from the EventProvider.
     * @return the newly created EventObserver or null if no EventObserver should
     * be used
     */
    protected abstract EventObserver createEventObserver();

    @Override
    public int getLwmId() {
        return lwmId;
    }

    @Override
    public AhaImage getAppIconImage() {
        // The image is built once from appLevelImageUri. copy() clears it so the next call
        // rebuilds it from the new URI.
        if (appLevelImage == null) {
            appLevelImage = imageFactory.createAppLevelImage(appLevelImageUri);
        }
        return appLevelImage;
    }

    @Override
    public String getConfigurationActivity() {
        return configurationActivity;
    }

    @Override
    public Intent getConfigurationActivityIntent() {
        final Intent intent = new Intent();
        // ComponentName rejects a null class name, so this needs a non-null configurationActivity.
        intent.setComponent(new ComponentName(packageName, configurationActivity));
        return intent;
    }

    @Override
    public String getConfigurationText() {
        return configurationText;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public Event getEvent(final int index) {
        return eventProvider.getEvent(packageName, index);
    }

    @Override
    public String getExtensionKey() {
        return extensionKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public AhaImage getNameImage() {
        return imageFactory.createAppListNameTextImage(getName());
    }

    @Override
    public int getTotalEventCount() {
        final int count = eventProvider.getTotalEventCount(packageName);
        // Capped at 255; for example 300 events report as 255.
        return Math.min(255, count);
    }


    @Override
    public int getUnreadEventCount() {
        final int count = eventProvider.getUnreadEventCount(packageName);
        // Same cap as the total count.
        return Math.min(255, count);
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public AhaImage getWidgetImage() {
        // Built once. For the widget API it starts as an empty image from a null bitmap. For the
        // notification API it is drawn from this Aea. With neither API it stays null.
        if (widgetImage == null) {
            if (apiUsageConfig.usesWidgetApi()) {
                widgetImage = imageFactory.createWidgetImage((Bitmap) null);
            } else if (apiUsageConfig.usesNotificationApi()) {
                widgetImage = imageFactory.createWidgetImage(this);
            }
        }
        return widgetImage;
    }

    @Override
    public boolean isExtensionKeyMatching(final String extensionKey) {
        // A null key matches only a null key. A non-null key matches by equals.
        if (extensionKey == null && this.extensionKey == null) {
            return true;
        }
        if (extensionKey != null) {
            return extensionKey.equals(this.extensionKey);
        }
        return false;
    }

    @Override
    public void sendIntent(final Intent intent) {
        // Every outgoing intent is limited to this package and carries the extension key, which
        // may be null.
        intent.setPackage(packageName);
        intent.putExtra("extension_key", extensionKey);
        ahaIntentSender.sendBroadcast(intent);
    }

    @Override
    public void sendIntent(final String intentAction) {
        sendIntent(new Intent(intentAction));
    }

    @Override
    public void sendConnectionStatusIntent(final boolean isConnected) {
        // Connection status , connected = 1, disconnected = 0
        final Intent intent = new
            Intent("com.sonyericsson.extras.liveware.aef.registration.ACCESSORY_CONNECTION");
        intent.putExtra("connnection_status", isConnected ? 1 : 0);
        sendIntent(intent);
    }

    @Override
    public void sendSensorErrorIntent(final int sensorId) {
        // Send sensor error broadcast to the application
        final Intent intent = new Intent("com.sonyericsson.extras.aef.sensor.ERROR_MESSSAGE");
        intent.putExtra("error_code", 0);
        intent.putExtra("sensor_id", sensorId);
        sendIntent(intent);
    }

    @Override
    public void sendWidgetRefreshImageStartIntent() {
        // Only widget-API applications get refresh requests; otherwise nothing is sent.
        if (usesWidgetApi()) {
            sendIntent("com.sonyericsson.extras.aef.widget.START_REFRESH_IMAGE_REQUEST");
        }
    }

    @Override
    public void sendWidgetRefreshImageStopIntent() {
        if (usesWidgetApi()) {
            sendIntent("com.sonyericsson.extras.aef.widget.STOP_REFRESH_IMAGE_REQUEST");
        }
    }

    @Override
    public void setWidgetBitmap(final String uri) {
        // The checksum covers the URI string, not the image behind it. Sending the same URI again
        // is skipped even if the file changed.
        final long newCheckSum = calcChecksum(uri.getBytes());
        if (mWidgetChecksum != newCheckSum) {
            mWidgetChecksum = newCheckSum;
            widgetImage = imageFactory.createWidgetImage(uri);
            notifyWidgetImageUpdated();
        }
    }

    @Override
    public void setWidgetBitmap(final byte[] pngBytes) {
        // The checksum is taken before decoding, so bytes identical to the last ones are never
        // decoded again.
        final long newCheckSum = calcChecksum(pngBytes);
        if (mWidgetChecksum != newCheckSum) {
            mWidgetChecksum = newCheckSum;
            widgetImage =
                imageFactory.createWidgetImage(PngDecoder.decodeBytes(pngBytes));
            notifyWidgetImageUpdated();
        }
    }

    private long calcChecksum(final byte[] pngBytes) {
        // Without reset the value would continue from the previously checksummed data.
        mAdler32.reset();
        mAdler32.update(pngBytes);
        return mAdler32.getValue();
    }

    @Override
    public void setWidgetBitmap(final Bitmap bitmap) {
        setWidgetImage(imageFactory.createWidgetImage(bitmap));
    }

    /**
     * Set widget image.
     * @param ahaImage image to set.
     */
    public void setWidgetImage(final AhaImage ahaImage) {
        // Unlike the other setters, this stores the image even when the checksum is unchanged. For
        // notification-API applications the observer is always notified, so a changed image
        // notifies twice.
        widgetImage = ahaImage;
        // ahaImage must not be null.
        final long newCheckSum = calcChecksum(ahaImage.getImageData());
        if (mWidgetChecksum != newCheckSum) {
            mWidgetChecksum = newCheckSum;
            notifyWidgetImageUpdated();
        }
        if (usesNotificationApi()) {
            notifyWidgetImageUpdated();
        }
    }

    @Override
    public boolean usesControlApi() {
        return apiUsageConfig.usesControlApi();
    }

    @Override
    public boolean usesNotificationApi() {
        return apiUsageConfig.usesNotificationApi();
    }

    @Override
    public boolean usesSensorApi() {
        return apiUsageConfig.usesSensorApi();
    }

    @Override
    public boolean usesWidgetApi() {
        return apiUsageConfig.usesWidgetApi();
    }

    @Override
    public boolean isControlBackKey() {
        return apiUsageConfig.isControlBackInterrupt();
    }

    @Override
    public String getAppLevelImageUri() {
        return appLevelImageUri;
    }

    @Override
    public Source getFirstSource() {
        return sourceProvider.getFirstSourceByPackageName(packageName);
    }

    @Override
    public void markEventAsRead(final Event event) {
        eventProvider.markEventAsRead(event);
    }

    @Override
    public boolean equals(final Object o) {
        // A non-BaseAea argument fails the cast and yields false. Only packageName is compared.
        try {
            final BaseAea pc = (BaseAea) o;
            return pc != null && packageName.equals(pc.packageName);
        } catch (ClassCastException e) {
            // Do nothing. Return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public int getIndexOfFirstEventToShow() {
        return eventProvider.getIndexOfFirstEventToShow(packageName);
    }

    @Override
    public int getIndexOfEvent(final Event event) {
        return eventProvider.getIndexOfEvent(event);
    }

    @Override
    public ApiUsageConfig getApiUsageConfig() {
        return apiUsageConfig;
    }

    @Override
    public void copy(final Aea aea) {
        // Replaces the descriptive fields but keeps lwmId, the registered event observer, the
        // widget image and its checksum. appLevelImage is cleared so it is rebuilt from the new
        // URI.
        this.configurationActivity = aea.getConfigurationActivity();
        this.configurationText = aea.getConfigurationText();
        this.apiUsageConfig = aea.getApiUsageConfig();
        this.appLevelImageUri = aea.getAppLevelImageUri();
        this.name = aea.getName();
        this.packageName = aea.getPackageName();
        this.iconUri = aea.getIconUri();
        this.extensionKey = aea.getExtensionKey();
        this.appLevelImage = null;
    }

    private void generateWidgetImage() {
        // Only notification-API applications without the widget API are regenerated here.
        // Widget-API images come only from the application.
        if (!apiUsageConfig.usesWidgetApi()) {
            if (apiUsageConfig.usesNotificationApi()) {
                setWidgetImage(imageFactory.createWidgetImage(this));
            }
        }
    }

    @Override
    public void setWidgetImageUpdateObserver(final WidgetImageUpdateObserver observer) {
        this.widgetImageUpdateObserver = observer;
    }

    protected void notifyWidgetImageUpdated() {
        if (widgetImageUpdateObserver != null) {
            widgetImageUpdateObserver.widgetImageUpdated(this);
        }
    }

    /**
     * Refresh the widget image.
     */
    @Override
    public void refreshWidgetImage() {
        generateWidgetImage();
    }

    /**
     * @return the default sort order of the BaseAea.
     */
    @Override
    public int getDefaultSortOrder() {
        return Integer.MAX_VALUE - 1;
    }

    /**
     * @return the sort order of the BaseAea.
     */
    @Override
    public int getAppSortOrder() {
        // getDefaultSortOrder is the fallback passed in, so subclasses overriding it change this
        // result.
        return appSortSettings.getOrder(packageName, this.getDefaultSortOrder());
    }

    @Override
    public ControlAea getNoEvents() {
        return new NoEventsAea(this, imageFactory);
    }

    @Override
    public void onEventDataChanged(final Source source) {
        //Currently unused
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public void widgetSetLayout(final Context packageContext, 
            final int layout) {
        AhaLog.d("[WidgetLayout] widgetSetLayout: %08x", layout);
        mPackageContext = packageContext;
        // The view is inflated with no parent. The view and context are kept for widgetSendImage
        // and widgetSendText, which do nothing until this has run.
        mWidgetView = View.inflate(packageContext, layout, null);
        if (mWidgetView != null) {
            setWidgetImage(imageFactory.createWidgetImageFromLayout(mWidgetView));
        }
    }

    @Override
    public void widgetSendImage(final int resource, 
                                final String uri) {
        AhaLog.d("[WidgetLayout] widgetSendImage: %08x", resource);
        // Ignored until widgetSetLayout has inflated a layout.
        if (mWidgetView == null || mPackageContext == null) {
            // do nothing
        } else {
            final Bitmap bmp = PngDecoder.decodeUriString(mPackageContext, uri);
            final View v = mWidgetView.findViewById(resource);
            // Only an ImageView with this id is updated; any other id or view type is silently
            // ignored. The whole layout is then rendered again as the widget image.
            if (v != null && v instanceof ImageView) {
                ((ImageView) v).setImageBitmap(bmp);
                setWidgetImage(imageFactory.createWidgetImageFromLayout(mWidgetView));
            }
        }
    }

    @Override
    public void widgetSendText(final int resource, final String text) {
        AhaLog.d("[WidgetLayout] widgetSendText: %08x", resource);
        if (mWidgetView == null || mPackageContext == null) {
            // do nothing
        } else {
            final View v = mWidgetView.findViewById(resource);
            // Only a TextView with this id is updated; after the change the whole layout is
            // rendered again.
            if (v != null && v instanceof TextView) {
                ((TextView) v).setText(text);
                setWidgetImage(imageFactory.createWidgetImageFromLayout(mWidgetView));
            }
        }
    }
}
