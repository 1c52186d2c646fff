package com.torravex.russianpopsinger.pupularsong.egorkreednewsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every 500 ms between start() and stop().
 */
public class Blinker {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /**
     * Starting while already running leaves the running loop as it is, so there is never more
     * than one loop.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
