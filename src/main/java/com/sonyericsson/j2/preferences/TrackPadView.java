/*
 * Turns touches on a custom Android view into integer codes sent to a host callback. onTouchEvent
 * updates the pressed colour and runs its own long-press timer, then passes every event to a
 * GestureDetector whose inner listener turns taps, flings and scrolls into codes. The view and the
 * listener share the long-press state, the scrolling flag and the swipe mode. A scroll starts a
 * repeating holding timer that resends a code until lift or fling ends it, and then a paired
 * release code goes out. Timer callbacks are posted through a Handler, so state changes and
 * callbacks run on the thread that built the view.
 */
package com.sonyericsson.j2.preferences;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.sonyericsson.j2.AhaLog;

import java.util.Timer;
import java.util.TimerTask;

public class TrackPadView extends View {
	/**
	 * Receives every code this view produces; nothing is sent until a controller has been set.
	 */
	public interface INotify {
		void eventNotify(int keyid);
	}

	/**
	 * Finger travel, in touch coordinates, below which a hold still counts as a long press when
	 * the timer fires.
	 */
	private static final int LONGTAP_RANGE = 100;

	/**
	 * Background read by onDrawTrackPad; GRAY while a finger is down, DKGRAY after up or cancel.
	 */
	protected int bgColor = Color.DKGRAY;

	private Paint mPaint = new Paint();
	private TrackPadView.INotify mHostAppControl = null;

	private Timer mLongPressDetectingTimer = null;
	private Handler mHandler = new Handler();
	private boolean mIsScrolling = false;
	/**
	 * Reset to DETECT_LONGPRESS on each down, set to LONG_PRESSED by the timer, and set to
	 * LONG_RELEASED once a release code has been sent; the tap, fling and scroll handlers branch
	 * on it.
	 */
	private LongPressState mIsLongPressing = LongPressState.DETECT_LONGPRESS;
	/**
	 * Down position and latest move position, compared once when the long-press timer fires.
	 */
	private float mX1 = 0, mY1 = 0;
	private float mX2 = 0, mY2 = 0;

	private MyGestureDetectorListener mGestureDetectoreListener = new MyGestureDetectorListener();
	private GestureDetector mGestureDetector;

