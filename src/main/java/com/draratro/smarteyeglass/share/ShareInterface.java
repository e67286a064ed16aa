/*
 * Contract for a photo-sharing service: upload a file with status callbacks, or open its login
 * screen.
 */
package com.draratro.smarteyeglass.share;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

public interface ShareInterface {
    void sharePicture(File file, ShareCallback callback) throws FileNotFoundException;

    void startLoginActivity(Context context);
}
