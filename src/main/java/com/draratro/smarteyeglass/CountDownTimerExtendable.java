/*
 * Counts down using a Handler on the thread that constructs the timer. It calls onTick about once
 * per interval with the elapsed and remaining time, then calls onFinish. start records the start
 * time and posts the first message. Each message recomputes the remaining time from the
 * elapsed-realtime clock and reposts itself, so extend can move the end time while the timer runs.
 */
package com.draratro.smarteyeglass;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimerExtendable {

    protected long mMillisInFuture;

    protected long mStopTimeInFuture;

    protected final long mCountdownInterval;
    protected long mStartTime;

    public CountDownTimerExtendable(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Only removes the pending message, so onFinish is not called.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
    }

    public synchronized final CountDownTimerExtendable start() {
        // A zero or negative duration finishes at once, on the caller's thread, with no ticks.
        if (mMillisInFuture <= 0) {
            onFinish();
        } else {
            mStartTime = SystemClock.elapsedRealtime();
            mStopTimeInFuture = mStartTime + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }
        return this;
    }

    /**
     * Replaces the total duration instead of adding to it, measuring from the original start. For
     * example, a start at 1000 followed by extend(5000) ends at 6000. Called before start, it only
     * sets the duration, because start recomputes both times.
     */
    public synchronized void extend(long millisExtendedTime) {
        mMillisInFuture = millisExtendedTime;
        mStopTimeInFuture =  mStartTime + mMillisInFuture;
    }

    public abstract void onTick(long millisElapsed, long millisUntilFinished);

    public abstract void onFinish();

    private static final int MSG = 1;


    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Holds the same lock as start and extend, so the end time cannot change in the middle
            // of this computation.
            synchronized (CountDownTimerExtendable.this) {
                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                final long millisElapsed = SystemClock.elapsedRealtime() - mStartTime;

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) {
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    final long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisElapsed, millisLeft);

                    // Subtracts the time spent in onTick, and the loop skips whole intervals if
                    // onTick overran. For example, with interval 1000 and an onTick lasting 2300,
                    // delay goes -1300, then -300, then 700.
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();

                    while (delay < 0) delay += mCountdownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
