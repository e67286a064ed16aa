/*
 * Renders an extension's XML layouts into fixed 419 by 138 RGB_565 bitmaps and queues them, along
 * with list commands, on the control image queue. Layouts are inflated through a context for the
 * extension's own package, so the resource ids passed in refer to that package. setLayout resets
 * all state and renders the main layout. setListCount and setListItem then build list screens, and
 * sendImage and sendText change one view and render its screen again. Changing position through
 * setPosition or setSelectedScreen asks the extension for the current item and up to five
 * neighbours on each side. When a text view id is set, that view's text is drawn as a separate
 * text box image attached to the screen image.
 */
package com.sonyericsson.j2.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sonyericsson.j2.AhaLog;

public class ControlXMLDataLayout {

    /**
     * Pixel size used for every inflated layout and every screen bitmap.
     */
    private final int mWidth = 419;
    private final int mHeight = 138;
    /**
     * Text for the separate text box is cut to this many characters, and "..." is then appended.
     */
    private final int MAX_MESSAGE_LENGTH = 3000;
    private final ControlAea mControlAea;

    private final AhaImageFactory mImageFactory;

    private final ControlImageQueue mImageQueue;

    private final Typeface mTypeface;

    private ViewGroup mLayout;
    private Context mPackageContext;
    /**
     * -1 means setListCount has not been called since the last setLayout.
     */
    private int mListCount = -1;
    private int mCurrentPos = 0;
    /**
     * Reference of the current list. It stays -1 until setListCount, and onTouch and onTap use it
     * to tell whether a list is showing.
     */
    private int mLayoutReference = -1;
    /**
     * Item layouts keyed by layout resource id. Each is inflated once per setLayout and reused for
     * later items that use the same layout.
     */
    private SparseArray<ViewGroup> mLayoutArray = new SparseArray<ViewGroup>();
    /**
     * A separate copy of the text box view, held inside mTextLayout and drawn apart from the
     * screen. mTextViewRect is where it sits on the screen.
     */
    private TextView mTextView;
    private ViewGroup mTextLayout;
    private int mTextViewId = -1;
    private Rect mTextViewRect;
    /**
     * One flag per list position, where 1 means the item was already requested. setListCount
     * resizes it to the count, and requestListItem checks that length.
     */
    private int[] requestedItems = new int[1];

    /**
     * If the package context can't be created, mPackageContext stays null and the failure is only
     * logged.
     */
    ControlXMLDataLayout(ControlAea controlaea, Context context, AhaImageFactory factory) {
        mPackageContext = null;

        mControlAea = controlaea;
        mImageFactory = factory;

        mImageQueue = controlaea.getControlImageQueue();
        mTypeface = factory.getTypeFace();
        try {
            mPackageContext = context.createPackageContext(controlaea.getAea().getPackageName(),
                    Context.CONTEXT_RESTRICTED);
        } catch (PackageManager.NameNotFoundException e) {
            AhaLog.d("createControlAea", e);
        } catch (Exception e) {
            AhaLog.d("createControlAea", e);
        }

        AhaLog.d("ControlAea: resource is %s", (mPackageContext != null) ? "exist" : "not exist");
    }

    /**
     * Restores the state that exists before any layout is shown. mTextViewId is cleared too, so
     * setTextViewLayoutId must be called again after each setLayout.
     */
    private void initializeValues() {
        mLayout = null;
        mListCount = -1;
        mCurrentPos = 0;
        mLayoutReference = -1;
        mLayoutArray.clear();
        mTextView = null;
        mTextLayout = null;
        mTextViewId = -1;
        mTextViewRect = null;
        requestedItems = new int[1];
    }

    /**
     * Existing data bundles are applied in order, so a later bundle for the same view overwrites
     * an earlier one.
     */
    public void setLayout(int layout_reference, Parcelable[] data, int layer_transition_type) {
        initializeValues();

        // A negative transition type first queues an EmptyControlImage ahead of the rendered
        // layout.
        if (layer_transition_type < 0) {
            mImageQueue.enqueueControlImage(new EmptyControlImage());
        }

        AhaLog.d("setLayout: %d, %s", layout_reference, data);

        // The layout is measured and laid out at the fixed size here, so child positions are known
        // before renderScreenImage draws it.
        mLayout = (ViewGroup) View.inflate(mPackageContext, layout_reference, null);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
        mLayout.measure(mWidth, mHeight);
        mLayout.layout(0, 0, mWidth, mHeight);

        if (data != null) {
            for (Parcelable p : data) {
                setLayoutData(mLayout, (Bundle) p);
            }
        }

        // The main layout is always tagged with list position 0.
        ControlImage control_image = renderScreenImage(mLayout, 0);
        control_image.setLayerTransition(layer_transition_type);
        mImageQueue.enqueueControlImage(control_image);
    }

