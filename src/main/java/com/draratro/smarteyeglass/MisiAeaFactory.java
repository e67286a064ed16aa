/*
 * Builds the Aea objects the framework requests, plus three built-in entries (home, settings,
 * camera) that MisiAeaProvider requests directly. Every product shares the image factory, intent
 * sender and event provider that are handed in once through the constructor. Each creation method
 * reads the current app sort settings from AhaSettings at the moment it is called.
 * Extension-backed entries are anonymous subclasses whose configuration intent carries two extra
 * flags. The settings and camera entries get an icon URI that points at a drawable in this
 * package.
 */
package com.draratro.smarteyeglass;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draratro.smarteyeglass.extension.CameraWidgetAea;
import com.draratro.smarteyeglass.extension.HomeWidgetAea;
import com.draratro.smarteyeglass.extension.SettingWidgetAea;
import com.sonyericsson.j2.AccessoryState;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.ExtensionHandler;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaFactory;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.EmptyAea;
import com.sonyericsson.j2.content.EventProvider;
import com.sonyericsson.j2.content.LwmAea;
import com.sonyericsson.j2.content.NewEventsAea;
import com.sonyericsson.j2.content.SourceProvider;
import com.sonyericsson.j2.content.WidgetAea;

public class MisiAeaFactory implements AeaFactory {
    /**
     * Collaborators passed to the Aeas this factory builds; being final, they are fixed for the
     * factory's lifetime.
     */
    private final AhaImageFactory ahaImageFactory;
    private final AhaIntentSender ahaIntentSender;
    private final EventProvider eventProvider;
    private final SourceProvider sourceProvider;
    private final ExtensionHandler extensionHandler;
    private final AccessoryState accessoryState;

    /**
     * Queried for app sort settings inside the creation methods, so each new Aea gets whatever
     * those settings return at that moment.
     */
    private final AhaSettings mAhaSettings;
    /**
     * Passed only to the home widget.
     */
    private final ConnectionControllerHandler mConnectionControllerHandler;

    /**
     * Passed only to the new-events widget.
     */
    private final LevelSwitcher mLevelSwitcher;

    /**
     * The parameters list accessoryState before extensionHandler, the reverse of the field order,
     * so positional callers must follow the parameter list.
     */
    public MisiAeaFactory(AhaImageFactory ahaImageFactory, AhaIntentSender ahaIntentSender, EventProvider
                               eventProvider, SourceProvider sourceProvider, AccessoryState
                               accessoryState, ExtensionHandler extensionHandler, AhaSettings ahaSettings,
                           LevelSwitcher levelSwitcher, ConnectionControllerHandler connectionControllerHandler) {
        this.ahaIntentSender = ahaIntentSender;
        this.ahaImageFactory = ahaImageFactory;
        this.eventProvider = eventProvider;
        this.sourceProvider = sourceProvider;
        this.extensionHandler = extensionHandler;
        this.accessoryState = accessoryState;

        mConnectionControllerHandler = connectionControllerHandler;
        mAhaSettings = ahaSettings;
        mLevelSwitcher = levelSwitcher;
    }

    /**
     * Must instantiate a new LwmAea when this method is called.
     */
    @Override
    public LwmAea createNewAea(int id, String title, String packageName, ApiUsageConfig
            apiUsageConfig, String internalIconUri, String internalName, String configurationActivity,
                                String configurationText, String iconUri) {
        // The anonymous subclass overrides only the configuration intent; everything else is the
        // plain LwmAea built from the same arguments.
        return new LwmAea(id, apiUsageConfig, title, packageName, internalIconUri, internalName,
                configurationActivity, configurationText, ahaImageFactory, ahaIntentSender, eventProvider,
                sourceProvider, iconUri, mAhaSettings.getAppSortSettings()
        ) {
            @Override
            public Intent getConfigurationActivityIntent() {
                Intent intent = super.getConfigurationActivityIntent();
                // Both flags are set on the intent the base class returns, so this relies on super
                // returning a non-null intent.
                intent.putExtra("supports_actions", true);
                intent.putExtra("supports_history", true);
                return intent;
            }
        };

    }

