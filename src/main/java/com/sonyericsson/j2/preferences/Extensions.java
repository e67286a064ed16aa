/*
 * Lists extension applications in a preference screen, with a search entry that opens a market
 * search for the device's marketing name. reloadExtensions rebuilds the "myAppsPrefKey" category:
 * first the prelisted entries from XML that are not installed and not filtered out by
 * manufacturer, then each installed extension from the provider. It runs on every onResume and,
 * through the observer registered in onCreate, each time the provider reports the list synced.
 * Clicking a prelisted entry opens its market details page; clicking an installed one opens the
 * extension preferences intent for its package.
 */
package com.sonyericsson.j2.preferences;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.j2.AeaListObserver;
import com.sonyericsson.j2.Aha;
import com.sonyericsson.j2.AhaEngine;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.R;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class Extensions extends PreferenceActivity {
    // PUBLIC CONSTANTS ////////////////////////////////////////////////////////////////////
    public static final String CALL_EXTENSION_PACKAGE = "com.sonyericsson.extras.liveware.extension.call";
    public static final String CALL_LOG_EXTENSION_PACKAGE = "com.sonyericsson.extras.liveware.extension.call_log";
    public static final String LWM_PACKAGE = "com.sonyericsson.extras.liveware";

    // PRIVATE VARIABLES ///////////////////////////////////////////////////////////////////
    private String marketingName;
    /** Handler used for running the list reload on the main UI thread */
    private Handler mHandler;
    /**
     * Observer that reloads the extension list when the AEA list has been synced
     */
    private final AeaListObserver mAeaListObserver = new AeaListObserver() {

        @Override
        public void onAeaRemoved(Aea extensionApplication) {
        }

        @Override
        public void onAeaListSynced() {
            // Posts to mHandler instead of reloading directly, so the reload runs on the thread
            // that created the handler in onCreate; mHandler is created before the listener is
            // added, so it is never null here.
            mHandler.post(mReloadListRunnable);
        }

        @Override
        public void onAeaAdded(Aea extensionApplication) {
        }
    };

    /** The aha engine in use */
    private AhaEngine mAhaEngine;
    /** The aea provider to get aea data from */
    private AeaProvider mAeaProvider;

    /**
     * Reloads the extension lists
     */
    private final Runnable mReloadListRunnable = new Runnable() {
        public void run() {
            reloadExtensions();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the looper of the thread running onCreate, which is the thread that the posted
        // reloads run on.
        mHandler = new Handler();
        addPreferencesFromResource(R.xml.extensions_preferences);

        // Used as the query of the market search intent.
        marketingName = ((Aha)getApplicationContext()).getLwmConfig().getDeviceConfig().getMarketingName();
        mAhaEngine = ((Aha)getApplication()).getAhaEngine();
        mAeaProvider = mAhaEngine.getAeaProvider();
        // Paired with removeListener in onDestroy; the observer is an inner class that refers to
        // this activity.
        mAeaProvider.addListener(mAeaListObserver);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final boolean consumeEvent;

        // A DPAD centre or ENTER release while the first list item is selected starts the market
        // search and consumes the event; every other key goes to the default handling.
        if(this.getSelectedItemPosition() == 0 && isSelectKey(keyCode)) {
            sendMarketExtensionsSearchIntent();
            consumeEvent = true;
        } else {
            consumeEvent = super.onKeyUp(keyCode, event);
        }

        return consumeEvent;
    }


    /**
     * Check if the keypress is DPAD center or ENTER
     */
    private boolean isSelectKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }

    @Override
    protected void onDestroy() {
        mAeaProvider.removeListener(mAeaListObserver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {

        // Runs on every resume, so the enabled or disabled summaries are rebuilt each time the
        // screen comes back to the front.
        reloadExtensions();

        super.onResume();
    }

    /**
     * Method referenced from the search button in the xml.
     */
    public void onSearchButtonClicked(final View v) {
        sendMarketExtensionsSearchIntent();
    }

    public void reloadExtensions() {
        AhaLog.d("Reloading extensions lists.");
        List<Aea> aeaList = mAeaProvider.getLwmAeaList();
        //Extension my applications

        PreferenceCategory myApplications = (PreferenceCategory)findPreference("myAppsPrefKey");
        // Clearing first keeps repeated reloads from adding the same entries twice.
        myApplications.removeAll();

        // Inflated again on each reload because the category is removed from the screen at the end
        // of the prelisted step, so findPreference then finds this new copy.
        addPreferencesFromResource(R.xml.prelisted_extensions);
        PreferenceCategory prelistedApplications = (PreferenceCategory)findPreference("prelisted_extensions");

        // Check if preselected apps already exists in my apps list
        for (Aea aea : aeaList) {
            // Prelisted entries are keyed by package name, so an installed extension removes its
            // prelisted entry and is shown only once, as installed.
            IconPreference prelistedPreference =
                (IconPreference) prelistedApplications.findPreference(aea.getPackageName());
            if (null != prelistedPreference) {
                prelistedApplications.removePreference(prelistedPreference);
            }
        }

        // Assign contiguous order numbers to the prelisted entries that are not filtered out.
        int order = 0;
        // For prelisted A, B and C with only B filtered out, A gets order 0 and C order 1, and
        // installed extensions then start at 2.
        for (int i = 0; i < prelistedApplications.getPreferenceCount(); i++) {
            IconPreference pref = (IconPreference) prelistedApplications.getPreference(i);
            // Filtered entries are not added, and don't take an order number.
            if (!isFilteredOut(pref.getFilter())) {
                pref.setOrder(order);
                order++;

                pref.setSummary(R.string.extension_download);
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        sendMarketExtensionDetailsIntent(preference.getKey());
                        return true;
                    }
                });
                myApplications.addPreference(pref);
            }
        }
        // Removes the prelisted category itself, so its entries appear only under my applications.
        getPreferenceScreen().removePreference(prelistedApplications);

        // Add all installed extensions
        for (final Aea aea : aeaList) {
            IconPreference pref = createPreference(aea.getName());
            // Continues the counter from the prelisted step, so installed extensions always sort
            // after the download entries.
            pref.setOrder(order);
            order++;

            Drawable d;
            try {
                // Any failure falls back to the missing-source icon, including a bad URI, a
                // missing file, or an undecodable image, which reaches here as a
                // NullPointerException from decodeAppIcon.
                d = decodeAppIcon(aea.getIconUri());
            } catch (Exception e) {
                d = this.getResources().getDrawable(R.drawable.missing_source_icon);
            }
            pref.setIcon(d);

            if (isAeaEnabled(mAhaEngine, aea)) {
                pref.setSummary(R.string.extension_enabled);
            } else {
                pref.setSummary(R.string.extension_disabled);
            }

            // Subclasses can return false to show the entry greyed out with no click handler.
            if(isAeaClickable(mAhaEngine, aea)) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent a = ((Aha)getApplicationContext()).getExtensionPreferencesActivityIntent();
                        // The "packageName" extra tells the preferences activity which extension
                        // to open.
                        a.putExtra("packageName", aea.getPackageName());
                        startActivity(a);
                        return true;
                    }
                });
            } else {
                pref.setEnabled(false);
            }
            myApplications.addPreference(pref);
        }
    }

    private boolean isFilteredOut(String filter) {
        // A null filter shows the entry on every device; otherwise Build.MANUFACTURER must contain
        // the filter as a case-sensitive substring.
        return filter != null && !Build.MANUFACTURER.contains(filter);
    }

    /*
     * Override in external device classes
     */
    protected boolean isAeaClickable(AhaEngine ahaEngine, Aea aea) {
        // Default makes every installed extension open its settings.
        return true;
    }

    protected boolean isAeaEnabled(AhaEngine ahaEngine, Aea aea) {
        AhaSettings ahaSettings = ahaEngine.getAhaSettings();
        return ahaSettings.isAeaEnabled(aea.getPackageName());
    }

    /**
     * Decodes an application icon from its content URI
     *
     * @throws FileNotFoundException
     */
    public BitmapDrawable decodeAppIcon(String iconUriString)
            throws FileNotFoundException {
        // A FileNotFoundException from opening the URI goes to the caller.
        InputStream in = getContentResolver()
                .openInputStream(Uri.parse(iconUriString));
        Bitmap b;
        try {
            // decodeStream returns null for data it cannot decode, which then fails at setDensity
            // below.
            b = BitmapFactory.decodeStream(in);
        } finally {
            try {
                // Closed in finally, whether or not decoding succeeds.
                in.close();
            } catch (IOException e) {
                // Nothing to do; the icon has already been read.
            }
        }
        // Density 0 is Bitmap.DENSITY_NONE, which marks the bitmap as having no density so it is
        // drawn without density scaling.
        b.setDensity(0);
        return new BitmapDrawable(getResources(), b);
    }

    private IconPreference createPreference(String name) {
        IconPreference pref = new IconPreference(this);
        pref.setTitle(name);
        return pref;
    }

    public void sendMarketExtensionsSearchIntent() {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + marketingName));
            // NEW_TASK opens the market in its own task, NO_HISTORY leaves it off the back stack
            // once the user leaves it, and CLEAR_WHEN_TASK_RESET clears it when the task is reset.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                  Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(marketIntent);
    }

    public void sendMarketExtensionDetailsIntent(String packageName) {
            // The package name comes from the prelisted preference's key.
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                  Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(marketIntent);
    }

}
