package com.sonyericsson.j2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sonyericsson.j2.content.Aea;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings persisted in shared preferences.
 * This class is responsible for persisting settings in non-volatile memory
 * and register as a preference change listener.
 */
public abstract class StoredAhaSettings implements AhaSettings {

    /**
     * Action of the broadcast sent by reset(); the broadcast is limited to this application's own
     * package.
     */
    public static final String PREF_REFLESH_INTENT = "com.draratro.smarteyeglass.PREF_REFLESH";

    /** Shared preferences file name. */
    private static final String PREFS_NAME = "_preferences";
    /** Shared preferences file name for list of extensions. */
    private static final String EXTENSION_PREFS_NAME = "extensions";
    /** Shared preferences file name for app order settings. */
    private static final String APP_ORDER_PREFS_NAME = "appOrderPref";


    /** Preference key for last fetched event id. */
    private static final String LAST_FETCHED_EVENT_ID = "lastFetchedEventId";
    /** Preference key for last notified event id. */
    private static final String LAST_NOTIFIED_EVENT_ID = "lastNotifiedEventId";

    /** <code>Context</code> used for retrieving and holding on to shared preferences. */
    protected final Context context;

    /** The package names mapped by the extensions preferences. */
    private Map<SharedPreferences, String> pkgNamesByPreferences;

    /** Key, read from resources, for the extension pref that determines whether an AEA is enabled. */
    private final String ENABLE_AEA_PREF_KEY;

    /** Key, read from resources, for the extension pref that determines if to exclude an AEA
     *  from the new event flow. */
    private final String SHOW_IN_NEW_EVENT_FLOW_KEY;

    /** Key, read from resources, for the extension pref that determines if to disable Notification API */
    private final String NOTIFICATION_PREF_KEY;

    /** Will be used whenever any extension preferences change. */
    private final SharedPreferences.OnSharedPreferenceChangeListener extensionPreferencesChangeListener;

    /** Listener for changes in the general settings. */
    private final GeneralSettingsChangeListener mGeneralSettingsChangeListener;

    /** Application's shared preferences. */
    protected final SharedPreferences settings;

    /** Settings observers to be notified on settings changes. */
    protected final LinkedList<AhaSettingsObserver> settingsObservers;
    private final StoredSortSettings appSortSettings;


    /**
     * Reads the preference keys from resources, opens the general settings and starts observing
     * the preferences of every extension already listed as installed.
     */
    public StoredAhaSettings(final Context context) {
        this.context = context;
        ENABLE_AEA_PREF_KEY = this.context.getString(R.string.enable_aea_pref_key);
        SHOW_IN_NEW_EVENT_FLOW_KEY = this.context.getString(R.string.show_in_new_event_flow_key);

        NOTIFICATION_PREF_KEY = this.context.getString(R.string.notify_pref_key);

        // The file name is the package name plus PREFS_NAME, e.g. "a.b" gives "a.b_preferences".
        this.settings = this.context.getSharedPreferences(context.getPackageName() + PREFS_NAME, Context.MODE_PRIVATE);

        // Add a reference for each installed extension preferences to the listener.
        this.pkgNamesByPreferences = new HashMap<SharedPreferences, String>();
        this.extensionPreferencesChangeListener = new ExtensionPreferencesChangeListener();
        // Each key of the extensions file is a package name; the stored value is never read.
        for (final String installedExtensionPkgName : getInstalledExtensionsPreferences().getAll().keySet()) {
            addExtensionSettingsObserver(installedExtensionPkgName);
        }

        this.settingsObservers = new LinkedList<AhaSettingsObserver>();
        appSortSettings = new StoredSortSettings(context.getSharedPreferences(APP_ORDER_PREFS_NAME, Context.MODE_PRIVATE));

        // Set up the listener for general preferences.
        mGeneralSettingsChangeListener = new GeneralSettingsChangeListener();
        settings.registerOnSharedPreferenceChangeListener(mGeneralSettingsChangeListener);
    }

    /**
     * Maps the preferences object back to its package name so the single shared listener can tell
     * which extension changed. The listener is kept in a field because SharedPreferences holds its
     * listeners only weakly.
     */
    private void addExtensionSettingsObserver(final String packageName) {
        AhaLog.d("Adding extension settings observer for %s.", packageName);
        final SharedPreferences extensionPreferences = getExtensionPreferences(packageName);
        this.pkgNamesByPreferences.put(extensionPreferences, packageName);
        extensionPreferences.registerOnSharedPreferenceChangeListener(this.extensionPreferencesChangeListener);
    }

