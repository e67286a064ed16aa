package com.sonyericsson.j2;

import com.sonyericsson.j2.content.Aea;

import java.util.List;
import java.util.Set;

/**
 * Persistent settings, mostly keyed by extension package name: widget and extension enable flags,
 * notification, TTS and event flow filters, and app order. There are also global TTS and call
 * notification switches and two separate event id markers, last fetched and last notified.
 * Observers are told of widget, extension, TTS language, call notification and event flow changes.
 */
public interface AhaSettings {
    /**
     * Reset all settings to factory default values.
     */
    void reset();

    /**
     * Get a generic integer setting.
     *
     * @param key the setting key
     * @return the setting value.
     */
    int getIntSetting(int key);

    /**
     * Store a generic integer setting.
     *
     * @param key the setting key
     * @param value the new value
     */
    void setIntSetting(int key, int value);

    /**
     * Check if tts is enabled.
     * @return true if tts is enabled.
     */
    boolean isTtsEnabled();

    /**
     * Enable or disable tts.
     * @param enable if true, tts will be enabled.
     */
    void enableTts(boolean enable);

    /**
     * Get currently set tts language.
     *
     * @return A string representing the currently set tts language.
     */
    String getTtsLanguage();

    /**
     * Notifier for setting changes.
     */
    interface AhaSettingsObserver {
        /**
         * A notification from the settings that a widget for the
         * provided packageName was enabled/disabled.
         *
         * @param packageName the package name for the provider aea.
         */
        void onWidgetEnabledDisabled(String packageName);

        /**
         * A notification from the settings that a extension for the
         * provided packageName was enabled/disabled.
         *
         * @param packageName the package name for the provided aea.
         */
        void onAeaEnabledDisabled(String packageName);

        /**
         * Called when the tts language settings is changed.
         */
        void onTtsLanguageChanged();

        /**
         * Called when the show call notification settings is changed.
         */
        void onCallNotificationChanged();

        /**
         * Called when the AEA filter settings (ShowAeaInNewEventFlow) has changed.
         * @param aeaPackageName
         */
        void onShowAeaInNewEventFlowChanged(String aeaPackageName);
    }

    /**
     * Add an AhaSettingsObserver.
     * @param observer the observer to add.
     */
    void addObserver(AhaSettingsObserver observer);

    /**
     * Check is a widget belonging to an unspecified Aea with the provided <code>packageName</code> is enabled.
     * @param packageName the package name for an Aea
     * @return true if its widget's enabled otherwise false.
     */
    boolean isWidgetEnabled(String packageName);

    /**
     * Enable or disable widget.
     * @param packageName the package name for the aea.
     * @param enable True to enable, false to disable the widget.
     */
    void enableWidget(String packageName, boolean enable);

    /**
     * Check if the extension is enabled.
     * @param packageName the package name of the application
     * @return true if the extension is enabled.
     */
    boolean isAeaEnabled(String packageName);

    /**
     * Enable or disable AEA.
     * @param packageName the package name for the aea.
     * @param enable true to enable, false to disable the aea.
     */
    void enableAea(String packageName, boolean enable);

    /**
     * Check if notifications are enabled for the extension.
     * @param packageName the package name for the aea.
     * @return true if notifications are enabled.
     */
    boolean isNotificationEnabled(String packageName);

    /**
     * Did the phone receive a widget enable/disable before.
     * @param packageName the package name for the aea.
     * @return true if this phone has received a widget enable/disable for this widget.
     */
    boolean isWidgetEnabledSet(String packageName);

    /**
     * Set app order.
     * @param packageName the package name.
     * @param order The new order.
     */
    void setAppOrder(String packageName, int order);

    /**
     * Set app order for all packageName in provided list.
     */
    void setAppOrder(List<Aea> aeas);

    /**
     * Update all settings with removed app order for provided package name.
     * @param packageName the package name for the aea.
     */
    void removeAppOrder(String packageName);

    /**
     * Update all settings to remove access related to provided package name.
     * @param packageName the package name for the aea.
     */
    void removeAea(String packageName);

    /**
     * Get app sort order.
     * @return the sort order settings.
     */
    SortSettings getAppSortSettings();

    /**
     * Check if call notification are enabled.
     * @return true if enabled false if not.
     */
    boolean isCallNotificationEnabled();

    /**
     * Check is a Aea extension is enabled for TTS notifications.
     * @param packageName name of the extension
     * @return true if extension is enabled for TTS notifications.
     */
    boolean isTtsExtensionEnabled(String packageName);

    /**
     * Check if this Aea should be shown in new event flow.
     *
     * @param packageName package name for the extension
     * @return true if the Aea should be shown, false otherwise.
     */
    boolean isAeaShownInNewEventFlow(String packageName);

    /**
     * Retrieve all added aea package names that needs to be excluded from event stream.
     *
     * @return List of all aea package names that needs to be excluded from event stream.
     */
    List<String> getPackageNamesExcludedFromEventFlow();

    /**
     * @param eventId the last fetched event id.
     */
    void setLastFetchedEventId(int eventId);

    /**
     * @param eventId the last notified event id.
     */
    void setLastNotifiedEventId(int eventId);

    /**
     * @return the last fetched event id.
     */
    int getLastFetchedEventId();

    /**
     * @return the last notified event id.
     */
    int getLastNotifiedEventId();

    /**
     * Retrieves all aea package names that have been excluded by user.
     *
     * @return A list of all non-enabled package names.
     */
    List<String> getDisabledAeaPackageNames();

    /**
     * Removes settings for package names that don't match the provided set.
     *
     * @param aeaSet - set of package names to match against
     */
    void removeNonMatchingPackageNames(Set<String> aeaSet);

}
