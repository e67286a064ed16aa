/*
 * Builds the settings screen for one extension, chosen by the "packageName" intent extra. The
 * extension's record comes from the engine's provider. Values are kept in a private preferences
 * file named after that package, so each extension's settings are stored apart. The screen always
 * loads the general preference XML. When the extension is found, it retitles the screen and
 * removes the items whose features the extension does not use. When it is unknown, it shows a
 * toast and leaves the general items in place.
 */
package com.draratro.smarteyeglass.preferences;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

public class ExtensionPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lookup runs before super.onCreate and needs only the application object, so the
        // engine is reached before any preference is built.
        final String packageName = getIntent().getStringExtra("packageName");
        final AhaEngine ahaEngine = ((Aha) getApplication()).getAhaEngine();
        final AeaProvider aeaProvider = ahaEngine.getAeaProvider();
        final Aea aea = aeaProvider.getAea(packageName);

        super.onCreate(savedInstanceState);

        PreferenceManager prefMgr = getPreferenceManager();
        // This must come before addPreferencesFromResource: preferences read their stored values
        // from the named file when they are attached, so setting it later would bind them to the
        // default file.
        prefMgr.setSharedPreferencesName(packageName);
        prefMgr.setSharedPreferencesMode(MODE_PRIVATE);

        addPreferencesFromResource(R.xml.extension_general_preferences);

        if (aea == null) {
            // If no valid Aea is found - abort
            Toast.makeText(getApplicationContext(), "Loading failed: " + "Unknown extension",
                    Toast.LENGTH_LONG).show();
            AhaLog.d("ExtensionPreferences: Aea is null");
        } else {
            setTitle(aea.getName());
            // Both the screen title and the enable switch carry the extension's display name.
            Preference enableExtensionPref = (Preference) findPreference(getString(R.string.enable_aea_pref_key));
            enableExtensionPref.setTitle(aea.getName());
            Preference customPreferences = (Preference) findPreference("extensionGeneralCustomSettingsPref");
            final Preference notificationPreference = findPreference(getText(R.string.notify_pref_key));
            final Preference showInNewEventsPreference = findPreference(getText(R.string.show_in_new_event_flow_key));
            final Preference displayAsWidgetPreference = findPreference(getText(R.string.enable_widget_pref_key));

            PreferenceScreen prefScreen = getPreferenceScreen();

            // Remove internal application from unsuitable lists
            if ("com.sonyericsson.j2.newevents".equals(packageName)) {
                // The built-in new-events package gets no notify or show-in-new-events items,
                // whatever APIs it declares.
                prefScreen.removePreference(notificationPreference);
                prefScreen.removePreference(showInNewEventsPreference);
            }

            // Remove unused preference items
            // Custom Settings
            if (aea.getConfigurationActivity() == null) {
                prefScreen.removePreference(customPreferences);
            }

            // Hide preferences if extension does not use the notification api
            if (!aea.usesNotificationApi()) {
                prefScreen.removePreference(notificationPreference);
                prefScreen.removePreference(showInNewEventsPreference);
            }

            // Hide preferences if the extension doesn't use any persistent api
            if (!aea.usesWidgetApi() && !aea.usesNotificationApi()) {
                // The widget toggle stays whenever either the widget API or the notification API
                // is used; it is removed only when both are unused.
                prefScreen.removePreference(displayAsWidgetPreference);
            }

            if (customPreferences != null) {
                // An empty or missing configuration text leaves the title from the XML in place.
                if (aea.getConfigurationText() != null && aea.getConfigurationText().length() > 0) {
                    customPreferences.setTitle(aea.getConfigurationText());
                }
                customPreferences
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            Intent intent = aea.getConfigurationActivityIntent();
                            // Passes this app's own package name so the configuration activity
                            // knows which host opened it.
                            intent.putExtra("PACKAGE_NAME", getApplicationContext()
                                    .getPackageName()); // Provide callback
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Log if the intent failed
                            e.printStackTrace();
                        }
                        // Returning true marks the click as handled, even when starting the
                        // activity failed and only a stack trace was printed.
                        return true;
                    }
                });

            }
        }
    }
}
