package com.sonyericsson.extras.liveware.standin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.sonyericsson.extras.liveware.aef.notification.Notification;
import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.service.InstallEventReceiver;

import org.robolectric.Robolectric;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/*
 * Stand-in for the installation of the Liveware Manager app (package
 * com.sonyericsson.extras.liveware) on the phone, under Robolectric: install(context) does what
 * the platform does when the manager is installed. It adds the package, with a version the app
 * accepts, to the package manager; it publishes ManagerProvider under the registration and
 * notification authorities; and it registers the manager's InstallEventReceiver.
 */
public final class ManagerStandIn {

    public static final String PACKAGE_NAME = "com.sonyericsson.extras.liveware";

    /** The lowest manager version LwmUpgradeController accepts. */
    public static final int VERSION_CODE = 30113;

    private final ManagerProvider provider;
    private final InstallEventReceiver installEventReceiver;

    private ManagerStandIn(ManagerProvider provider, InstallEventReceiver installEventReceiver) {
        this.provider = provider;
        this.installEventReceiver = installEventReceiver;
    }

    /**
     * Installs the manager, with an empty database that permits every host app.
     *
     * @param context
     *            Any context of the running application.
     * @return The installed manager.
     */
    public static ManagerStandIn install(Context context) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE_NAME;
        packageInfo.setLongVersionCode(VERSION_CODE);
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);

        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = Registration.HostApp.URI.getAuthority() + ";"
                + Notification.Source.URI.getAuthority();
        providerInfo.packageName = PACKAGE_NAME;
        providerInfo.name = ManagerProvider.class.getName();
        providerInfo.exported = true;
        ManagerProvider provider =
                Robolectric.buildContentProvider(ManagerProvider.class).create(providerInfo).get();

        InstallEventReceiver receiver = new InstallEventReceiver();
        context.getApplicationContext().registerReceiver(receiver,
                new IntentFilter(InstallEventReceiver.ACTION_HOST_PERMISSION_QUERY),
                Context.RECEIVER_EXPORTED);

        return new ManagerStandIn(provider, receiver);
    }

    /**
     * Makes the manager permit (the default) or refuse the host app. While refused, every call to
     * its provider throws a SecurityException, as for a host the user has not permitted.
     */
    public void setHostPermitted(boolean permitted) {
        provider.setHostPermitted(permitted);
    }

    /**
     * The HOST_PERMISSION_QUERY broadcasts the manager's receiver got, oldest first. Broadcasts
     * are delivered on the main looper, so idle it first.
     */
    public List<Intent> getPermissionQueries() {
        return installEventReceiver.getPermissionQueries();
    }
}