	public TrackPadView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context,
				mGestureDetectoreListener);
		// The detector's own long-press is off because this view's timer detects it instead.
		mGestureDetector.setIsLongpressEnabled(false);
	}

	public void setHostAppController(INotify control) {
		mHostAppControl = control;
		// The listener keeps its own copy of the controller, so set both through this method only.
		mGestureDetectoreListener.setHostAppController(control);
	}

	public void setSwipeMode(int mode) {
		// Read when each gesture is handled, so a change affects only later gestures; it swaps
		// which horizontal direction produces which code.
		mSwipeMode = mode;
	}

	private enum LongPressState {
		DETECT_LONGPRESS, LONG_PRESSED, LONG_RELEASED,
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		AhaLog.d("### onSizeChanged() new[%d, %d], old[%d, %d]", w, h, oldw, oldh);
		// A long-press scroll counts as fast past a quarter of the width, e.g. width 480 gives 120
		// px.
		mGestureDetectoreListener.setFastDuration(w/4);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		onDrawTrackPad(canvas);
	}

	/**
	 * Draws the pad; subclasses may override this.
	 */
	protected void onDrawTrackPad(Canvas canvas) {
		canvas.drawColor(bgColor);
		final String hint = "Touch Sensor";
		// scaledDensity makes the 15 sp hint follow the user's font scale, e.g. scale 2 gives 30
		// px text.
		final float density = this.getContext().getResources()
				.getDisplayMetrics().scaledDensity;
		final float textSize = 15;
		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(density * textSize);
		float textWidth = mPaint.measureText(hint);
		FontMetrics fm = mPaint.getFontMetrics();
		float x = (canvas.getWidth() - textWidth) / 2;
		// ascent is negative, so subtracting ascent+descent moves the baseline down enough to
		// centre the glyphs vertically.
		float y = (canvas.getHeight() - (fm.ascent + fm.descent)) / 2;
		canvas.drawText(hint, x, y, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		// State is reset here before the detector sees the event, so onDown and later callbacks
		// read the new gesture's state.
		case MotionEvent.ACTION_DOWN:
			bgColor = Color.GRAY;
			invalidate();
			mIsScrolling = false;
			mIsLongPressing = LongPressState.DETECT_LONGPRESS;
			startLongPressDetectingTimer(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			bgColor = Color.DKGRAY;
			invalidate();
			if (mIsScrolling == true) {
				mIsScrolling = false;
				// This runs before the detector's onFling on the same event, so onFling then finds
				// no timer, and it returns early only if this call marked the press as released.
				mGestureDetectoreListener.cancelHoldingTimer();
			}
			// Lifting before the timeout stops the long-press timer from firing.
			stopLongPressDetectingTimer();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the end point is stored; the distance is checked once, when the timer fires.
			setLongPressDetectingInfo(event.getX(), event.getY());
			break;
		default:
			break;
		}
		// onDown returns true, so the view keeps receiving the rest of the gesture.
		return mGestureDetector.onTouchEvent(event);
	}

	private int mSwipeMode;

	/**
	 * Both points start at the down position, so the distance is 0 unless a move arrives.
	 */
	private void startLongPressDetectingTimer(float x1, float y1) {
		mX1 = x1;
		mY1 = y1;
		mX2 = x1;
		mY2 = y1;
		// Only one long-press timer is pending at a time.
		stopLongPressDetectingTimer();
		mLongPressDetectingTimer = new Timer();
		// Fires once after the system long-press timeout on a Timer thread, then posts to mHandler
		// so state and callback run on the handler's thread.
		mLongPressDetectingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						float distanse = distanceAtoB(mX1, mY1, mX2, mY2);
						// E.g. down at (100,100) and last move at (160,180) gives a distance of
						// exactly 100, which is not below the limit, so no long press.
						if (distanse < LONGTAP_RANGE) {
							AhaLog.d("### TrackPadView::onLongPress()");
							mIsLongPressing = LongPressState.LONG_PRESSED;
							if (mHostAppControl != null) {
								mHostAppControl.eventNotify(19); // TOUCH_LONGHOLD
								mHostAppControl.eventNotify(2); // 2->Down
							}
						}
					}
				});
			}
		}, ViewConfiguration.getLongPressTimeout());
	}

	private void stopLongPressDetectingTimer() {
		if (mLongPressDetectingTimer != null) {
			mLongPressDetectingTimer.cancel();
			mLongPressDetectingTimer = null;
		}
	}

	private void setLongPressDetectingInfo(float x2, float y2) {
		mX2 = x2;
		mY2 = y2;
	}

	/**
	 * Straight-line distance between the two points.
	 */
	private float distanceAtoB(float x1, float y1, float x2, float y2) {
		float a = x2 - x1;
		float b = y2 - y1;
		float distance = (float) Math.sqrt((a * a) + (b * b));
		return distance;
	}

	class MyGestureDetectorListener extends
			GestureDetector.SimpleOnGestureListener {
		private INotify mHostAppControl = null;
		private Timer mHoldingTimer = null;
		private HoldingTimerTask mHoldingTimerTask = null;
		private Handler mHandler = new Handler();

		private int mHoldingEventType;
		/**
		 * Horizontal drag above which a long-press scroll is fast; stays 100 until onSizeChanged
		 * sets it.
		 */
		private int FAST_DURATION = 100;

		public MyGestureDetectorListener() {
			super();
		}

		public void setHostAppController(INotify control) {
			mHostAppControl = control;
		}

		public void setFastDuration(int duration){
			FAST_DURATION = duration;
		}
		
		
		@Override
		public boolean onDown(MotionEvent e) {
			AhaLog.d("### MyGestureDetector::onDown()");
			if (mHostAppControl != null) {
				mHostAppControl.eventNotify(17); // TOUCH_DOWN
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			AhaLog.d("### MyGestureDetector::onSingleTapConfirmed()");
			if (mHostAppControl != null) {
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			AhaLog.d("### MyGestureDetector::onSingleTapUp()");
			if (mHostAppControl != null) {
				// After a long press the tap-up sends the release codes instead and marks the
				// state released, so a later fling is ignored.
				if (mIsLongPressing != LongPressState.LONG_PRESSED) {
					mHostAppControl.eventNotify(18); // TOUCH_UP
					mHostAppControl.eventNotify(1); // 1->Up
					mHostAppControl.eventNotify(16); // TOUCH_TAPPING
				} else {
					mHostAppControl.eventNotify(16); // TOUCH_TAPPING
					mHostAppControl.eventNotify(3); // 3->LongReleased
					mIsLongPressing = LongPressState.LONG_RELEASED;
				}
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			AhaLog.d("### MyGestureDetector::onFling()");
			// The detector can pass a null start event.
			if ((e1 == null) || (e2 == null)) {
				Log.d("TrackPadView", "onFling() isNULL");
				return false;
			}
			// A running holding timer whose cancel sent a release code consumes the fling.
			if (cancelHoldingTimer() == true) {
				return true;
			}
			if (mIsLongPressing == LongPressState.LONG_RELEASED) {
				return true;
			}
			// The dominant velocity axis decides. Only the horizontal branch honours swipe mode,
			// e.g. velocity (-800, 200) with e2 left of e1 in mode 0 sends 20, 16, 4.
			if (Math.abs(velocityX) > Math.abs(velocityY)) {
				if (e2.getX() > e1.getX()) { // RIGHT or DOWN
					if (mHostAppControl != null) {
						if (mSwipeMode == 0) {
							mHostAppControl.eventNotify(21); // TOUCH_LEFT
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(5); // 5->Left
						} else {
							mHostAppControl.eventNotify(20); // TOUCH RIGHT
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(4); // 4->Right
						}
					}
				} else { // LEFT or UP
					if (mHostAppControl != null) {
						if (mSwipeMode == 0) {
							mHostAppControl.eventNotify(20); // TOUCH RIGHT
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(4); // 4->Right
						} else {
							mHostAppControl.eventNotify(21); // TOUCH_LEFT
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(5); // 5->Left
						}
					}
				}
			} else {
				if (e2.getY() > e1.getY()) { // RIGHT or DOWN
					if (mHostAppControl != null) {
						mHostAppControl.eventNotify(20); // TOUCH RIGHT
						mHostAppControl.eventNotify(16); // TOUCH_TAPPING
						mHostAppControl.eventNotify(4); // 4->Right
					}
				} else { // LEFT or UP
					if (mHostAppControl != null) {
						mHostAppControl.eventNotify(21); // TOUCH_LEFT
						mHostAppControl.eventNotify(16); // TOUCH_TAPPING
						mHostAppControl.eventNotify(5); // 5->Left
					}
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			AhaLog.d("### MyGestureDetector::onScroll()");
			if ((e1 == null) || (e2 == null)) {
				return false;
			}
			int eventType;
			eventType = disideEventType(e1.getX(), e1.getY(), e2.getX(),
					e2.getY());
			// The first code is sent only on the first scroll callback of a gesture; down and up
			// clear the flag.
			if (mIsScrolling == false) {
				mIsScrolling = true;
				switch (eventType) {
				case 22:
					mHostAppControl.eventNotify(20); // TOUCH_RIGHT
					break;
				case 25:
					if (mSwipeMode == 0) {
						mHostAppControl.eventNotify(20); // TOUCH_RIGHT
					} else {
						mHostAppControl.eventNotify(21); // TOUCH_LEFT
					}
					break;
				case 23:
					mHostAppControl.eventNotify(21); // TOUCH_LEFT
					break;
				case 27:
					if (mSwipeMode == 0) {
						mHostAppControl.eventNotify(21); // TOUCH_LEFT
					} else {
						mHostAppControl.eventNotify(20); // TOUCH_RIGHT
					}
					break;
				case 26:
					mHostAppControl.eventNotify(20); // TOUCH_RIGHT
					break;
				case 28:
					mHostAppControl.eventNotify(21); // TOUCH_LEFT
					break;
				default:
					break;
				}
			}
			AhaLog.d("###   eventType = " + eventType);
			// Called on every scroll callback, but the timer restarts only when the type changes;
			// the first resend comes 500 ms later, then every 500 ms.
			startHoldingTimer(eventType, 500, 500);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			/* Longpress is detected by TouchDown Timer */
		}

		/**
		 * Returns true only if a release code was sent. Types 22 and 23 pair with 24, and 25 to 28
		 * pair with 29.
		 */
		public boolean cancelHoldingTimer() {
			boolean isSendEvent = false;
			if (mHoldingTimer != null) {
				stopHoldingTimer();
				int eventType = getPairEventType(mHoldingEventType);
				// A count above zero means at least one tick has already resent the held code.
				if (mHoldingTimerTask.getEventNotifyCount() > 0) {
					if (mHostAppControl != null) {
						if (eventType == 24) { // LeftReleased
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
						} else if (eventType == 29) { // RightReleased
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(3); // 3->LongReleased
						}
						mHostAppControl.eventNotify(eventType);
						isSendEvent = true;
						mIsLongPressing = LongPressState.LONG_RELEASED;
					}
				} else {
					// With no tick yet, only a long-press scroll pairing to 29 sends its release
					// codes.
					if (mIsLongPressing == LongPressState.LONG_PRESSED) {
						if (eventType == 29) {
							mHostAppControl.eventNotify(16); // TOUCH_TAPPING
							mHostAppControl.eventNotify(3); // 3->LongReleased
							mHostAppControl.eventNotify(eventType);
							AhaLog.d("###### MyGestureDetector::holdingTimerTask() send longReleaseed");
							isSendEvent = true;
						}
						mIsLongPressing = LongPressState.LONG_RELEASED;
					}
				}
			}
			return isSendEvent;
		}

		private class HoldingTimerTask extends TimerTask {
			int mEventType;
			/**
			 * Incremented on the handler thread after each resend; cancelHoldingTimer reads it to
			 * tell a hold from a brief scroll.
			 */
			int mEventNotifyCount = 0;

			public HoldingTimerTask(int eventType) {
				super();
				mEventType = eventType;
				mEventNotifyCount = 0;
			}

			public int getEventNotifyCount() {
				return mEventNotifyCount;
			}

			public void run() {
				mHandler.post(new Runnable() {
					public void run() {
						AhaLog.d("###### MyGestureDetector::holdingTimerTask() Timeout!!!");
						// On the first tick of a long-press scroll, 19 goes out before the held
						// code.
						if ((mEventNotifyCount == 0) &&
								(mIsLongPressing == LongPressState.LONG_PRESSED) &&
								(mHostAppControl != null)) {
							mHostAppControl.eventNotify(19); // TOUCH_LONGHOLD
						}
						if (mHostAppControl != null) {
							mHostAppControl.eventNotify(mEventType);
						}
						mEventNotifyCount++;
					}
				});
			}
		}

		/**
		 * Only x decides. When long-pressed, the direction and whether |dx| exceeds FAST_DURATION
		 * choose 25 to 28, e.g. with FAST_DURATION 120, dx = +150 gives 28 and dx = -50 gives 25.
		 * Otherwise the result is 22 or 23, and swipe mode 1 flips which direction gives 23.
		 */
		private int disideEventType(float x1, float y1, float x2, float y2) {
			int eventType = 22; // mLEFT
			if (mIsLongPressing == LongPressState.LONG_PRESSED) {
				if (x2 > x1) { // DOWN
					if (Math.abs(x2 - x1) > FAST_DURATION) {
						AhaLog.d("### TouchGestureDownContinuousFast");
						eventType = 28; // DOWN_FAST
					} else {
						AhaLog.d("### TouchGestureDownContinuous");
						eventType = 27; // DOWN
					}
				} else { // UP
					if (Math.abs(x2 - x1) > FAST_DURATION) {
						AhaLog.d("### TouchGestureUpContinuousFast");
						eventType = 26; // UP_FAST
					} else {
						AhaLog.d("### TouchGestureUpContinuous");
						eventType = 25; // UP
					}
				}
			} else {
				if (x2 > x1) { // RIGHT
					AhaLog.d("### TouchGestureRightContinuous");
					if (mSwipeMode != 1) {
						eventType = 23; // RIGHT
					}
				} else {
					AhaLog.d("### TouchGestureLeftContinuous");
					if (mSwipeMode == 1) {
						eventType = 23; // RIGHT
					}
				}
			}
			return eventType;
		}

		private int getPairEventType(int eventType) {
			// Any type not listed falls back to 24.
			int pairEventType = 24; // LEFTRELEASED
			switch (eventType) {
			case 22:
				pairEventType = 24; // LEFTRELEASED
				break;
			case 23:
				pairEventType = 24; // LEFTRELEASED
				break;
			case 25:
				pairEventType = 29; // RIGHTRELEASED
				break;
			case 26:
				pairEventType = 29; // RIGHTRELEASED
				break;
			case 27:
				pairEventType = 29; // RIGHTRELEASED
				break;
			case 28:
				pairEventType = 29; // RIGHTRELEASED
				break;
			default:
				break;
			}
			return pairEventType;
		}

		protected void stopHoldingTimer() {
			if (mHoldingTimer != null) {
				mHoldingTimer.cancel();
				// purge drops the cancelled task from the timer's queue.
				mHoldingTimer.purge();
				mHoldingTimer = null;
			}
		}

		protected void startHoldingTimer(int eventType, long delay, long period) {
			// E.g. a drag that speeds up from 27 to 28 replaces the timer, so the notify count
			// starts again at zero.
			if (mHoldingTimer == null || (mHoldingEventType != eventType)) {
				mHoldingEventType = eventType;
				stopHoldingTimer();
				mHoldingTimer = new Timer();
				mHoldingTimerTask = new HoldingTimerTask(eventType);
				try {
					mHoldingTimer.schedule(mHoldingTimerTask, delay, period);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
