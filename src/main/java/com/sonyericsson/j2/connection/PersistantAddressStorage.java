package com.sonyericsson.j2.connection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the address of the last connected accessory across restarts.
 */
public class PersistantAddressStorage {

    private static final String PREFS_NAME = "PersistantAddressStorage";
    private static final String ADDRESS_KEY = "address";

    private final SharedPreferences preferences;

    public PersistantAddressStorage(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the last stored address, or null if none has been stored.
     */
    public String getAddress() {
        return preferences.getString(ADDRESS_KEY, null);
    }

    public void setAddress(String address) {
        preferences.edit().putString(ADDRESS_KEY, address).commit();
    }
}
