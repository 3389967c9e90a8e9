/*
 * Repeats a task on the main looper until stopped. Each tick runs the task and then schedules the
 * next one, so the gap is counted from the end of each run. start() first removes any pending
 * tick, so calling it twice never makes two loops run.
 */
package com.torletor.bestgymmusic;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread every half second between start() and stop(). */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
