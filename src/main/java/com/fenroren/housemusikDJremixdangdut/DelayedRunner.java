package com.fenroren.housemusikDJremixdangdut;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delayMillis on the main thread while running is set. The caller starts it by
 * posting runnable with delayMillis and setting running, and stops it by removing the callbacks
 * and clearing running.
 */
public class DelayedRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final Runnable runnable;

    public long delayMillis = 500;

    public boolean running;

    public DelayedRunner(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running)
                    handler.postDelayed(this, delayMillis);
            }
        };
    }
}