    /**
     * A count of 0 is accepted: it gives an empty flag array, and requestListItem then requests
     * nothing. The bundles change mLayout, but nothing is rendered here; only a SET_LIST_COUNT
     * command is queued.
     */
    public void setListCount(int layout_reference, int count, Parcelable[] data) {
        AhaLog.d("setListCount: %d, %d, %s", layout_reference, count, data);

        if (count < 0) {
            throw new IllegalArgumentException("wrong count");
        }

        mListCount = count;
        mLayoutReference = layout_reference;
        requestedItems = new int[count];

        if (data != null) {
            for (Parcelable p : data) {
                setLayoutData(mLayout, (Bundle) p);
            }
        }
        // The position is reset without requesting items. The first request waits for setPosition
        // or setSelectedScreen.
        mCurrentPos = 0;

        mImageQueue.enqueueControlImage(new CommandControlImage().setType(
                CommandControlImage.Type.SET_LIST_COUNT).setParamInt(count));
    }

    public void setListItem(int layout_reference, int layout_data, int id, int position,
            Parcelable[] data) {
        AhaLog.d(
                "setListItem layoutReference(%08x), xmlDataLayout(%08x), listItemId(%d),"
                        + " itemPosition(%d)", layout_reference, layout_data, id, position);

        ViewGroup parent = mLayoutArray.get(layout_data);
        if (parent == null) {
            // With mLayout as the root, inflate attaches the item layout to the main layout and
            // returns mLayout. So the cached and rendered view is the main layout with the item
            // added.
            parent = (ViewGroup) View
                    .inflate(mPackageContext, layout_data, mLayout);
            parent.setLayoutParams(new ViewGroup.LayoutParams(mWidth, mHeight));
            parent.measure(mWidth, mHeight);
            parent.layout(0, 0, mWidth, mHeight);
            mLayoutArray.put(layout_data, parent);
        }

        // The text box is set up once per layout, on the first item after setTextViewLayoutId.
        // Example: a view with left 10, paddingLeft 4 and width 200 gives a rect from 14 to 214
        // horizontally.
        if (mTextViewId != -1 && mTextView == null) {
            View tmp = parent.findViewById(mTextViewId);
            if (tmp == null) {
                AhaLog.d("[TextView] Can't find id:%08x", mTextViewId);
            } else {
                int left = tmp.getLeft() + tmp.getPaddingLeft();
                int top = tmp.getTop() + tmp.getPaddingTop();
                mTextViewRect = new Rect(left, top, left
                        + tmp.getWidth(), top + tmp.getHeight());
                mTextLayout = new LinearLayout(mPackageContext);
                mTextLayout.setLayoutParams(new ViewGroup.LayoutParams(tmp.getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                // A second inflation with no root gives an independent copy of the text view. It
                // is moved into mTextLayout so it can be measured to its full wrapped height.
                ViewGroup parentLayout = (ViewGroup) View
                        .inflate(mPackageContext, layout_data,
                                null);
                mTextView = (TextView) parentLayout.findViewById(mTextViewId);
                mTextView.setLayoutParams(new ViewGroup.LayoutParams(tmp.getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                mTextView.setTypeface(mTypeface);

                ((ViewGroup) mTextView.getParent()).removeView(mTextView);
                mTextLayout.addView(mTextView);

                AhaLog.d("[TextView] setTextViewLayoutId:%08x %s", mTextViewId, mTextViewRect
                        .toString());
            }
        }

        // Data is applied after the text box setup, and the item is then rendered tagged with its
        // own position.
        if (data != null) {
            for (Parcelable p : data) {
                setLayoutData(parent, (Bundle) p);
            }
        }

        mImageQueue.enqueueControlImage(renderScreenImage(parent, position));
    }

    /**
     * Only the reference given to setListCount is accepted; any other reference throws. Neighbour
     * requests are sent before the SET_POSITION command is queued.
     */
    public void setPosition(int layout_reference, int position) {
        if (mLayoutReference != layout_reference) {
            throw new IllegalArgumentException("wrong layoutReference");
        }
        mCurrentPos = position;
        requestListItem();

        mImageQueue.enqueueControlImage(new CommandControlImage().setType(
                CommandControlImage.Type.SET_POSITION).setParamInt(position));
    }

    /**
     * Cached item layouts are searched first, in SparseArray key order, and the first match wins.
     * The main layout is the fallback. The screen holding the view is rendered again at
     * mCurrentPos.
     */
    public void sendImage(int layout_reference, String uri) {
        AhaLog.d("sendImage: %08x, %s", layout_reference, uri);

        Bitmap bitmap = PngDecoder.decodeUriString(mPackageContext, uri);
        if (bitmap != null) {
            ImageView iv = null;
            View inflating = null;
            for (int i = 0; i < mLayoutArray.size() && iv == null; i++) {
                inflating = mLayoutArray.valueAt(i);
                iv = (ImageView) inflating.findViewById(layout_reference);
            }

            if (iv == null) {
                inflating = mLayout;
                iv = (ImageView) inflating.findViewById(layout_reference);
            }

            if (iv != null) {
                iv.setImageBitmap(bitmap);
                mImageQueue.enqueueControlImage(renderScreenImage(inflating, mCurrentPos));
            } else {
                AhaLog.d("cannot find ImageView");
            }
        } else {
            AhaLog.d("Image load failed: %s", uri);
        }
    }

    /**
     * Uses the same search and render as the URI version, but decodes the bitmap from raw bytes.
     */
    public void sendImage(int layout_reference, byte[] data) {
        AhaLog.d("sendImage: %08x, byte data", layout_reference);

        Bitmap bitmap = PngDecoder.decodeBytes(data);
        if (bitmap != null) {
            ImageView iv = null;
            View inflating = null;
            for (int i = 0; i < mLayoutArray.size() && iv == null; i++) {
                inflating = mLayoutArray.valueAt(i);
                iv = (ImageView) inflating.findViewById(layout_reference);
            }

            if (iv == null) {
                inflating = mLayout;
                iv = (ImageView) inflating.findViewById(layout_reference);
            }

            if (iv != null) {
                iv.setImageBitmap(bitmap);
                mImageQueue.enqueueControlImage(renderScreenImage(inflating, mCurrentPos));
            } else {
                AhaLog.d("cannot find ImageView");
            }
        } else {
            AhaLog.d("Image load failed: byte data");
        }
    }

    /**
     * Uses the same search order as sendImage. The typeface is applied again on every call.
     */
    public void sendText(int layout_reference, String text) {
        AhaLog.d("sendText: %08x, %s", layout_reference, text);

        TextView tv = null;
        View inflating = null;
        for (int i = 0; i < mLayoutArray.size() && tv == null; i++) {
            inflating = mLayoutArray.valueAt(i);
            tv = (TextView) inflating.findViewById(layout_reference);
        }

        if (tv == null) {
            inflating = mLayout;
            tv = (TextView) inflating.findViewById(layout_reference);
        }

        if (tv != null) {
            tv.setTypeface(mTypeface);
            tv.setText(text);
            mImageQueue.enqueueControlImage(renderScreenImage(inflating, mCurrentPos));
        } else {
            AhaLog.d("cannot find TextView");
        }
    }

    // Wraps the index around the list bounds.
    private int adjustLoop(int index) {
        // Example: with mListCount 10, index -3 becomes 7 and index 12 becomes 2. Callers must
        // ensure mListCount is above 0, which requestListItem checks.
        if (index < 0) {
            while (index < 0) {
                index += mListCount;
            }
        } else if (index >= mListCount) {
            while (index >= mListCount) {
                index -= mListCount;
            }
        }
        return index;
    }

    /**
     * Requests only when a list count is set, the flag array matches it, and the position is in
     * range.
     */
    private void requestListItem() {
        if (mListCount > 0 && mListCount == requestedItems.length
                && mCurrentPos >= 0 && mCurrentPos < mListCount) {
            if (requestedItems[mCurrentPos] == 0) {
                mControlAea.onListRequestItem(mLayoutReference, mCurrentPos);
                requestedItems[mCurrentPos] = 1;
            }
            // Requests alternate between the previous and next item at distances 1 to 5, and each
            // position is requested at most once. Example: count 20 at position 0 requests 0, 19,
            // 1, 18, 2, and so on, up to 15 and 5. Count 3 at position 0 requests only 0, 2 and 1.
            for (int i = 1; i < 6; i++) {
                int p = adjustLoop(mCurrentPos - i);
                if (requestedItems[p] == 0) {
                    mControlAea.onListRequestItem(mLayoutReference, p);
                    requestedItems[p] = 1;
                }
                p = adjustLoop(mCurrentPos + i);
                if (requestedItems[p] == 0) {
                    mControlAea.onListRequestItem(mLayoutReference, p);
                    requestedItems[p] = 1;
                }
            }
        }
    }

    /**
     * Each bundle sets one view, chosen in this priority order: text, then data_uri, then data. If
     * layout_reference is missing, Bundle.getInt returns 0. Any exception, including a wrong view
     * cast, is logged, so the remaining bundles still apply.
     */
    private void setLayoutData(View inflating, Bundle layoutData) {
        if (layoutData == null) {
            AhaLog.d("setLayoutData() bundle is null");
        } else {

            int layoutReference = layoutData.getInt("layout_reference");
            String uriStr = layoutData.getString("data_uri", null);
            byte[] data = layoutData.getByteArray("data");
            String text = layoutData.getString("text_from extension", null);

            try {
                if (text != null) {
                    AhaLog.d("text id = " + layoutReference + " text = " + text);
                    TextView tv = (TextView) inflating.findViewById(layoutReference);
                    if (tv != null) {
                        tv.setTypeface(mTypeface);
                        tv.setText(text);
                    } else {
                        AhaLog.d("cannot find TextView");
                    }
                } else if (uriStr != null) {
                    AhaLog.d("uri id = " + layoutReference);
                    Bitmap bitmap = PngDecoder.decodeUriString(mPackageContext, uriStr);
                    if (bitmap != null) {
                        setImageToView(inflating, layoutReference, bitmap);
                    } else {
                        AhaLog.d("Image load failed: %s", uriStr);
                    }
                } else if (data != null) {
                    AhaLog.d("data id = " + layoutReference);
                    // Raw bytes here go through BitmapFactory, while sendImage with bytes uses
                    // PngDecoder.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        setImageToView(inflating, layoutReference, bitmap);
                    } else {
                        AhaLog.d("Image load failed:");
                    }
                }

            } catch (Exception e) {
                AhaLog.d(e, "error!! setLayoutData()");
            }
        }
    }

    private void setImageToView(View inflating, int layoutReference, Bitmap bitmap) {
        ImageView iv = (ImageView) inflating.findViewById(layoutReference);
        if (iv != null) {
            iv.setImageBitmap(bitmap);
        } else {
            AhaLog.d("cannot find ImageView");
        }
    }

    /**
     * With a text box active, the text moves from the on-screen view into mTextView and the
     * on-screen view is cleared. The main bitmap then shows that area empty, and a later render of
     * the same screen finds empty text unless it is set again.
     */
    private ControlImage renderScreenImage(View inflating, int position) {
        boolean hasTextView = (mTextViewId != -1 && mTextView != null);

        if (hasTextView) {
            TextView tv = (TextView) inflating.findViewById(mTextViewId);
            String text = tv.getText().toString();
            // Example: 3500 characters are cut to the first 3000 plus "...", giving 3003.
            if (text.length() > MAX_MESSAGE_LENGTH) {
                text = text.substring(0, MAX_MESSAGE_LENGTH);
                text += "...";
                AhaLog.d("[TextView] text ... shorter");
            }
            mTextView.setText(text);
            tv.setText("");
        }

        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

        Canvas c = new Canvas(bitmap);
        inflating.draw(c);

        // The screen image is built at offset 0,0 and tagged with the given position.
        ControlImage controlImg = mImageFactory.createControlImage(bitmap, 0, 0);
        controlImg.setListNo(position);

        if (hasTextView) {
            int width = mTextViewRect.width();
            int height = mTextViewRect.width();

            // The text layout gets the rect's width and the text view's measured height. The text
            // bitmap is then sized from the resulting layout.
            mTextLayout.measure(width, height);
            mTextLayout.layout(0, 0, width, mTextView.getMeasuredHeight());
            width = mTextLayout.getWidth();
            height = mTextLayout.getHeight();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            c = new Canvas(bitmap);
            mTextLayout.draw(c);

            // The wrapper carries the screen image, the rect where the text belongs, and the text
            // bitmap.
            ControlImageWithTextBox controlImageWithTextBox = new ControlImageWithTextBox(
                    controlImg, mTextViewRect, bitmap);
            controlImg = controlImageWithTextBox;
        }

        return controlImg;
    }

    /**
     * Unlike setPosition, this skips the reference check and queues no SET_POSITION command. It
     * reports the selection to the extension with -1 as the second argument.
     */
    public void setSelectedScreen(int position) {
        mCurrentPos = position;
        requestListItem();
        mControlAea.onListItemSelected(mLayoutReference, -1, position);
    }

    /**
     * Takes effect only if called after setLayout, whose reset clears it, and before the first
     * setListItem of that layout.
     */
    public void setTextViewLayoutId(int tv) {
        mTextViewId = tv;
    }

    /**
     * While a list is showing, every action is consumed, but only ACTION_UP reports a click, with
     * 1 as the last argument. Without a list it returns false.
     */
    public boolean onTouch(int action) {
        boolean ret = true;

        if (mLayoutReference != -1) {
            if (action == MotionEvent.ACTION_UP) {
                mControlAea.onListItemClicked(mLayoutReference, 0, mCurrentPos, 1);
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Reports a click on ACTION_DOWN, with 0 as the last argument. It returns true whenever a list
     * is showing.
     */
    public boolean onTap(int action) {
        boolean ret = false;

        if (mLayoutReference != -1) {
            if (action == MotionEvent.ACTION_DOWN) {
                mControlAea.onListItemClicked(mLayoutReference, 0, mCurrentPos, 0);
            }
            ret = true;
        }

        return ret;
    }
}
