/*
 * Describes an extension application card, one per extension, identified by its lwm id and
 * extension key. It declares which extension APIs the card uses and exposes the events gathered
 * from its Sources, with read and unread counts and position lookup. It also covers the widget
 * image, which can be set from a Bitmap, raw bytes or a path, with observers for image updates.
 * Further members send intents back to the extension and report sort order.
 */
package com.sonyericsson.j2.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sonyericsson.j2.ApiUsageConfig;

/**
 * An extension application card, holding the events (notifications) of its underlying Sources.
 *
 * @see Event
 * @see Source
 */
public interface Aea {

    /**
     * Callback invoked when a Source's events change, so the card can refresh its event data.
     */
    public void onEventDataChanged(Source source);

    public int getLwmId();

    public String getName();

    public String getExtensionKey();

    public boolean usesNotificationApi();

    public boolean usesControlApi();

    public boolean usesSensorApi();

    public boolean usesWidgetApi();

    /**
     * Lets callers test for a match against a given key without reading getExtensionKey
     * themselves.
     */
    public boolean isExtensionKeyMatching(String extensionKey);

    public Intent getConfigurationActivityIntent();

    public String getConfigurationActivity();

    public String getConfigurationText();

    public String getDescription();

    public String getPackageName();

    public ApiUsageConfig getApiUsageConfig();

    public boolean isInternal();

    public String getIconUri();

    public AhaImage getNameImage();

    public AhaImage getAppIconImage();

    public AhaImage getWidgetImage();

    public void widgetSendText(int widgetId, String text);

    public void widgetSendImage(int widgetId, String imageUri);

    public void widgetSetLayout(Context context, int layoutId);

    public void refreshWidgetImage();

    public String getAppLevelImageUri();

    public ControlAea getNoEvents();

    public int getTotalEventCount();

    public int getUnreadEventCount();

    public Event getEvent(int position);

    public int getIndexOfEvent(Event event);

    public int getIndexOfFirstEventToShow();

    public void markEventAsRead(Event event);

    public boolean isControlBackKey();

    public Source getFirstSource();

    /**
     * Two overloads: one takes only an action string, the other a fully built Intent.
     */
    public void sendIntent(String action);

    public void sendIntent(Intent intent);

    public void setWidgetImageUpdateObserver(WidgetImageUpdateObserver observer);

    public void sendWidgetRefreshImageStartIntent();

    public void sendWidgetRefreshImageStopIntent();

    public void removeEventObserver();

    /**
     * Three overloads accept the widget image as a decoded Bitmap, as encoded bytes, or as a path
     * string.
     */
    public void setWidgetBitmap(Bitmap bitmap);

    public void setWidgetBitmap(byte[] buffer);

    public void setWidgetBitmap(String path);

    /**
     * Copies state from another Aea into this one.
     */
    public void copy(Aea app);

    public void sendSensorErrorIntent(int errorCode);

	public void sendConnectionStatusIntent(boolean connectionStatus);

    public int getAppSortOrder();

    public int getDefaultSortOrder();

}
