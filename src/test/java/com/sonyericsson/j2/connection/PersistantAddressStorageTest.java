/*
 * Checks that an address stored through one PersistantAddressStorage on the application context is
 * read back by a separate new instance, and that a later write replaces it.
 */
package com.sonyericsson.j2.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistantAddressStorageTest {

    @Test
    public void addressSurvivesANewInstance() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been stored yet, so the first read gives null.
        assertNull(new PersistantAddressStorage(context).getAddress());

        new PersistantAddressStorage(context).setAddress("AA:BB:CC:DD:EE:01");
        assertEquals("AA:BB:CC:DD:EE:01", new PersistantAddressStorage(context).getAddress());

        new PersistantAddressStorage(context).setAddress("USBSerial");
        assertEquals("USBSerial", new PersistantAddressStorage(context).getAddress());
    }
}
