/*
 * Adds a new-events entry with a fixed icon resource and hooks it to settings changes. The
 * constructor passes most arguments to the base class and keeps the level switcher, extension
 * handler, accessory state and settings for an observer it registers. Of that observer's
 * callbacks, only a change to the new-event-flow setting and enabling or disabling an entry take
 * any action. Depending on event counts, that action moves the accessory off the event level, back
 * to the event level, or invalidates the event level for a package.
 */
package com.draratro.smarteyeglass;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.SortSettings;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.NewEventsAea;

public class MisiNewEventsAea extends NewEventsAea{

		/**
		 * Built once when the class loads, from the package name and a drawable resource id under
		 * the android.resource scheme.
		 */
		public static final String ICON_URI = Uri.parse("android.resource://" + MisiNewEventsAea.class.getPackage().getName() + "/" + R.drawable.cyber1_linda_memory_on_line_hi_no_bg).toString();
        private final LevelSwitcher mLevelSwitcher;
        private final ExtensionHandler mExtensionHandler;
        private final AccessoryState mAccessoryState;
        private final AhaSettings mAhaSettings;
        
       public MisiNewEventsAea(String pkgName, String pkgVersion, ApiUsageConfig apiUsageConfig,
                AhaImageFactory ahaImageFactory, EventProvider eventProvider, AhaIntentSender ahaIntentSender,
                ExtensionHandler extensionHandler, AccessoryState accessoryState, Context context, SortSettings eventSort, AhaSettings ahaSettings, LevelSwitcher levelSwitcher)
        {
            
            // The base class gets the shared icon URI and a fixed string; extensionHandler and
            // levelSwitcher are kept only in this class.
            super(pkgName, "com.sonyericsson.j2.newevents", pkgVersion,
                    apiUsageConfig, ahaImageFactory, eventProvider, ahaIntentSender, accessoryState, context, ICON_URI, eventSort, ahaSettings);

            mLevelSwitcher = levelSwitcher;
            mExtensionHandler = extensionHandler;
            mAccessoryState = accessoryState;
            mAhaSettings = ahaSettings;
            // The anonymous observer holds a reference to this entry and is registered during
            // construction.
            ahaSettings.addObserver(new AhaSettings.AhaSettingsObserver() {
                
                @Override
                public void onWidgetEnabledDisabled(String packageName) {
                }
                
                @Override
                public void onTtsLanguageChanged() {
                }
                
                @Override
                public void onShowAeaInNewEventFlowChanged(String packageName) {
                    // The widget image is refreshed first. With no unread events, the accessory
                    // leaves the event level if this entry has focus; otherwise it tries to switch
                    // back from the no-events control to this package's event level.
                    delayedWidgetImageUpdate();
                    
                        if (getUnreadEventCount() == 0)
                        {
                            mLevelSwitcher.switchFromEventLevelToNoEventsControlIfFocused(MisiNewEventsAea.this);
                        }
                        else if (!mLevelSwitcher.switchFromNoEventsControlToCorrespondingEventLevel(getPackageName()))
                        {
                            if (mAccessoryState.isOnEventLevel() && mAccessoryState.getFocusedAea() == MisiNewEventsAea.this)
                            {
    
                            }
                        }
                }
                
                @Override
                public void onCallNotificationChanged() {
                }
                
                @Override
                public void onAeaEnabledDisabled(String packageName) {
                    // Acts only when the event level is the base level and the package appears in
                    // the new-event flow. It uses the total event count, not the unread one: zero
                    // leaves the event level, and any other count invalidates the event level for
                    // that package.
                    if (mAccessoryState.isEventLevelBaseLevel() && (mAhaSettings.isAeaShownInNewEventFlow(packageName)))
                    {
                        if (getTotalEventCount() == 0)
                        {
                            mLevelSwitcher.switchFromEventLevelToNoEventsControlIfFocused(MisiNewEventsAea.this);
                        }
                        else
                        {
                            mExtensionHandler.levelInvalidate(ExtensionHandler.EInvalidateLevel.EventLevel, packageName);
                        }
                    }
                }
                
            });
        }
}
