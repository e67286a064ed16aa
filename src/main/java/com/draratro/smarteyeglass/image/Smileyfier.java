package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

/**
 * A class that is used to convert a string with emoticon text into a
 * spannable with image symbols in it.
 *
 */
public class Smileyfier {

    /**
     *  A map of the smileys and the resources that stand for them.
     */
    private static final HashMap<String, Integer> emoticons = new HashMap<String, Integer>();

    /**
     * Converts the text which might contain emoticon text into a spannable.
     * @param context The context used to resolve resource ids.
     * @param text The original text with embedded emoticons.
     * @return A Spannable with the emoticon text replaced by emoticon images.
     */
    public static Spannable getSmiledText(final Context context, final String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        for (int index = 0; index < builder.length(); index++) {
            // At each position the first key that matches in HashMap iteration order wins, so when
            // one key is a prefix of another, which one matches is not fixed.
            for (Map.Entry<String, Integer> entry : emoticons.entrySet()) {
                int length = entry.getKey().length();
                // Skips keys that would run past the end of the text.
                if (index + length > builder.length())
                    continue;
                if (builder.subSequence(index, index + length).toString().equals(entry.getKey())) {
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    // Equal source and target densities with scaling off decode the bitmap at its
                    // stored pixel size.
                    bitmapOptions.inTargetDensity = dm.densityDpi;
                    bitmapOptions.inDensity = dm.densityDpi;
                    bitmapOptions.inScaled = false;

                    Bitmap smiley = BitmapFactory.decodeResource(context.getResources(), entry.getValue(), bitmapOptions);

                    builder.setSpan(new ImageSpan(context, smiley), index, index + length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Moves past the matched text (the loop adds the final 1), so spans never
                    // overlap.
                    index += length - 1;
                    break;
                }
            }
        }

        // The text length is unchanged; the emoticon characters stay under their image spans.
        return builder;
    }
}
