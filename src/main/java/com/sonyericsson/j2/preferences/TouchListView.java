package com.sonyericsson.j2.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.sonyericsson.j2.R;

/**
 * A list whose rows are reordered by dragging. A drag starts when a row is touched on its grabber
 * (the view whose id the attribute grabber names; without one, anywhere on the row). A copy of
 * the row follows the finger, and on release the DropListener is told from which position to
 * which position the row moved. The list itself does not change; the listener reorders the data.
 */
public class TouchListView extends ListView {

    /**
     * Told where a dragged row was dropped.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** Id of the view inside a row that starts a drag, 0 for the whole row. */
    private final int grabberId;

    /** Colour behind the dragged copy of the row, 0 for none. */
    private final int dragBackground;

    private DropListener dropListener;

    /** The dragged copy of the row, null while no drag is running. */
    private Bitmap dragBitmap;

    /** Position of the dragged row in the adapter. */
    private int dragFrom;

    /** Distance from the top of the dragged row to the finger. */
    private int dragOffsetY;

    /** Current finger position. */
    private int dragY;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
        grabberId = a.getResourceId(R.styleable.TouchListView_grabber, 0);
        dragBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
        a.recycle();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            // The rest of the gesture comes to onTouchEvent, so the list does not scroll.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }

        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                dragY = (int) ev.getY();
                // Near the top or bottom edge the list scrolls, so rows out of view can be
                // reached.
                int edge = dragBitmap.getHeight();
                if (dragY < edge) {
                    smoothScrollBy(-edge, 30);
                } else if (dragY > getHeight() - edge) {
                    smoothScrollBy(edge, 30);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                int to = positionAt((int) ev.getY());
                int from = dragFrom;
                stopDrag();
                if (dropListener != null && to != from) {
                    dropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragY - dragOffsetY, null);
        }
    }

    /**
     * Starts a drag when (x, y) is on a row, and on its grabber if there is one.
     *
     * @return true if a drag started
     */
    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());

        if (grabberId != 0) {
            View grabber = row.findViewById(grabberId);
            if (grabber == null) {
                return false;
            }
            Rect hit = new Rect();
            grabber.getDrawingRect(hit);
            offsetDescendantRectToMyCoords(grabber, hit);
            if (!hit.contains(x, y)) {
                return false;
            }
        }

        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dragBitmap);
        if (dragBackground != 0) {
            canvas.drawColor(dragBackground);
        }
        row.draw(canvas);

        dragFrom = position;
        dragOffsetY = y - row.getTop();
        dragY = y;
        invalidate();
        return true;
    }

    private void stopDrag() {
        dragBitmap.recycle();
        dragBitmap = null;
        invalidate();
    }

    /**
     * The position of the row at height y: above the rows gives the first shown row, a divider
     * gives the row below it, and below the rows gives the last shown row.
     */
    private int positionAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom()) {
                return getFirstVisiblePosition() + i;
            }
        }
        return getFirstVisiblePosition() + count - 1;
    }
}