    /**
     * Must instantiate a new WidgetAea when this method is called.
     */
    @Override
    public Aea createNewWidgetAea(int id, String title, String packageName, ApiUsageConfig
            apiUsageConfig, String internalIconUri, String internalName, String configurationActivity,
            String configurationText, String iconUri, String widgetkey,int instanceId ) {
        // Same pattern as createNewAea, with widgetkey and instanceId also passed through to
        // WidgetAea.
        return new WidgetAea(id, apiUsageConfig, title, packageName, internalIconUri, internalName,
                configurationActivity, configurationText, ahaImageFactory, ahaIntentSender, eventProvider,
                sourceProvider, iconUri, mAhaSettings.getAppSortSettings(),
                widgetkey, instanceId
        ) {
            @Override
            public Intent getConfigurationActivityIntent() {
                Intent intent = super.getConfigurationActivityIntent();
                intent.putExtra("supports_actions", true);
                intent.putExtra("supports_history", true);
                return intent;
            }
        };

    }


    /**
     * Creates a new instance of MisiNewEventsAea, the class extending
     * com.sonyericsson.j2.content.NewEventsAea.
     */
    @Override
    public NewEventsAea createNewEventsWidget(Context context) {
        // The title comes from a string resource, the second constructor argument is null, and the
        // ApiUsageConfig is built with only its first flag set. This builder is the only one that
        // also receives the extension handler, accessory state, full settings and level switcher.
        return new MisiNewEventsAea(context.getString(R.string.new_events_extension_name), null,
                new ApiUsageConfig(true, false, false, false, false), ahaImageFactory,
                eventProvider, ahaIntentSender, extensionHandler, accessoryState, context,
                mAhaSettings.getAppSortSettings(), mAhaSettings, mLevelSwitcher);
    }

    public HomeWidgetAea createHomeWidget(Context context){
        // Passes null where the settings and camera builders pass an icon URI string, and is the
        // only builder given the connection controller handler. Each call returns a new instance.
        return new HomeWidgetAea(null,
                ahaImageFactory, eventProvider, ahaIntentSender,
                context, mAhaSettings.getAppSortSettings(), mConnectionControllerHandler
        );
    }

    public SettingWidgetAea createSettingsWidget(Context context) {
        // Resource URI of the settings icon in this package
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme( ContentResolver.SCHEME_ANDROID_RESOURCE );
        uriBuilder.authority( context.getPackageName() );
        uriBuilder.appendPath(Integer.toString( R.drawable.widget_icon_settings ));

        String appLevelIconUriString = uriBuilder.toString();
        // Each call builds a new instance; MisiAeaProvider keeps the first one and reuses it.
        return new SettingWidgetAea(appLevelIconUriString,
                ahaImageFactory, eventProvider, ahaIntentSender,
                context, mAhaSettings.getAppSortSettings()
        );
    }

    public CameraWidgetAea createCameraWidget(Context context) {
        // Resource URI of the camera icon in this package
        Uri.Builder uriBuilder = new Uri.Builder();
        // Built the same way as the settings icon URI; only the drawable differs.
        uriBuilder.scheme( ContentResolver.SCHEME_ANDROID_RESOURCE );
        uriBuilder.authority( context.getPackageName() );
        uriBuilder.appendPath(Integer.toString( R.drawable.widget_icon_camera ));

        String appLevelIconUriString = uriBuilder.toString();
        return new CameraWidgetAea(appLevelIconUriString,
                ahaImageFactory, eventProvider, ahaIntentSender,
                context, mAhaSettings.getAppSortSettings()
        );
    }

    @Override
    public EmptyAea createEmptyWidget(AeaProvider aeaProvider) {
        return null;
    }
}
