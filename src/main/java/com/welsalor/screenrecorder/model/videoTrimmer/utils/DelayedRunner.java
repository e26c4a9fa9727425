package com.welsalor.screenrecorder.model.videoTrimmer.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class DelayedRunner {

    private DelayedRunner() {
    }

    /**
     * Posts the runnable to the main looper to run after delay milliseconds. The id is not used.
     */
    public static void runTask(String id, Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
