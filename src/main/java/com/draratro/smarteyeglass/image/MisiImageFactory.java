/*
 * Builds every image shown on the glasses. It wraps decoded, scaled or canvas-drawn bitmaps in
 * MisiImage, and it builds ControlImage objects that must fit inside a 419x138 area. Bitmaps come
 * from several sources: PNG URIs passed through PngDecoder and ImageScaler, contact photos,
 * inflated layouts rendered onto RGB_565 canvases, or pixel rows written directly. A missing or
 * undecodable source falls back to a shared blank 380x60 bitmap, or to a blank 48x48 bitmap that
 * is created once on first use. Control images are turned into bytes by the
 * EightBitMonochromeImageEncoder. The two no-events images stay cached until clearCachedResources
 * drops them and re-inflates the language-dependent layout.
 */
package com.draratro.smarteyeglass.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.AhaLog;
import com.sonyericsson.j2.content.Aea;
import com.sonyericsson.j2.content.AhaImage;
import com.sonyericsson.j2.content.AhaImageFactory;
import com.sonyericsson.j2.content.ContactReader;
import com.sonyericsson.j2.content.ControlImage;
import com.sonyericsson.j2.content.Event;
import com.sonyericsson.j2.content.ImageScaler;
import com.sonyericsson.j2.content.PngDecoder;

import java.util.Arrays;

/**
 * MISI style AhaImages implementation.
 */
public class MisiImageFactory implements AhaImageFactory {
    public static final int NOTIFICATION_ICON_HEIGHT = 24;
    public static final int NOTIFICATION_ICON_WIDTH = 24;

    private final Context context;

    private final MisiTextLineImageFactory textLineImageFactory;

    private final MisiNoEventsImageFactory mNoEventsImageFactory;

    private final EightBitMonochromeImageEncoder imageEncoder;

    /**
     * Used both as the bounds that decoded app icons are scaled to and as the size of the blank
     * placeholder icon.
     */
    private static final int APP_LEVEL_IMAGE_WIDTH = 48;
    private static final int APP_LEVEL_IMAGE_HEIGHT = 48;
    /**
     * Created once in the constructor as a transparent 380x60 bitmap and shared by every widget
     * fallback; createNewEventsImage hands out this same instance, so drawing into a returned
     * bitmap changes it for all callers.
     */
    private Bitmap emptyImage;
    /**
     * Stays null until getDummyAppLevelImage first needs it; after that the same bitmap is reused
     * for every missing app icon.
     */
    private Bitmap dummyAppLevelImage;

    /**
     * With inScaled off, drawables decode at their stored pixel size instead of being scaled to
     * the device density.
     */
    private final BitmapFactory.Options decodeResourceOptions;

    /**
     * Cache for createNoEventsAhaImage; null means the image is rebuilt on the next call.
     */
    private MisiImage mNoEventsAhaImage;

    /**
     * Cache for createNoEventsImage, holding the already encoded bytes; clearCachedResources
     * resets it to null.
     */
    private ControlImage mNoEventsImage;

    /**
     * Construct an instance of MisiImageFactory, with the specified context.
     *
     * @param context
     */
    public MisiImageFactory(Context context) {
        this.context = context;
        textLineImageFactory = new MisiTextLineImageFactory(context);
        mNoEventsImageFactory = new MisiNoEventsImageFactory(context);
        imageEncoder = new EightBitMonochromeImageEncoder();

        // 380x60 matches the size that the widget images and cards below are scaled to or rendered
        // at.
        emptyImage = Bitmap.createBitmap(380, 60,
                Bitmap.Config.ARGB_8888);
        emptyImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        decodeResourceOptions = new BitmapFactory.Options();
        decodeResourceOptions.inScaled = false;
    }

    @Override
    public Typeface getTypeFace() {
        return textLineImageFactory.getTypeface();
    }

