package com.lorranix.offline.fullalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms until stopped. Starting it again while it runs
 * changes nothing.
 */
public class BlinkTimer implements Runnable {

    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(this, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        if (running) {
            handler.postDelayed(this, INTERVAL);
        }
    }
}
