/*
 * A placeholder Aea whose methods return null, zero, false or an empty string, or ignore their
 * arguments. Only the widget image does real work. getWidgetImage picks one of two text images,
 * depending on whether the provider's app list is empty, and builds each image lazily on first
 * use. refreshWidgetImage drops both cached images so the next call builds them again. Among the
 * usesXxxApi queries, only usesWidgetApi returns true.
 */
package com.sonyericsson.j2.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.R;

public class EmptyAea implements Aea {

    private final AhaImageFactory mImageFactory;
    private final AeaProvider mAeaProvider;

    /**
     * Built only when the app list is non-empty; null until then or after a refresh.
     */
    private AhaImage mNoWidgetsImage;

    /**
     * Built only when the app list is empty; null until then or after a refresh.
     */
    private AhaImage mNoWidgetsOrAppsImage;

    public EmptyAea(AhaImageFactory imageFactory, AeaProvider aeaProvider) {
        mAeaProvider = aeaProvider;
        mImageFactory = imageFactory;
        // Both caches start null, so this call only sets them to null again.
        refreshWidgetImage();
    }

    public Event getEvent(int pos) {
        return null;
    }

    public AhaImage getWidgetImage() {
        // The choice is made on every call, so a change in the app list switches images. Example:
        // an empty list returns the no_control_apps_available text image.
        if (mAeaProvider.getAppList().size() == 0) {
            if (mNoWidgetsOrAppsImage == null) {
                mNoWidgetsOrAppsImage = mImageFactory
                        .createWidgetTextImage(R.string.no_control_apps_available);
            }
            return mNoWidgetsOrAppsImage;
        } else {
            if (mNoWidgetsImage == null) {
                mNoWidgetsImage = mImageFactory.createWidgetTextImage(
                        R.string.no_widgets_available);
            }
            return mNoWidgetsImage;
        }
    }

    public int getIndexOfFirstEventToShow() {
        return 0;
    }

    /**
     * This is the only usesXxxApi query that returns true.
     */
    public boolean usesWidgetApi() {
        return true;
    }

    public boolean usesControlApi() {
        return false;
    }

    /**
     * The fully qualified class name stands in for a package name.
     */
    public String getPackageName() {
        return getClass().getName();
    }

    public AhaImage getNameImage() {
        return null;
    }

    public boolean usesNotificationApi() {
        return false;
    }

    public String getIconUri() {
        return null;
    }

    public String getAppLevelImageUri() {
        return null;
    }

    public int getLwmId() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public boolean usesSensorApi() {
        return false;
    }

    public int getUnreadEventCount() {
        return 0;
    }

    public Source getFirstSource() {
        return null;
    }

    public void markEventAsRead(Event event) {
    }

    public void setWidgetBitmap(Bitmap bmp) {

    }

    public void setWidgetBitmap(byte[] data) {

    }

    public void setWidgetBitmap(String uri) {

    }

    public void widgetSetLayout(Context context, int resid) {
    }

    public void widgetSendImage(int layoutReference, String uri) {
    }

    public void widgetSendText(int layoutReference, String text) {
    }

    public void sendWidgetRefreshImageStopIntent() {
    }

    public void sendWidgetRefreshImageStartIntent() {
    }

    public void sendSensorErrorIntent(int sensorId) {
    }

    public void sendIntent(Intent intent) {
    }

    public void sendIntent(String intent) {
    }

    public boolean isControlBackKey() {
        return false;
    }

    public boolean isExtensionKeyMatching(String key) {
        return false;
    }

    public void handleTouch(int type, int x, int y) {
    }

    public void removeEventObserver() {
    }

    public void copy(Aea a) {
    }

    public ApiUsageConfig getApiUsageConfig() {
        return null;
    }

    public Intent getConfigurationActivityIntent() {
        return null;
    }

    public String getConfigurationActivity() {
        return null;
    }

    public int getTotalEventCount() {
        return 0;
    }

    public void setWidgetImageUpdateObserver(WidgetImageUpdateObserver observer) {
    }

    /**
     * Returns an empty string, whereas getName and getConfigurationText return null, so callers
     * must handle both.
     */
    public String getDescription() {
        return "";
    }

    public String getConfigurationText() {

        return null;
    }

    public String getExtensionKey() {
        return null;
    }

    /**
     * The next getWidgetImage call rebuilds the image from the current string resources.
     */
    @Override
    public void refreshWidgetImage() {
        mNoWidgetsImage = null;
        mNoWidgetsOrAppsImage = null;
    }

    @Override
    public int getDefaultSortOrder() {
        return 0;
    }

    @Override
    public int getAppSortOrder() {
        return 0;
    }

    @Override
    public void sendConnectionStatusIntent(boolean isConnected) {
    }

    public ControlAea getNoEvents() {
        return null;
    }

    public void onEventDataChanged(Source source) {
    }

    public int getIndexOfEvent(Event event) {
        return 0;
    }

    public AhaImage getAppIconImage() {
        return null;
    }

    public AhaImage getAppIconBwImage() {
        return null;
    }

    public boolean isInternal() {
        return false;
    }
}
