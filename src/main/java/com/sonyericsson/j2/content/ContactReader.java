package com.sonyericsson.j2.content;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data about a contact from the phone's contacts.
 */
public class ContactReader {

    private ContactReader() {
    }

    /**
     * Read the photo of a contact.
     * @param contentResolver resolver used to reach the contacts.
     * @param contactsReference the contact's URI, as given in the event's contacts reference.
     * @return the contact's photo, or null if the contact has no photo.
     */
    public static Bitmap readContactPhoto(ContentResolver contentResolver, String contactsReference) {
        Uri contactUri = Uri.parse(contactsReference);
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
                contactUri);
        if (stream == null) {
            AhaLog.d("No photo for contact %s.", contactsReference);
            return null;
        }
        try {
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                AhaLog.d(e, "Failed closing photo of contact %s.", contactsReference);
            }
        }
    }
}
