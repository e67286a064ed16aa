/*
 * Subclasses BaseAea only to choose its event observer and provide a readable name. When the
 * configuration uses the notification API but not the widget API, the observer rebuilds the widget
 * image on each of the four event-change callbacks. Otherwise it returns no observer (null).
 * EventProvider delivers every source's changes to every observer, so the rebuild step keeps only
 * changes that come from this AEA's own package.
 */
package com.sonyericsson.j2.content;

import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.SortSettings;

/**
 * An AEA that regenerates its widget image when the events of its package change,
 * if it uses the notification API but not the widget API.
 * 
 */
public class LwmAea extends BaseAea {

    public LwmAea(int aeaHandle, ApiUsageConfig apiUsageConfig, final String name, final String packageName,
            final String registrationInfoImageFilename, final String extensionKey, final String configurationActivity,
            final String configurationText, final AhaImageFactory imageFactory,
            AhaIntentSender ahaIntentSender, final EventProvider eventProvider, final SourceProvider sourceProvider,
            final String assetsIconFilename, final SortSettings appSortSettings) {
        super(aeaHandle, apiUsageConfig, name, packageName, registrationInfoImageFilename, extensionKey,
                configurationActivity, configurationText, imageFactory, ahaIntentSender, eventProvider, sourceProvider,
                assetsIconFilename, appSortSettings);
    }

    @Override
    protected EventObserver createEventObserver() {
        // Both checks must hold; an AEA that also uses the widget API, or uses no notification
        // API, gets null.
        if (usesNotificationApi() && !usesWidgetApi()) {
            return new EventObserver() {

                @Override
                public void onUnreadEventsAdded(final Source src) {
                    generateNewWidgetImage(src);
                }

                @Override
                public void onOldEventsAddedOrDeleted(final Source src) {
                    generateNewWidgetImage(src);
                }

                @Override
                public void onUnreadCountChanged(final Source src) {
                    generateNewWidgetImage(src);
                }

                @Override
                public void onAllEventsDeleted(final Source src) {
                    generateNewWidgetImage(src);
                }

                @Override
                public String toString() {
                    // EventProvider logs each observer with %s before notifying it, so this makes
                    // those log lines show the AEA name.
                    return getName();
                }
            };
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
    
    /**
     * @param src An Event source that changed.
     */
    private void generateNewWidgetImage(final Source src) {
        // src is never null here because EventProvider's notify methods return early on a null
        // source. Changes from other packages are ignored, so only this AEA's own events trigger a
        // rebuild.
        if (src.getPackageName().equals(packageName)) {
            // The image is replaced before notifyWidgetImageUpdated runs, so anything reacting to
            // that notification sees the new image.
            this.widgetImage = this.imageFactory.createWidgetImage(this);
            AhaLog.d("New widget image was generated for %s.", this.name);
            notifyWidgetImageUpdated();
        }
    }
}
