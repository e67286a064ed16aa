/*
 * Stand-in for the native library nativesupport, which the app loads in
 * com.draratro.wifi.bttriggeredwifitest.NativeSupport and which cannot be had. A Robolectric
 * shadow: the library is not loaded; getIwFreq answers the frequency of the (Robolectric) Wi-Fi
 * connection, and PKCS5PBKDF2HMACSHA1 derives the WPA key with the JDK's PBKDF2.
 */
package com.draratro.standin;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.draratro.wifi.bttriggeredwifitest.NativeSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

@Implements(NativeSupport.class)
public class ShadowNativeSupport {

    /** WPA derives its key with 4096 PBKDF2 rounds. */
    private static final int ITERATIONS = 4096;

    /** Replaces the static block, which loads the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * Appends the frequency in MHz as decimal text, which NativeSupport.getFreq parses. This
     * machine has one Wi-Fi, so ifname is not looked at. Nothing is appended while the frequency
     * is unknown (not positive), and getFreq then gives 0.
     */
    @Implementation
    protected static void getIwFreq(String ifname, StringBuffer retFreq) {
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE);
        int frequency = wifiManager.getConnectionInfo().getFrequency();
        if (frequency > 0) {
            retFreq.append(frequency);
        }
    }

    /**
     * PBKDF2-HMAC-SHA1 over the password bytes with the salt, 4096 rounds, filling psk. The key
     * factory takes the password as chars and hashes their UTF-8 bytes, so the bytes are decoded
     * as UTF-8 to hash the same bytes again (a WPA passphrase is ASCII).
     */
    @Implementation
    protected static void PKCS5PBKDF2HMACSHA1(byte[] password, byte[] salt, byte[] psk) {
        char[] passwordChars = new String(password, StandardCharsets.UTF_8).toCharArray();
        PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, ITERATIONS, psk.length * 8);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();
            System.arraycopy(key, 0, psk, 0, psk.length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }
}
