package com.music.ciumeira;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at a steady interval from start until stop; the screens use
 * it to blink the current-time label while playback is paused.
 */
public class BlinkHelper
{
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private boolean running;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            action.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkHelper(Runnable action)
    {
        this.action = action;
    }

    // Starts blinking; does nothing when already blinking.
    public void start()
    {
        if(!running)
        {
            running = true;
            handler.postDelayed(tick, INTERVAL);
        }
    }

    public void stop()
    {
        running = false;
        handler.removeCallbacks(tick);
    }
}
