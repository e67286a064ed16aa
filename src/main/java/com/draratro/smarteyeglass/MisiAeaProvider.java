/*
 * Extends the framework's Aea provider with this accessory's list rules and its built-in entries.
 * An app qualifies for the app list when it uses the control or notification API, and for the
 * widget list when it uses the widget API. getAppList appends the home, settings and camera
 * entries, which are created once through MisiAeaFactory and then reused, and then sorts the
 * result.
 */
package com.draratro.smarteyeglass;

import android.content.ContentResolver;
import android.content.Context;

import com.draratro.smarteyeglass.extension.CameraWidgetAea;
import com.draratro.smarteyeglass.extension.HomeWidgetAea;
import com.draratro.smarteyeglass.extension.SettingWidgetAea;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.AhaSettings;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.LwmAeaProvider;

import java.util.Collections;
import java.util.List;

public class MisiAeaProvider extends LwmAeaProvider {
    private final MisiAeaFactory aeaFactory;
    private final Context context;

    /**
     * Created lazily on the first getAppList call and kept for the provider's lifetime, so the
     * same objects are added to each list returned.
     */
    private HomeWidgetAea homeAea;
    private SettingWidgetAea settingsAea;
    private CameraWidgetAea cameraAea;

    public MisiAeaProvider(AhaSettings ahaSettings, MisiAeaFactory aeaFactory, ContentResolver
            contentResolver, Context context, String ahaPackageName) {
        super(ahaSettings, aeaFactory, contentResolver, context, ahaPackageName);
        this.aeaFactory = aeaFactory;
        this.context = context;
    }

    @Override
    protected boolean isValidForAppList(Aea aea) {
        // The two checks are independent, so an Aea that uses both the notification and widget
        // APIs qualifies for both lists.
        return aea.usesControlApi() || aea.usesNotificationApi();
    }

    @Override
    protected boolean isValidForWidgetList(Aea aea) {
        return aea.usesWidgetApi();
    }

    @Override
    public List<Aea> getAppList() {
        AhaLog.d("override getAppList begin");
        List<Aea> aeaList = super.getAppList();

        if (null == homeAea) {
            homeAea = aeaFactory.createHomeWidget(context);
        }
        // The contains check keeps each built-in entry from appearing twice if the base list
        // already holds it. The home entry gets the observer only when it is added here.
        if (!aeaList.contains(homeAea)) {
            aeaList.add(homeAea);
            homeAea.setWidgetImageUpdateObserver(widgetImageUpdateObserver);
        }

        if (null == settingsAea) {
            settingsAea = aeaFactory.createSettingsWidget(context);
        }
        if (!aeaList.contains(settingsAea)) {
            aeaList.add(settingsAea);
        }

        if (null == cameraAea) {
            cameraAea = aeaFactory.createCameraWidget(context);
        }
        if (!aeaList.contains(cameraAea)) {
            aeaList.add(cameraAea);
        }

        // Observe widget image updates of apps using the notification API
        for (Aea aea : aeaList) {
            if(aea.usesNotificationApi()) {
                aea.setWidgetImageUpdateObserver(widgetImageUpdateObserver);
            }
        }

        AhaLog.d("override getAppList end");

        // Sorting last gives the built-ins their place by appComparator instead of leaving them at
        // the end.
        Collections.sort(aeaList, appComparator);
        return aeaList;
    }
}
