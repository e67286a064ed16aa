package com.sonyericsson.j2.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sonyericsson.j2.AhaLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the images that extensions give, either as encoded bytes or as a URI.
 */
public class PngDecoder {

    private final Context context;

    /**
     * @param context used to resolve URIs in decodeBytesOrUri.
     */
    public PngDecoder(Context context) {
        this.context = context;
    }

    /**
     * Decode the image a URI points to. content://, file:// and android.resource:// URIs are
     * read.
     * @param context context whose content resolver opens the URI.
     * @param uriString the URI of the image, may be null.
     * @return the decoded image, or null if the URI is null or cannot be read or decoded.
     */
    public static Bitmap decodeUriString(Context context, String uriString) {
        if (uriString == null) {
            return null;
        }
        InputStream stream = null;
        try {
            // The content resolver opens all three schemes; android.resource URIs may name
            // another package's resources.
            stream = context.getContentResolver().openInputStream(Uri.parse(uriString));
            if (stream == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            if (bitmap == null) {
                AhaLog.d("Could not decode image %s.", uriString);
            }
            return bitmap;
        } catch (IOException e) {
            AhaLog.d(e, "Could not read image %s.", uriString);
            return null;
        } catch (SecurityException e) {
            AhaLog.d(e, "Not allowed to read image %s.", uriString);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    AhaLog.d(e, "Could not close image %s.", uriString);
                }
            }
        }
    }

    /**
     * Decode an encoded image, such as a PNG.
     * @param bytes the encoded image.
     * @return the decoded image, or null if the bytes are null or cannot be decoded.
     */
    public static Bitmap decodeBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Decode an image given either as encoded bytes or as a URI. The bytes are used when given.
     * @param bytes the encoded image, may be null.
     * @param uriString the URI of the image, used when bytes is null.
     * @return the decoded image, or null if neither gives one.
     */
    public Bitmap decodeBytesOrUri(byte[] bytes, String uriString) {
        if (bytes != null) {
            return decodeBytes(bytes);
        }
        return decodeUriString(context, uriString);
    }
}