    /**
     * A null URI, or a URI whose decode and scale give null, yields the shared blank 48x48 image;
     * any other URI gives the decoded PNG scaled to fit 48x48.
     */
    @Override
    public AhaImage createAppLevelImage(final String uri) {
        Bitmap bitmap;
        AhaLog.d("Creating AppLevelImage URI: %s.", uri);

        if (uri == null) {
            bitmap = getDummyAppLevelImage();
        } else {
            bitmap = ImageScaler.scaleIfNecessary(PngDecoder.decodeUriString(context, uri),
                    APP_LEVEL_IMAGE_WIDTH, APP_LEVEL_IMAGE_HEIGHT);
            if (bitmap == null) {
                bitmap = getDummyAppLevelImage();
            }
        }
        return new MisiImage(bitmap);
    }

    private Bitmap getDummyAppLevelImage() {
        if (dummyAppLevelImage == null) {
            dummyAppLevelImage = Bitmap.createBitmap(APP_LEVEL_IMAGE_WIDTH, APP_LEVEL_IMAGE_HEIGHT,
                    Bitmap.Config.ARGB_8888);
        }
        return dummyAppLevelImage;
    }

    /**
     * Only URIs starting with "android.resource" or "file" are decoded, and any other non-null URI
     * returns null at once without trying the contact photo. With no URI, the contact photo is
     * read when the event has a contacts reference. The result is scaled to 46x46, and a null
     * bitmap after scaling gives null.
     */
    @Override
    public AhaImage createProfileImage(final Event event) {
        Bitmap bitmap = null;
        String uri = event.getProfileImageUri();
        if (uri != null) {
            if (uri.startsWith("android.resource") || uri.startsWith("file")) {
                bitmap = PngDecoder.decodeUriString(context, uri);
            } else {
                // Other schemes (e.g. http) are not supported
                return null;
            }
        } else if (event.getContactsReference() != null) {
            bitmap = ContactReader.readContactPhoto(context.getContentResolver(),
                    event.getContactsReference());
        }
        bitmap = ImageScaler.scaleIfNecessary(bitmap, 46, 46);
        return bitmap != null ? new MisiImage(bitmap) : null;
    }

    /**
     * Width and height are clamped to 419x138. When both coordinates are Integer.MIN_VALUE, the
     * image is stretched to the full 419x138 area at (0, 0). For example, a 500x100 bitmap at (10,
     * 20) clamps to 419x100, but 10 + 419 > 419, so the method returns null. A 200x50 bitmap at
     * (MIN_VALUE, 5) is placed at (0, 5) and fits.
     */
    @Override
    public ControlImage createControlImage(final Bitmap bitmap, final int x, final int y) {
        //adjust input arguments (i.e. width/height cannot be greater than max resolution)
        int imageWidth = Math.min(bitmap.getWidth(), 419);
        int imageHeight = Math.min(bitmap.getHeight(), 138);

        // in case the user did not pass in coordinates,
        // we want to make sure the created image's top left is (0, 0)
        if (x == Integer.MIN_VALUE && y == Integer.MIN_VALUE) {
            imageWidth = 419;
            imageHeight = 138;
        }

        // If only one coordinate is MIN_VALUE, that coordinate becomes 0, but the size stays the
        // bitmap's clamped size rather than the full area.
        int xDesired = x == Integer.MIN_VALUE ? 0 : x;
        int yDesired = y == Integer.MIN_VALUE ? 0 : y;

        // make sure the image will still be drawn within bounds and the origin is non-negative
        if (xDesired + imageWidth <= 419
                && yDesired + imageHeight <= 138
                && xDesired >= 0 && yDesired >= 0) {

            // The bitmap is scaled to the final size before encoding, so the encoded bytes match
            // the width and height stored in the ControlImage.
            final Bitmap toConvert = ImageScaler.scaleIfNecessary(bitmap, imageWidth, imageHeight);

            final byte[] monochromeBitmapData =
                    imageEncoder.convert(toConvert, 0, imageHeight);
            return new ControlImage(monochromeBitmapData, // converted bitmap
                    imageWidth, imageHeight, xDesired, yDesired);

        } else {
            return null;
        }
    }

