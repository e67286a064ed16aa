/*
 * Stand-in for an extension app that uses the control API, under Robolectric. install installs
 * it as a package whose resources, whatever its name, are stubs/extension (packaged by aapt into
 * extension.ap_ beside this class), and registers it in the manager stand-in's provider as an
 * extension does (an extension row, then its API registration with this host); it sends its
 * requests as broadcasts that name it by package and extension key, and it reads the broadcasts
 * the app sends to its package.
 */
package com.draratro.standin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.sonyericsson.extras.liveware.aef.registration.Registration;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class ControlExtension {

    /** The permission an extension holds to send the app its SmartEyeglass requests. */
    private static final String PERMISSION = "com.draratro.smarteyeglass.permission.SMARTEYEGLASS";

    // Its resources (stubs/extension/res), with the ids its public.xml pins.
    /** A white square. */
    public static final int PICTURE = 0x7f020000;
    /** A square, its left half white. */
    public static final int HALF = 0x7f020001;
    /** A TextView TEXT and an ImageView IMAGE. */
    public static final int LAYOUT_SCREEN = 0x7f030000;
    /** A ListView LIST. */
    public static final int LAYOUT_LIST = 0x7f030001;
    /** A list row: a TextView ROW_TEXT. */
    public static final int LAYOUT_ROW = 0x7f030002;
    public static final int TEXT = 0x7f040000;
    public static final int IMAGE = 0x7f040001;
    public static final int LIST = 0x7f040002;
    public static final int ROW_TEXT = 0x7f040003;

    private final Application context;
    private final String packageName;
    private final String key;

    private ControlExtension(Application context, String packageName, String key) {
        this.context = context;
        this.packageName = packageName;
        this.key = key;
    }

    /**
     * Installs the extension's package, registers the extension with the manager, which must be
     * installed, and lets the app's content observer pick it up.
     *
     * @param context The app's context; Robolectric sends the extension's broadcasts from it, so
     *            it is given the extension's permission.
     */
    public static ControlExtension install(Application context, String packageName)
            throws URISyntaxException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = new File(
                ControlExtension.class.getResource("extension.ap_").toURI()).getPath();
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(context.getPackageManager()).installPackage(info);

        String key = packageName + ".key";
        ContentResolver resolver = context.getContentResolver();
        ContentValues extension = new ContentValues();
        extension.put("name", packageName);
        extension.put("packageName", packageName);
        extension.put("extension_key", key);
        long extensionId =
                ContentUris.parseId(resolver.insert(Registration.Extension.URI, extension));
        ContentValues api = new ContentValues();
        api.put("extensionId", extensionId);
        api.put("hostAppPackageName", context.getPackageName());
        api.put("controlApiVersion", 4);
        resolver.insert(Registration.ApiRegistration.URI, api);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(context).grantPermissions(PERMISSION);
        return new ControlExtension(context, packageName, key);
    }

    /** Sends a request with this extension's package name and key, and delivers it. */
    public void send(Intent intent) {
        intent.putExtra("aea_package_name", packageName);
        intent.putExtra("extension_key", key);
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URI of one of its resources, as extensions name their images. */
    public String uri(int resource) {
        return "android.resource://" + packageName + "/" + resource;
    }

    /** The broadcasts with this action that the app sent to the extension, oldest first. */
    public List<Intent> received(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && packageName.equals(intent.getPackage())) {
                found.add(intent);
            }
        }
        return found;
    }
}
