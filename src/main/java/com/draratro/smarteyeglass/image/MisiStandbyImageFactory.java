package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.j2.content.ImageScaler;
import com.sonyericsson.j2.content.PngDecoder;
import com.sonyericsson.j2.content.Source;

/**
 * Factory class for creating the MISI standby image.
 */
public class MisiStandbyImageFactory {

    private Context context;
    
    /**
     * Construct an instance of StandbyImageFactory, with the specified context.
     * 
     * @param context
     */
    public MisiStandbyImageFactory(Context context) {
        this.context = context;
    }
    
    public Bitmap createStandbyBitmap(Source source) {
        // Decodes the source's first icon and limits it to 66x66.
        Bitmap dispImage = PngDecoder.decodeUriString(context, source.getIcon1());
        dispImage = ImageScaler.scaleIfNecessary(dispImage, 66,66);
        return dispImage;
    }
}
