package com.sonyericsson.extras.liveware.aef.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for the Liveware Manager's receiver com.sonyericsson.extras.liveware/.aef.service
 * .InstallEventReceiver, to which a host app that the manager refuses sends
 * com.sonymobile.smartconnect.action.HOST_PERMISSION_QUERY (extra "package": the host's package).
 * It records the queries it gets. The class keeps the real component's name, because the app
 * addresses it explicitly. Only runs under Robolectric; ManagerStandIn registers it.
 */
public class InstallEventReceiver extends BroadcastReceiver {

    public static final String ACTION_HOST_PERMISSION_QUERY =
            "com.sonymobile.smartconnect.action.HOST_PERMISSION_QUERY";

    private final List<Intent> permissionQueries =
            Collections.synchronizedList(new ArrayList<Intent>());

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_HOST_PERMISSION_QUERY.equals(intent.getAction())) {
            permissionQueries.add(intent);
        }
    }

    /** The permission queries received so far, oldest first. */
    public List<Intent> getPermissionQueries() {
        return new ArrayList<Intent>(permissionQueries);
    }
}