    /**
     * Send notification of settings changes to the observers.
     * @param pkgName The package name of the changed settings
     * @param key The changed key, will determine the notified method
     */
    protected synchronized void notifyExtensionSettingsObservers(final String pkgName, final String key) {
        // Only the enable key and the show-in-new-event-flow key reach observers; any other
        // changed key, including the notification key, is ignored.
        if (key.equals(ENABLE_AEA_PREF_KEY)) {
            for (AhaSettingsObserver settingsObserver : this.settingsObservers) {
                settingsObserver.onAeaEnabledDisabled(pkgName);
            }
        } else if (key.equals(SHOW_IN_NEW_EVENT_FLOW_KEY)) {
            for (AhaSettingsObserver settingsObserver : this.settingsObservers) {
                settingsObserver.onShowAeaInNewEventFlowChanged(pkgName);
            }
        }
    }

    @Override
    public synchronized void addObserver(final AhaSettingsObserver aea) {
        if (!this.settingsObservers.contains(aea)) {
            this.settingsObservers.add(aea);
        }
    }

    @Override
    public boolean isAeaEnabled(final String packageName) {
        // Defaults to true, so an extension with no stored flag counts as enabled. The lookup also
        // registers an unknown package as installed.
        return getExtensionPreferences(packageName).getBoolean(ENABLE_AEA_PREF_KEY, true);
    }

    @Override
    public abstract boolean isWidgetEnabled(String pkgName);

    @Override
    public abstract void enableWidget(String pkgName, boolean isEnabled);

    @Override
    public abstract boolean isWidgetEnabledSet(String pkgName);

    @Override
    public void enableAea(final String packageName, final boolean isEnabled) {
        // The lookup registers the package first if it is unknown, so enabling or disabling a new
        // package also adds it to the installed list.
        final SharedPreferences.Editor editor = getExtensionPreferences(packageName).edit();
        editor.putBoolean(ENABLE_AEA_PREF_KEY, isEnabled);
        editor.commit();
    }

    @Override
    public void setAppOrder(String pkgName, int sequence) {
        appSortSettings.setOrder(pkgName, sequence);
    }

    @Override
    public void setAppOrder(List<Aea> aeaList) {
        appSortSettings.setOrder(aeaList);
    }

    @Override
    public void removeAppOrder(String pkgName) {
        appSortSettings.removeOrder(pkgName);
    }

    @Override
    public boolean isNotificationEnabled(String pkgName) {
        return getExtensionPreferences(pkgName).getBoolean(NOTIFICATION_PREF_KEY, true);
    }

    /**
     * At this level call notifications and TTS always report off, enableTts stores nothing and the
     * TTS language is null.
     */
    @Override
    public boolean isCallNotificationEnabled() {
        return false;
    }

    @Override
    public boolean isTtsEnabled() {
        return false;
    }

    @Override
    public void enableTts(boolean isEnabled) {
    }

    @Override
    public boolean isTtsExtensionEnabled(String pkgName) {
        return false;
    }

    @Override
    public String getTtsLanguage() {
        return null;
    }

    @Override
    public void setLastFetchedEventId(final int eventId) {
        final SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt(LAST_FETCHED_EVENT_ID, eventId);
        editor.commit();
    }

    @Override
    public int getLastFetchedEventId() {
        // Returns 0 until an id is stored, and again after reset clears the general settings.
        return this.settings.getInt(LAST_FETCHED_EVENT_ID, 0);
    }

    @Override
    public void setLastNotifiedEventId(final int eventId) {
        final SharedPreferences.Editor editor = this.settings.edit();
        editor.putInt(LAST_NOTIFIED_EVENT_ID, eventId);
        editor.commit();
    }

    @Override
    public int getLastNotifiedEventId() {
        return this.settings.getInt(LAST_NOTIFIED_EVENT_ID, 0);
    }

    @Override
    public List<String> getDisabledAeaPackageNames() {
        final List<String> disabledAeaPackageNames = new LinkedList<String>();

        // Packages with no stored enable flag count as enabled and are not returned.
        for (final String packageName : getInstalledExtensionsPreferences().getAll().keySet()) {
            if (!isAeaEnabled(packageName)) {
                disabledAeaPackageNames.add(packageName);
            }
        }

        return disabledAeaPackageNames;
    }

