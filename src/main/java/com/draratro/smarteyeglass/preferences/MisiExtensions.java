/*
 * Adds behaviour to the inherited extension list for the built-in new-events package: that entry
 * is clickable and enabled only while the provider's notification extension list is not empty.
 * Every other extension uses the parent's rules. The activity also listens to the default shared
 * preferences from onCreate to onDestroy and recreates itself when the "language" key changes, so
 * the list is redrawn with the new text.
 */
package com.draratro.smarteyeglass.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.preferences.Extensions;

public class MisiExtensions extends Extensions implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected boolean isAeaClickable(final AhaEngine ahaEngine, final Aea aea) {
        return isNewEvents(aea) ? isNewEventsClickable(ahaEngine.getAeaProvider()) : super
                .isAeaClickable(ahaEngine, aea);
    }

    @Override
    protected boolean isAeaEnabled(final AhaEngine ahaEngine, final Aea aea) {
        // The conditional binds as (isNewEvents && !clickable) ? false : super, so for example
        // new-events with an empty notification list is disabled, while new-events with entries
        // still asks the parent.
        return isNewEvents(aea) && !isNewEventsClickable(ahaEngine.getAeaProvider()) ? false
                : super.isAeaEnabled(ahaEngine, aea);
    }

    private boolean isNewEventsClickable(final AeaProvider aeaProvider) {
        return !aeaProvider.isNotificationAeaListEmpty();
    }

    private boolean isNewEvents(final Aea aea) {
        // Matching is on the exact package string; any other package takes the parent's path.
        return "com.sonyericsson.j2.newevents".equals(aea.getPackageName());
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
            final String key) {
        // Only a change to "language" triggers a rebuild; any other key is ignored here.
        if (key.equals("language")) {
            recreate();
        }
    }
}
