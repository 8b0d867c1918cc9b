/*
 * Keeps one self-reposting Runnable on a main-looper Handler. tick runs the task and then posts
 * itself again, so the loop continues until stop removes the pending post.
 */
package net.mivorio.dev594165.app804156;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop(); the screens
 * blink the time with it while paused.
 */
public class BlinkHelper {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposted only after the task returns, so a task that throws ends the loop.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHelper(Runnable task) {
        this.task = task;
    }

    /**
     * Runs the task now and then on; a second start does not run it twice as often.
     */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