    private SharedPreferences getInstalledExtensionsPreferences() {
        return this.context.getSharedPreferences(EXTENSION_PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected SharedPreferences getGeneralSettings() {
        return settings;
    }

    /**
     * Returns shared preferences containing the settings for the application specified by the
     * {@code packageName}. If the package is not yet in the list of installed extensions, it is
     * added to that list and its preferences are observed.
     *
     * Note that you should be able to get each of these settings simply from the
     * returned {@link SharedPreferences} object, e.g.:
     * <code>
     * SharedPreferences extensionPreferences = getExtensionPreferences("com.draratro.somefeed");
     * extensionPreferences.getBoolean(isEnabledKey, true);
     * </code>
     * @param pkgName The package name
     * @return the shared preferences
     */
    protected SharedPreferences getExtensionPreferences(final String pkgName) {
        // Any lookup of an unlisted package writes it to the installed list and attaches the
        // change listener, so read-only calls such as isAeaEnabled also register packages.
        if (!getInstalledExtensionsPreferences().contains(pkgName)) {
            AhaLog.d("Adding %s to list of extension settings.", pkgName);
            getInstalledExtensionsPreferences().edit().putBoolean(pkgName, true).commit();
            addExtensionSettingsObserver(pkgName);
        }
        // Each extension has its own preferences file named exactly after its package name.
        return this.context.getSharedPreferences(pkgName, Context.MODE_PRIVATE);
    }

    public void close() {
        settings.unregisterOnSharedPreferenceChangeListener(this.mGeneralSettingsChangeListener);
    }

    private class ExtensionPreferencesChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            // The object is the map key, which relies on getSharedPreferences returning the same
            // instance for the same name.
            final String packageName = StoredAhaSettings.this.pkgNamesByPreferences.get(sharedPreferences);
            // With no observers, the change is neither logged nor dispatched.
            if (settingsObservers.size() != 0) {
                AhaLog.d("%s changed for %s, notifying observers.", key, packageName);
                notifyExtensionSettingsObservers(packageName, key);
            }
        }
    }

    private class GeneralSettingsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            AhaLog.d("%s changed.", key);

            onGeneralSettingsChanged(prefs, key);
        }
    }

    protected abstract void setDefaultSettingsValue();

    /**
     * Something in the settings has changed.
     * This handler must be implemented in subclasses.
     *
     * @param prefs     The updated settings.
     * @param key       The key of the setting that changed.
     */
    protected abstract void onGeneralSettingsChanged(SharedPreferences prefs, String key);

    @Override
    public void removeAea(final String packageName) {
        // Contents are cleared before the listener is detached. The package is dropped from the
        // installed list afterwards, because this lookup re-adds it when it is absent.
        final SharedPreferences extensionPreferences = getExtensionPreferences(packageName);
        extensionPreferences.edit().clear().commit();
        extensionPreferences.unregisterOnSharedPreferenceChangeListener(this.extensionPreferencesChangeListener);
        getInstalledExtensionsPreferences().edit().remove(packageName).commit();
        this.pkgNamesByPreferences.remove(extensionPreferences);
        // Also drops the sort position, so a reinstalled extension starts with no stored order.
        appSortSettings.removeOrder(packageName);

        AhaLog.d("Removed extension %s.", packageName);
    }

    @Override
    public void removeNonMatchingPackageNames(final Set<String> packageNames) {
        // Every listed package missing from packageNames is removed; an empty set removes all of
        // them.
        final Set<String> installedExtensionsPkgNames = getInstalledExtensionsPreferences().getAll().keySet();

        for (final String installedPkgName: installedExtensionsPkgNames) {
            if (!packageNames.contains(installedPkgName)) {
                removeAea(installedPkgName);
            }
        }
    }

    @Override
    public void reset() {
        // Clears the general settings and reapplies defaults, then empties the
        // installed-extensions list. Each extension's own preferences file is left as it is.
        resetSettings(settings);
        reset(getInstalledExtensionsPreferences());

        //Send refresh intent.
        Intent intent = new Intent();
        // Lets components of this package reload after the reset.
        intent.setAction(PREF_REFLESH_INTENT);
        intent.setPackage(this.context.getPackageName());
        this.context.sendBroadcast(intent);
    }

    /**
     * Clean the settings and set some preference default value.
     * @param prefs     General application settings.
     */
    protected void resetSettings(final SharedPreferences prefs) {
        // The clear is committed before the defaults are written, so the defaults survive.
        prefs.edit().clear().commit();
        setDefaultSettingsValue();
    }

    /**
     * Reset the settings provided.
     *
     * @param prefs
     *          The settings to reset.
     */
    protected void reset(final SharedPreferences prefs) {
        // Removing keys one by one gives each registered listener a change event carrying that
        // key.
        final Map<String, ?> allEntries = prefs.getAll();
        final SharedPreferences.Editor editor = prefs.edit();
        for (final String key : allEntries.keySet()) {
            editor.remove(key);
        }
        editor.commit();
    }

    @Override
    public boolean isAeaShownInNewEventFlow(final String packageName) {
        // Defaults to true, so an extension is shown in the new event flow unless false is stored.
        return getExtensionPreferences(packageName).getBoolean(SHOW_IN_NEW_EVENT_FLOW_KEY, true);
    }

    @Override
    public List<String> getPackageNamesExcludedFromEventFlow() {
        final List<String> aeaPackageNamesExcludedFromEventFlow = new LinkedList<String>();

        for (final String packageName : getInstalledExtensionsPreferences().getAll().keySet()) {
            if (!isAeaShownInNewEventFlow(packageName)) {
                aeaPackageNamesExcludedFromEventFlow.add(packageName);
            }
        }

        return aeaPackageNamesExcludedFromEventFlow;
    }

    @Override
    public SortSettings getAppSortSettings() {
        return appSortSettings;
    }
}