    /**
     * Takes bytes that are already encoded and passes them through unchanged. The size is not
     * clamped, so the bounds check alone decides whether the image fits; a placement that does not
     * fit returns null.
     */
    @Override
    public ControlImage createControlImage(
            final byte[] bitmapData,
            final int imageWidth,
            final int imageHeight,
            final int x, final int y) {

        int xDesired = x == Integer.MIN_VALUE ? 0 : x;
        int yDesired = y == Integer.MIN_VALUE ? 0 : y;

        // make sure the image will still be drawn within bounds and the origin is non-negative
        if (xDesired + imageWidth <= 419
                && yDesired + imageHeight <= 138
                && xDesired >= 0 && yDesired >= 0) {

            return new ControlImage(bitmapData, // bitmap data
                    imageWidth, imageHeight, xDesired, yDesired);

        } else {
            return null;
        }
    }

    /**
     * Same bounds rule as the byte overload above; type and transaction are forwarded to the
     * matching ControlImage constructor.
     */
    @Override
    public ControlImage createControlImage(
            final byte[] bitmapData,
            final int imageWidth,
            final int imageHeight,
            final int x,
            final int y,
            final int transaction,
            final int type) {
        int xDesired = x == Integer.MIN_VALUE ? 0 : x;
        int yDesired = y == Integer.MIN_VALUE ? 0 : y;

        // make sure the image will still be drawn within bounds and the origin is non-negative
        if (xDesired + imageWidth <= 419
                && yDesired + imageHeight <= 138
                && xDesired >= 0 && yDesired >= 0) {

            return new ControlImage(bitmapData, // bitmap data
                    imageWidth, imageHeight, xDesired, yDesired, type, transaction);

        } else {
            return null;
        }
    }

    @Override
    public AhaImage createAppListNameTextImage(final String text) {
        // Renders the app name as a single 180x24 text line, using the text size from the
        // app_level_text_size dimension.
        int textSize = context.getResources().getDimensionPixelSize(R.dimen.app_level_text_size);
        return textLineImageFactory.createTextLineImage(text, 180, 24, textSize);
    }

    @Override
    public ControlImage createNoEventsImage() {
        // The no-events layout is drawn and encoded only on the first call after construction or
        // after clearCachedResources; later calls return the same ControlImage.
        if (mNoEventsImage == null) {
            final Bitmap bitmap = mNoEventsImageFactory.createNoEventsImage();
            final byte[] monochromeBitmapData =
                    imageEncoder.convert(bitmap, 0, bitmap.getHeight());
            mNoEventsImage = new ControlImage(monochromeBitmapData, bitmap.getWidth(),
                    bitmap.getHeight(), 0, 0);
        }

        return mNoEventsImage;
    }

    /**
     * Both no-events caches are dropped and the layout is inflated again, so the next no-events
     * request picks up the current language's strings.
     */
    @Override
    public void clearCachedResources() {
        mNoEventsImage = null;
        mNoEventsAhaImage = null;
        mNoEventsImageFactory.refreshLanguageDependantResources();
    }

    /**
     * Uses the same rendered layout as createNoEventsImage but keeps the bitmap unencoded, in its
     * own cache.
     */
    public AhaImage createNoEventsAhaImage() {
        if (mNoEventsAhaImage == null) {
            final Bitmap bitmap = mNoEventsImageFactory.createNoEventsImage();
            mNoEventsAhaImage = new MisiImage(bitmap, bitmap.getWidth(), bitmap.getHeight());
        }
        return mNoEventsAhaImage;
    }

    /**
     * A null URI, or a decode or scale that gives null, falls back to the shared 380x60 blank
     * image.
     */
    @Override
    public AhaImage createWidgetImage(String uriString) {
        Bitmap bitmap;
        if (uriString == null) {
            bitmap = emptyImage;
        } else {
            bitmap = ImageScaler.scaleIfNecessary(PngDecoder.decodeUriString(context, uriString),
                    380, 60);
            if (bitmap == null) {
                bitmap = emptyImage;
            }
        }
        return new MisiImage(bitmap);
    }

    /**
     * A null bitmap, or a null result from scaling to 380x60, falls back to the shared blank
     * image.
     */
    @Override
    public AhaImage createWidgetImage(Bitmap bitmap) {
        if (bitmap == null) {
            return new MisiImage(emptyImage);
        }
        Bitmap scaledBitmap = ImageScaler.scaleIfNecessary(bitmap, 380, 60);
        return scaledBitmap != null ? new MisiImage(scaledBitmap) : new MisiImage(emptyImage);
    }

