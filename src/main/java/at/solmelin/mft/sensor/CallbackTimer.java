package at.solmelin.mft.sensor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a callback on the main looper after a timeout, optionally repeating
 */
public class CallbackTimer {
    private boolean mRepeat;
    private long mTimeoutMS;
    private final Handler mHandler;
    private final Runnable mListener;
    /**
     * After the listener runs it is scheduled again only when repeat is set. This reads mRepeat
     * after the call, so a listener that calls start() changes whether and how it repeats.
     */
    private final Runnable mTimerTask = new Runnable() {
        @Override
        public void run() {
            if (mListener != null)
                mListener.run();
            if (mRepeat) {
                schedule();
            }
        }
    };

    public CallbackTimer(Runnable listener) {
        mHandler = new Handler(Looper.getMainLooper());
        mListener = listener;
    }

    public void start(final long msec, boolean repeat) {
        mRepeat = repeat;
        mTimeoutMS = msec;
        schedule();
    }

    private void schedule() {
        // Removing first keeps at most one pending run, so start() replaces any earlier schedule.
        mHandler.removeCallbacks(mTimerTask);
        if (mTimeoutMS > 0) {
            mHandler.postDelayed(mTimerTask, mTimeoutMS);
        } else {
            // A zero or negative timeout runs at once on the main thread. From another thread, or
            // when it repeats, it is posted there instead, so each repeat is a new looper task.
            if (mRepeat || Looper.myLooper() != mHandler.getLooper()) {
                mHandler.post(mTimerTask);
            } else {
                mTimerTask.run();
            }
        }
    }

    public void stop() {
        mHandler.removeCallbacks(mTimerTask);
    }
}
