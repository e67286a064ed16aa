/*
 * Puts an image sent by an Aea onto the accessory display. The intent carries either raw pixel
 * data with its width and height, or PNG bytes or a URI that PngDecoder turns into a Bitmap. In
 * both cases AhaImageFactory builds a ControlImage at the given offset. The image is queued on the
 * ControlLevelAeaStack only when the sender is the Aea at control level; a null result from the
 * factory is logged and dropped. The class extends AeaIntentReceiver directly.
 */
package com.sonyericsson.j2.intenthandlers;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AeaProvider;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.ControlImage;
import com.sonyericsson.j2.content.ControlLevelAeaStack;
import com.sonyericsson.j2.content.PngDecoder;

public class ControlDisplayDataReceiver extends AeaIntentReceiver {

    private final AhaImageFactory imageFactory;
    private final PngDecoder pngDecoder;
    private final ControlLevelAeaStack mControlAeaStack;

    /**
     * @see AeaIntentReceiver#AeaIntentReceiver(AeaProvider)
     *
     * @param aeaProvider
     * @param imageFactory
     * @param pngDecoder
     * @param controlLevelAeaStack
     */
    public ControlDisplayDataReceiver(AeaProvider aeaProvider, AhaImageFactory imageFactory, PngDecoder pngDecoder,
            ControlLevelAeaStack controlLevelAeaStack) {
        super(aeaProvider);
        this.imageFactory = imageFactory;
        this.pngDecoder = pngDecoder;
        this.mControlAeaStack = controlLevelAeaStack;
    }

    @Override
    public void onReceive(Aea aea, Intent intent) {

        // Integer.MIN_VALUE stands for a missing offset and is passed to the factory unchanged.
        int xOffset = intent.getIntExtra("x_offset", Integer.MIN_VALUE);
        int yOffset = intent.getIntExtra("y_offset", Integer.MIN_VALUE);

        // Only the value 1 selects the raw path; a missing extra or any other value takes the PNG
        // path.
        int isRawFormat = intent.getIntExtra("data_is_raw_format", Integer.MIN_VALUE);
        byte[] pngBytes = intent.getByteArrayExtra("data");
        int transaction = intent.getIntExtra("display_data_transaction_number", -1);
        int type = intent.getIntExtra("display_data_type", 0);

        AhaLog.d(intent.getAction()+" xOffset = "+xOffset + " yOffset" +yOffset);

        if (isRawFormat == 1) {
            int width = intent.getIntExtra("image_width", Integer.MIN_VALUE);
            int height = intent.getIntExtra("image_height", Integer.MIN_VALUE);
            int layerTransition = intent.getIntExtra("layer_transition_effect_type", -1);
            // The display type is reduced to 0 or 1: 1 stays 1, and any other value, including a
            // missing extra, becomes 0.
            int type_controlImg = 0;
            if(type == 1) {
                type_controlImg = 1;
            }
            if (mControlAeaStack.isControlling(aea)) {
                ControlImage controlImage = imageFactory.createControlImage(pngBytes, width, height, xOffset, yOffset, transaction, type_controlImg);

                if (controlImage != null) {
                    // Only transition values 0 and 1 are applied; -1 from a missing extra, or any
                    // other value, leaves the image as the factory built it.
                    if (layerTransition == 0 || layerTransition == 1) {
                        controlImage.setLayerTransition(layerTransition);
                    }

                    mControlAeaStack.enqueueControlImage(controlImage);
                } else {
                    AhaLog.d("Ignored invalid ControlDisplayData-intent.");
                }
            } else {
                AhaLog.d("Aea not in control, skipped control image.");
            }


        } else {
            // Decoding runs before the control check, so the PNG is decoded even when the sender
            // is not in control and the result is then discarded.
            Bitmap bitmap = pngDecoder.decodeBytesOrUri(pngBytes, intent.getStringExtra("data_uri"));
            if (mControlAeaStack.isControlling(aea)) {
                ControlImage controlImage = imageFactory.createControlImage(bitmap, xOffset, yOffset);
                if (controlImage != null) {
                    mControlAeaStack.enqueueControlImage(controlImage);
                } else {
                    AhaLog.d("Ignored invalid ControlDisplayData-intent.");
                }
            } else {
                AhaLog.d("Aea not in control, skipped control image.");
            }
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("com.sonyericsson.extras.aef.control.DISPLAY_DATA");
    }

}
