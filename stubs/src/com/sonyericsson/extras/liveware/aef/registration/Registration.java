package com.sonyericsson.extras.liveware.aef.registration;

import android.net.Uri;

/*
 * Stand-in for com.sonyericsson.extras.liveware.aef.registration.Registration, the registration
 * contract of the Liveware Manager (SmartConnect) client API, which no registry serves. It holds
 * only what the app uses: the content URI of each registration table of the manager app. The
 * manager stand-in (stubs/run, com.sonyericsson.extras.liveware.standin.ManagerProvider) serves
 * these URIs; each table has one path under one authority.
 */
public final class Registration {

    private static final Uri BASE_URI =
            Uri.parse("content://com.sonyericsson.extras.liveware.aef.registration");

    /** Host applications (the app registers itself here). */
    public interface HostApp {
        Uri URI = Uri.withAppendedPath(BASE_URI, "host_application");
    }

    /** Accessories of a host application. */
    public interface Device {
        Uri URI = Uri.withAppendedPath(BASE_URI, "device");
    }

    /** Display capabilities of a device. */
    public interface Display {
        Uri URI = Uri.withAppendedPath(BASE_URI, "display");
    }

    /** Sensor types, shared by all devices. */
    public interface SensorType {
        Uri URI = Uri.withAppendedPath(BASE_URI, "sensor_type");
    }

    /** Sensors of a device. */
    public interface Sensor {
        Uri URI = Uri.withAppendedPath(BASE_URI, "sensor");
    }

    /** Key pad types, shared by all devices. */
    public interface KeyPad {
        Uri URI = Uri.withAppendedPath(BASE_URI, "keypad");
    }

    /** Inputs (key pads) of a device. */
    public interface Input {
        Uri URI = Uri.withAppendedPath(BASE_URI, "input");
    }

    /** LEDs of a device. */
    public interface Led {
        Uri URI = Uri.withAppendedPath(BASE_URI, "led");
    }

    /** Widget capabilities of a device. */
    public interface Widget {
        Uri URI = Uri.withAppendedPath(BASE_URI, "widget");
    }

    /** Installed extensions. */
    public interface Extension {
        Uri URI = Uri.withAppendedPath(BASE_URI, "extension");
    }

    /** The APIs an extension uses with one host application. */
    public interface ApiRegistration {
        Uri URI = Uri.withAppendedPath(BASE_URI, "api_registration");
    }

    /** Widgets that extensions registered, keyed to their API registration. */
    public interface WidgetRegistration {
        Uri URI = Uri.withAppendedPath(BASE_URI, "widget_registration");
    }

    /** The version of the registration contract the manager serves. */
    public interface Version {
        Uri URI = Uri.withAppendedPath(BASE_URI, "version");
    }
}