    /**
     * Ignores its argument and wraps the shared blank image.
     */
    @Override
    public AhaImage createWidgetImage(Aea aea) {
        return new MisiImage(emptyImage);
    }

    /**
     * Returns the shared blank bitmap itself, not a copy, whatever the event and count.
     */
    @Override
    public Bitmap createNewEventsImage(Event event, int newEventsCount) {
        return emptyImage;
    }

    @Override
    public AhaImage createWidgetTextImage(int resourceId) {
        return new MisiImage(emptyImage);
    }

    public AhaImage createEventImage(String message) {
        return new MisiImage(emptyImage);
    }

    /**
     * The bitmap is dispHeight pixels wide and dispWidth tall. One row is built, gray outside [st,
     * ed) and white inside, and then copied into every row. For example, dispHeight 100, start 2
     * and total 5 give st = 40 and ed = 60, so columns 40 to 59 are white.
     */
    @Override
    public AhaImage createHorizontalStatusBarImage(int dispHeight, int dispWidth, int start,
            int total) {
        // Create gray image
        Bitmap bitmap =
                Bitmap.createBitmap(dispHeight, dispWidth, Bitmap.Config.RGB_565 /* Display format */);
        int[] pixels = new int[dispHeight];

        // Calc index
        int st, ed;
        // A total of 0 avoids division by zero: st = dispHeight and ed = 0 leave no white band, so
        // the whole bar is gray.
        if (total == 0) {
            st = dispHeight;
        } else {
            st = dispHeight * start / total;
        }
        if (total == 0) {
            ed = 0;
        } else {
            ed = dispHeight * (start + 1) / total;
        }

        // Draw gray line on "bitmap"
        int x;
        for (x = 0; x < st; x++) {
            pixels[x] = Color.rgb(150,150,150);
        }
        // When ed is not above st, this loop does nothing and no column turns white.
        for (; x < ed; x++) {
            pixels[x] = Color.rgb(255,255,255);
        }
        for (; x < dispHeight; x++) {
            pixels[x] = Color.rgb(150,150,150);
        }
        // Each of the dispWidth rows receives the same dispHeight-long pixel row at x = 0.
        for ( int y = 0 ; y < dispWidth ; ++y ) {
            bitmap.setPixels(pixels, 0, dispHeight, 0, y, dispHeight, 1);
        }

        return new MisiImage(bitmap);
    }

    /**
     * The bitmap is dispHeight wide and dispWidth tall, and the white band is counted from the
     * bottom. For example, dispWidth 60, total 3 and start 0 give st = 40 and ed = 60, so the
     * bottom third is white. A total of 0 paints the whole bar white.
     */
    @Override
    public AhaImage createVerticalStatusBarImage(int dispHeight, int dispWidth, int start, int total) {
        // Create an empty "bitmap" with gray color background
        Bitmap bitmap =
                Bitmap.createBitmap(dispHeight, dispWidth, Bitmap.Config.RGB_565 /* Display format */);

        // Get canvas for bitmap
        Canvas canvas = new Canvas(bitmap);

        // Prepare paints
        Paint backPaint1 = new Paint(); //dark grey for background
        backPaint1.setColor(Color.rgb(150, 150, 150));
        Paint backPaint2 = new Paint(); //white for selected status
        backPaint2.setColor(Color.rgb(255,255,255));

        // Calc index
        int st, ed;
        if (total == 0) {
            Rect backRect1 = new Rect(0, 0, dispHeight, dispWidth);
            canvas.drawRect(backRect1, backPaint2);
        } else {
            st = dispWidth * (total - start - 1) / total;
            ed = dispWidth * (total - start) / total;
            // make sure selected status is at least drawn 1-pixel wide
            if (st == ed) {
                if (ed == dispWidth) {
                    st--;
                } else {
                    ed++;
                }
            }

            // Draw background by dark color.
            Rect backRect1 = new Rect(0, 0, dispHeight, dispWidth);
            canvas.drawRect(backRect1, backPaint1);

            // Draw selected status.
            Rect backRect2 = new Rect(0, st, dispHeight, ed);
            canvas.drawRect(backRect2, backPaint2);
        }
        return new MisiImage(bitmap);
    }

