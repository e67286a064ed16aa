/*
 * Declares a preference activity that adds nothing to the platform PreferenceActivity.
 */
package com.draratro.smarteyeglass.preferences;

import android.preference.PreferenceActivity;

public class NewEventPreferences extends PreferenceActivity {
}
