/*
 * Renders the home widget as a 380 by 60 bitmap showing the time, date, battery text and icon, and
 * Wi-Fi and Bluetooth icons. The constructor inflates the home_card layout off screen, looks up
 * its views, registers two connection observers and draws the first image. Every redraw goes
 * through generateNewWidgetImage, which fills the views from the clock, the battery fields and the
 * connection handler, then draws the layout into a new bitmap for setWidgetBitmap. Connection
 * events redraw at once, while battery updates are debounced by 100 ms through a Handler.
 */
package com.draratro.smarteyeglass.extension;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratro.smarteyeglass.MisiAha;
import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaIntentSender;
import com.sonyericsson.j2.ApiUsageConfig;
import com.sonyericsson.j2.SortSettings;
import com.sonyericsson.j2.connection.ConnectionController;
import com.sonyericsson.j2.connection.ConnectionControllerHandler;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.BaseAea;
import com.sonyericsson.j2.content.EventObserver;
import com.sonyericsson.j2.content.EventProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeWidgetAea extends BaseAea {

    public static final String PACKAGE_NAME = "com.draratro.smarteyeglass.extension.HomeWidget";

    private final Context mContext;

    /**
     * delayedWidgetImageUpdate posts this runnable. It is kept in a field so that removeCallbacks
     * can find and cancel the earlier post.
     */
    Runnable getUpdateWidgetImageRunner = new Runnable() {
        @Override
        public void run() {
            generateNewWidgetImage();
        }
    };

    /**
     * Uses the same android.resource URI form as CameraWidgetAea, pointing at the home icon
     * drawable.
     */
    public static final String ICON_URI = Uri
            .parse("android.resource://" + MisiAha.class.getPackage().getName() + "/"
                    + R.drawable.misi_home_screen_icon)
                    .toString();

    /**
     * Uses the default locale captured at class load. Both formats are static, so every instance
     * shares them.
     */
    private static final SimpleDateFormat TIME_FORMAT_24_H = new SimpleDateFormat("HH:mm");
    /**
     * Produces the month abbreviation, a period, the day without a leading zero, then the weekday
     * abbreviation, always in English.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM. d EEE",
            Locale.ENGLISH);
    private LinearLayout mLayout;
    private TextView mClockText;
    private TextView mDateText;
    private TextView mBatteryText;
    private ImageView mBatteryImage;
    private ImageView mWiFiImage;
    private ImageView mBluetoothImage;

    private final ConnectionControllerHandler mConnectionControllerHandler;

    // Battery
    private int batteryValue = -1;
    /**
     * When true, the charge icon is shown whatever the level. batteryValue starts at -1, meaning
     * no level is known yet, which blanks both the battery text and the battery icon.
     */
    private boolean batteryCharging = false;

    // Wifi
    private WifiManager wifiManager;


    /**
     * Field initializers, including both observers and the Handler, run after super(...) returns
     * and before this body. They are therefore already set when registered and when the first
     * image is drawn.
     */
    public HomeWidgetAea(String appLevelIconUri, AhaImageFactory imageFactory,
            EventProvider eventProvider, AhaIntentSender ahaIntentSender, Context context,
            SortSettings appSortSettings, ConnectionControllerHandler connectionControllerHandler) {
        super(0,
                new ApiUsageConfig(false, true, true, false, false),
                "Home",
                PACKAGE_NAME,
                appLevelIconUri,
                null,
                null,
                null,
                imageFactory,
                ahaIntentSender,
                eventProvider,
                null,
                ICON_URI,
                appSortSettings
                );
        mContext = context;
        mConnectionControllerHandler = connectionControllerHandler;
        // This may be null; getWifiImage checks for that and falls back to the lowest Wi-Fi icon.
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        LinearLayout root = new LinearLayout(mContext);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(380, 60);
        param.setMargins(0, 0, 0, 0);
        root.setLayoutParams(param);
        // With a non-null root, inflate attaches home_card to root and returns root. So mLayout is
        // root itself, and the lookups below search the inflated views.
        mLayout = (LinearLayout) LinearLayout.inflate(mContext, R.layout.home_card, root);
        mClockText = (TextView) root.findViewById(R.id.home_widget_clock);
        mDateText = (TextView) root.findViewById(R.id.home_widget_date);
        mBatteryText = (TextView) root.findViewById(R.id.home_widget_battery_string);
        mBatteryImage = (ImageView) root.findViewById(R.id.home_widget_battery_image);
        mWiFiImage = (ImageView) root.findViewById(R.id.home_widget_wifi_image);
        mBluetoothImage = (ImageView) root.findViewById(R.id.home_widget_bluetooth_image);

        // Do normal style
        Typeface normal = imageFactory.getTypeFace();
        mClockText.setTypeface(normal);
        mDateText.setTypeface(normal);
        mBatteryText.setTypeface(normal);

        // Connections states
        mConnectionControllerHandler.addConnectionObserver(ahaConnectionObserver);
        mConnectionControllerHandler
                .addSwitchConnectionPathObserver(switchConnectionPathObserver);
        // Initial update
        generateNewWidgetImage();

    }

    @Override
    protected void finalize() throws Throwable {

        // Unregisters both observers when the object is finalized, before the superclass cleanup
        // runs.
        mConnectionControllerHandler.removeConnectionObserver(ahaConnectionObserver);
        mConnectionControllerHandler.removeSwitchConnectionPathObserver(
                switchConnectionPathObserver);
        super.finalize();
    }

    @Override
    protected EventObserver createEventObserver() {
        return null;
    }

    /**
     * Connect and disconnect both redraw synchronously on whichever thread delivers the callback,
     * bypassing the Handler debounce.
     */
    ConnectionController.AhaConnectionObserver ahaConnectionObserver =
            new ConnectionController.AhaConnectionObserver() {

                @Override
                public void onDisconnected() {
                    refreshWidgetImage();
                }

                @Override
                public void onConnected() {
                    refreshWidgetImage();
                }
            };

    ConnectionControllerHandler.SwitchConnectionPathObserver switchConnectionPathObserver =
            new ConnectionControllerHandler.SwitchConnectionPathObserver() {

                // Nothing is redrawn when a switch starts; the icons change only when
                // onSwitchFinish reports the new path.
                @Override
                public void onSwitchStart(ConnectionControllerHandler.ConnectionPath path) {
                }

                @Override
                public void onSwitchFinish(ConnectionControllerHandler.ConnectionPath path) {
                    refreshWidgetImage();
                }
            };

    /**
     * Created during construction, so it posts to the Looper of the thread that builds this
     * object, and that thread must have a Looper.
     */
    private final Handler handler = new Handler();

    protected void delayedWidgetImageUpdate() {
        // Cancelling first keeps at most one redraw pending. For example, two battery updates 40
        // ms apart produce a single redraw 100 ms after the second one.
        handler.removeCallbacks(getUpdateWidgetImageRunner);
        handler.postDelayed(getUpdateWidgetImageRunner, 100);
    }

    private void generateNewWidgetImage() {

        Date now = new Date();
        mClockText.setText(TIME_FORMAT_24_H.format(now));
        mDateText.setText(DATE_FORMAT.format(now));
        // A negative level means unknown and clears the text. A level of 57 becomes "57%", because
        // the doubled percent sign produces a literal %.
        if (batteryValue >= 0) {
            mBatteryText.setText(String.format("%d%%", batteryValue));
        } else {
            mBatteryText.setText("");
        }

        Bitmap bmp;
        // Charging takes priority over any level; otherwise the thresholds are checked top down.
        // For example, 95 gives battery_full_s, 64 gives battery_3_s, 63 gives battery_2_s, and 10
        // gives battery_0_s.
        if (batteryCharging) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_charge_s);
        } else if (batteryValue >= 90) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_full_s);

        } else if (batteryValue >= 64) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_3_s);

        } else if (batteryValue >= 37) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_2_s);

        } else if (batteryValue >= 11) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_1_s);
        } else if (batteryValue >= 0) {
            bmp = BitmapFactory
                    .decodeResource(mContext.getResources(), R.drawable.battery_0_s);
        } else {
            // Reached only while the level is negative, so the icon becomes a plain 24 by 24
            // bitmap.
            bmp = Bitmap.createBitmap(24, 24, Bitmap.Config.RGB_565);
        }
        mBatteryImage.setImageBitmap(bmp);

        // Both icons are hidden first, so a lost Wi-Fi or Bluetooth link does not leave behind the
        // icon from the previous redraw.
        mWiFiImage.setVisibility(View.INVISIBLE);
        mBluetoothImage.setVisibility(View.INVISIBLE);
        int connectType = mConnectionControllerHandler.getActiveController();
        // Connection icons are only shown for controller type 0
        if (connectType == 0) {

            // WiFi connections
            if (mConnectionControllerHandler.isWifiConnected()) {
                mWiFiImage.setVisibility(View.VISIBLE);
                mWiFiImage.setImageBitmap(getWifiImage());
            }
            // Bluetooth connections
            if (mConnectionControllerHandler.getConnectionPath() == ConnectionControllerHandler.ConnectionPath.BLUETOOTH) {
                // Shown only when the active path is Bluetooth; the Wi-Fi and Bluetooth icons can
                // appear together.
                mBluetoothImage.setVisibility(View.VISIBLE);
                mBluetoothImage.setImageBitmap(
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bt_icon));
            }
        }

        // A new bitmap is created on every redraw, and its 380 by 60 size matches the layout
        // params set in the constructor.
        Bitmap mBitmap = Bitmap.createBitmap(380, 60, Bitmap.Config.RGB_565);
        // Must be 160
        mBitmap.setDensity(160);
        Canvas canvas = new Canvas(mBitmap);
        // Measure, layout at the origin, and draw must run in this order, because draw uses the
        // bounds that layout sets from the measured size.
        mLayout.measure(canvas.getWidth(), canvas.getHeight());
        mLayout.layout(0, 0, mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
        mLayout.draw(canvas);
        setWidgetBitmap(mBitmap);
    }

    private Bitmap getWifiImage() {
        int signalState;
        // wifi_1 is the default. It stays when the manager or the connection info is null, or when
        // the level is 0.
        Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wifi_1);
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                // The level falls between 0 and 3, and level n maps to wifi_(n+1); for example, an
                // RSSI at level 2 shows wifi_3.
                signalState = WifiManager.calculateSignalLevel(info.getRssi(), 4);
                switch (signalState) {
                    case 1:
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wifi_2);
                        break;
                    case 2:
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wifi_3);
                        break;
                    case 3:
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wifi_4);
                        break;
                }
            }
        }
        return bmp;
    }
    @Override
    public String getName() {
        return mContext.getString(R.string.home_extension_name);
    }

    @Override
    public void refreshWidgetImage() {
        // Redraws immediately on the caller's thread, unlike updateBattery.
        generateNewWidgetImage();
    }

    @Override
    public int getAppSortOrder() {
        // This is the lowest possible int, one below CameraWidgetAea's value.
        return Integer.MIN_VALUE;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    /**
     * Stores the values and schedules a redraw instead of drawing now, so calls in quick
     * succession collapse into a single image.
     */
    public void updateBattery(int batteryLevel, boolean charging) {
        batteryValue = batteryLevel;
        batteryCharging = charging;
        delayedWidgetImageUpdate();
    }
}
