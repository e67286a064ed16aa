/*
 * Wraps two native routines from the nativesupport library, loaded when the class initialises: a
 * frequency query for a network interface and a PBKDF2-HMAC-SHA1 key derivation.
 */
package com.draratro.wifi.bttriggeredwifitest;

import android.util.Log;

public class NativeSupport {

    private static final short ERROR_FREQ = 0;
    private static final String TAG = "NativeSupport";

    static {
        System.loadLibrary("nativesupport");
    }
    
    public native static void getIwFreq(String ifname, StringBuffer retFreq);

    public native static void PKCS5PBKDF2HMACSHA1(byte[] password, byte[] salt, byte[] psk);

    public static short getFreq(String ifname) {
	StringBuffer retFreq = new StringBuffer();
	short freq = ERROR_FREQ;
	try {
	    getIwFreq(ifname, retFreq);
	    Log.i(TAG, "Get operation channel success :" + retFreq);
	    // A non-numeric or out-of-range result throws NumberFormatException, and the catch turns
	    // it into ERROR_FREQ, 0.
	    freq = Short.valueOf(retFreq.toString());
	}
	catch (Exception e) {
	    Log.w(TAG, "Get operation channel failure", e);
	}

	return freq;
    }

    public static String genPsk(String ssid, String ppapphrase) {
        final byte[] psk = new byte[32];

        // The passphrase is the password and the SSID the salt; the 32-byte result becomes 64
        // lowercase hex characters, a byte of -1 printing as ff.
        PKCS5PBKDF2HMACSHA1(ppapphrase.getBytes(), ssid.getBytes(), psk);
        StringBuilder pskStr = new StringBuilder(psk.length * 2);
        for (int i = 0; i < psk.length; i++) {
            pskStr.append(String.format("%02x", psk[i]));
        }
        return pskStr.toString();
    }
}