    /**
     * 419x60 black background with two 2-pixel gray vertical lines, at columns 10 and 11 and at
     * columns 408 and 409.
     */
    public AhaImage createWidgetLevelBackground() {
        Bitmap bitmap =
                Bitmap.createBitmap(419,
                        60, Bitmap.Config.RGB_565 /* Display format */);
        int[] pixels = new int[419];
        Arrays.fill(pixels, Color.BLACK);
        pixels[10] = (Color.rgb(150,150,150));
        pixels[11] = (Color.rgb(150,150,150));
        pixels[408] = (Color.rgb(150,150,150));
        pixels[409] = (Color.rgb(150,150,150));
        int i;
        for (i = 0; i < 60; i++) {
            bitmap.setPixels(pixels, 0, 419, 0, i, 419, 1);
        }
        return new MisiImage(bitmap);
    }

    /**
     * Only the top row and the bottom row are set to white; the other rows stay as createBitmap
     * left them.
     */
    public AhaImage createActionSelectBackground(int width, int height) {
        Bitmap bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565 /* Display format */);
        int[] pixels = new int[width];
        Arrays.fill(pixels, Color.WHITE);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, height - 1, width, 1);
        return new MisiImage(bitmap);
    }

    /**
     * screenFlag 1 selects photo, 2 interval and 3 video; any other value returns null before
     * anything is inflated.
     */
    public AhaImage createCameraScreen(int screenFlag, int interval) {
        int resId;
        int txt;
        switch (screenFlag) {
            case 1:
                resId = R.drawable.small_icon_camera;
                txt = R.string.camera_statdby_title_photo;
                break;
            case 2:
                resId = R.drawable.small_icon_interval;
                txt = R.string.camera_statdby_title_interval;
                break;
            case 3:
                resId = R.drawable.small_icon_video;
                txt = R.string.camera_statdby_title_movie;
                break;
            default:
                return null;
        }
        // Assuming root element is RelativeLayout
        RelativeLayout root = new RelativeLayout(context);
        // Inflating with a non-null root attaches the camera_card views to root and returns root,
        // so the layout variable below is this same RelativeLayout.
        root.setLayoutParams(new ViewGroup.LayoutParams(419,
                138));

        // Inflate camera card
        RelativeLayout layout =
                (RelativeLayout) RelativeLayout.inflate(context, R.layout.camera_card, root);

        // Layout card
        ImageView modeIcon = (ImageView) root.findViewById(R.id.modeIcon);
        // The card must contain views with the ids modeIcon, statusText and intervalTime; the
        // casts and calls below depend on them.
        TextView statusText = (TextView) root.findViewById(R.id.statusText);
        TextView intervalTime = (TextView) root.findViewById(R.id.intervalTime);

        Typeface typeface = textLineImageFactory.getTypeface();

        statusText.setTypeface(typeface);
        intervalTime.setTypeface(typeface);

        // Set view elements
        modeIcon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId, decodeResourceOptions));
        statusText.setText(txt);

        // Set interval time if required
        if (screenFlag == 2) {
            // Only interval mode shows the duration; the other modes keep the view INVISIBLE, so
            // it still takes up its layout space.
            intervalTime.setVisibility(View.VISIBLE);
            String intervalDurationFormat =
                    context.getString(R.string.camera_interval_duration);
            // The interval is formatted into the localized format string using the default locale.
            String intervalDurationText = String.format(intervalDurationFormat, interval);
            intervalTime.setText(intervalDurationText);
        } else {
            intervalTime.setVisibility(View.INVISIBLE);
        }

        // Prepare for rendering
        layout.measure(419, 138);
        layout.layout(0, 0, 419, 138);

        // Create camera card image
        Bitmap bitmap =
                Bitmap.createBitmap(419,
                        138, Bitmap.Config.RGB_565 /* Display format */);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bitmap);

        // Render to bitmap
        layout.draw(canvas);

        // Create camera image
        return new MisiImage(bitmap);
    }

    /**
     * appIcon is dereferenced, so it must not be null. With an event, the card shows the event's
     * profile image (if any), display name, publish time and message. Without one, the app icon
     * doubles as the profile image, appName fills the author field and both text fields are
     * cleared.
     */
    public AhaImage createNotificationExtensionWidgetCardImage(
            String appName,
            MisiImage appIcon,
            boolean hasNoNewEvents,
            Event eventToDisplay) {

        // Assuming root element is RelativeLayout
        RelativeLayout root =
                (RelativeLayout) new RelativeLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(380,
                60));

        // Inflate event card
        RelativeLayout card =
                (RelativeLayout) RelativeLayout.inflate(context, R.layout.event_card, root);

        // Layout card
        ImageView appIconImage = (ImageView) root.findViewById(R.id.appIconImage);
        ImageView profileImage = (ImageView) root.findViewById(R.id.profileImage);
        TextView authorText = (TextView) root.findViewById(R.id.authorText);
        TextView eventDateTime = (TextView) root.findViewById(R.id.eventDateTime);
        TextView eventMessage = (TextView) root.findViewById(R.id.eventMessage);

        Typeface typeface = textLineImageFactory.getTypeface();

        authorText.setTypeface(typeface);
        eventDateTime.setTypeface(typeface);
        eventMessage.setTypeface(typeface);

        // Set view elements
        appIconImage.setImageBitmap(appIcon.getFullSizeBitmap());
        if (eventToDisplay != null) {
            if (eventToDisplay.getProfileImage() != null) {
                profileImage.setImageBitmap(eventToDisplay.getProfileImage().getFullSizeBitmap());
            }
            authorText.setText(eventToDisplay.getDisplayName());
            eventDateTime.setText(eventToDisplay.getFormattedPublishedTime());
            eventMessage.setText(eventToDisplay.getMessage());
        } else {
            profileImage.setImageBitmap(appIcon.getFullSizeBitmap());
            authorText.setText(appName);
            eventDateTime.setText("");
            eventMessage.setText("");
        }

        // Prepare for rendering
        card.measure(380, 60);
        card.layout(0, 0, 380, 60);

        // Create card image
        Bitmap bitmap =
                Bitmap.createBitmap(380,
                        60, Bitmap.Config.RGB_565 /* Display format */);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bitmap);

        // Render to bitmap
        card.draw(canvas);

        return new MisiImage(bitmap);
    }

    /**
     * Renders the control_card layout with the app icon, name and description into a 380x60
     * bitmap; appIcon must not be null.
     */
    public AhaImage createControlExtensionWidgetCardImage(
            String appName,
            String appDescription,
            MisiImage appIcon) {

        // Assuming root element is RelativeLayout
        RelativeLayout root =
                (RelativeLayout) new RelativeLayout(context);
        root.setLayoutParams(new ViewGroup.LayoutParams(380,
                60));

        // Inflate control card
        RelativeLayout card =
                (RelativeLayout) RelativeLayout.inflate(context, R.layout.control_card, root);

        // Layout card
        ImageView appIconImage = (ImageView) root.findViewById(R.id.appIconImage);
        TextView appText = (TextView) root.findViewById(R.id.appText);
        TextView appDesc = (TextView) root.findViewById(R.id.appDesc);

        Typeface typeface = textLineImageFactory.getTypeface();

        appText.setTypeface(typeface);
        appDesc.setTypeface(typeface);

        // Set view elements
        appIconImage.setImageBitmap(appIcon.getFullSizeBitmap());
        appText.setText(appName);
        appDesc.setText(appDescription);

        // Prepare for rendering
        card.measure(380, 60);
        card.layout(0, 0, 380, 60);

        // Create card image
        Bitmap bitmap =
                Bitmap.createBitmap(380,
                        60, Bitmap.Config.RGB_565 /* Display format */);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        Canvas canvas = new Canvas(bitmap);

        // Render to bitmap
        card.draw(canvas);

        return new MisiImage(bitmap);
    }

    /**
     * Decodes the mic indicator drawable at its stored pixel size.
     */
    public AhaImage createVoiceTextInputIndicator() {
        return new MisiImage(BitmapFactory.decodeResource(
                context.getResources(), R.drawable.mic_indicator, decodeResourceOptions));
    }

    /**
     * The text is drawn at font size 18 onto a black RGB_565 canvas of the requested size, using
     * the shared typeface.
     */
    public AhaImage createVoiceInputText(String text, int areaWidth, int areaHeight) {
        int fontSize = 18;

        Bitmap bitmap =
                Bitmap.createBitmap(areaWidth, areaHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        CanvasTextDrawer.drawTextLines(canvas, text, fontSize,
                5, areaWidth, 3, 5, 51,
                textLineImageFactory.getTypeface(), context);
        return new MisiImage(bitmap);
    }

    /**
     * The action text is drawn at x = 0 with baseline 22. When canRetry is true, the mic icon
     * follows directly after the measured action text, drawn as a square whose side is the icon's
     * width starting at y = 6, and the input text follows the icon. Otherwise only the action text
     * appears.
     */
    public AhaImage createVoiceResultHeader(boolean canRetry) {
        int leftMargin = 0;
        int topMargin = 6;
        float actionTextYPos = 22;
        float actionTextSize = 18f;

        String action = context.getResources().getString(R.string.voice_input_header_action);
        String input = context.getResources().getString(R.string.voice_input_header_input);

        final int actionIconlayoutWidth = 390;
        final int actionIconLayoutHeight = 27;

        Bitmap bitmap =
                Bitmap.createBitmap(actionIconlayoutWidth, actionIconLayoutHeight,
                        Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(actionTextSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        // Text initialization
        float actionTextIconXPos;
        float actionTextIconYPos = actionTextYPos;

        // Set custom font
        textPaint.setTypeface(textLineImageFactory.getTypeface());

        Bitmap micIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.mic_guide, decodeResourceOptions);
        actionTextIconXPos = textPaint.measureText(action);
        final float textIconSize = micIcon.getWidth();
        final float dist = actionTextIconXPos + textIconSize;

        canvas.drawText(action, 0, action.length(), leftMargin, actionTextIconYPos, textPaint);
        if (canRetry) {
            canvas.drawBitmap(micIcon,
                    new Rect(0, 0, micIcon.getWidth(), micIcon.getHeight()),
                    new RectF(actionTextIconXPos, topMargin, actionTextIconXPos + textIconSize,
                            topMargin + textIconSize), null);
            canvas.drawText(input, 0, input.length(), dist, actionTextIconYPos, textPaint);
        }

        // Draw separator line at the top
        canvas.drawLine(0, 0, actionIconlayoutWidth - 1, 0, textPaint);
        return new MisiImage(bitmap);
    }

    /**
     * The text is first drawn into a 370x138 content bitmap, which is then pasted at (25, 24) onto
     * a full 419x138 black image.
     */
    public MisiImage createTextDialog(String textToRender) {
        final int fontSize = 18;
        final int leftMargin = 25;
        final int topMargin = 24;

        final int width = 370;
        final int height = 138;

        final Bitmap contentImage = Bitmap.createBitmap(width,
                height, Bitmap.Config.RGB_565);
        final Canvas contentCanvas = new Canvas(contentImage);

        CanvasTextDrawer.drawTextLines(contentCanvas, textToRender, fontSize,
                5, width, 4, 5, 81, textLineImageFactory.getTypeface(),
                context);

        final Bitmap completeImage = Bitmap.createBitmap(419,
                138, Bitmap.Config.RGB_565);
        final Canvas completeImageCanvas = new Canvas(completeImage);

        // draw content image on image
        completeImageCanvas.drawBitmap(contentImage, leftMargin, topMargin, null);
        final MisiImage image = new MisiImage(completeImage);
        return image;
    }

    /**
     * The caller's view has its layout params replaced, and is measured and laid out at 380x60
     * before being drawn, so the view is left in that state afterwards.
     */
    @Override
    public AhaImage createWidgetImageFromLayout(final View parentView){
        parentView.setLayoutParams(new ViewGroup.LayoutParams(380,
                60));
        parentView.measure(380, 60);

        parentView.layout(0, 0, 380, 60);
        final Bitmap currentEventImage = Bitmap.createBitmap(380,
                60, Bitmap.Config.RGB_565);
        currentEventImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        final Canvas currentEventCanvas = new Canvas(currentEventImage);
        parentView.draw(currentEventCanvas);
        final AhaImage eventImage = new MisiImage(currentEventImage);

        return eventImage;
    }
}
