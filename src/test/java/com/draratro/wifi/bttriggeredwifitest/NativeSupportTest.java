/*
 * Checks NativeSupport's two calls under Robolectric, with ShadowNativeSupport replacing the
 * native library: genPsk must reproduce a known WPA key from an SSID and passphrase, and getFreq
 * must return the frequency set on the shadowed WifiManager.
 */
package com.draratro.wifi.bttriggeredwifitest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.draratro.standin.ShadowNativeSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * NativeSupport over the stand-in of its native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowNativeSupport.class)
public class NativeSupportTest {

    /** IEEE 802.11i, annex H.4: passphrase "password", SSID "IEEE". */
    @Test
    public void genPskGivesTheWpaKeyOfTheTestVector() {
        assertEquals("f42c6fc52df0ebef9ebb4b90b38a5f902e83fe1b135a70e23aed762e9710a12e",
                NativeSupport.genPsk("IEEE", "password"));
    }

    @Test
    public void getFreqGivesTheWifiFrequency() {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The frequency is set on the connection info, and the info is then installed on the
        // WifiManager shadow; getFreq must return this same value for the interface named below.
        shadowOf(info).setFrequency(2437);
        shadowOf(wifiManager).setConnectionInfo(info);

        assertEquals(2437, NativeSupport.getFreq("p2p-wlan0-0"));
    }
}
