/*
 * Implements ShareInterface by storing the Context given at construction and routing the
 * interface's picture call to a wider overload that also takes extras and a message.
 */
package com.draratro.smarteyeglass.share;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;

/*
* Share interface for Flickr; all operations are currently no-ops
*/

public class FlickrShare implements ShareInterface {

    /**
     * Set once by the constructor and used by the interface-level sharePicture when it forwards.
     */
    private final Context context;

    public FlickrShare(Context context){
        this.context = context;
    }

    @Override
    public void startLoginActivity(Context context) {

    }

    @Override
    public void sharePicture(File file, ShareCallback callback) throws FileNotFoundException {
        // Passes null for the extras and the message.
        sharePicture(context, null, file, null, callback);
    }

    public void sharePicture(Context context, Bundle extras, File picture, String message, ShareCallback callback) throws FileNotFoundException {

    }

    public void shareMovie(Context context, Bundle extras, File movie, String message, ShareCallback callback) throws FileNotFoundException {

    }

}
