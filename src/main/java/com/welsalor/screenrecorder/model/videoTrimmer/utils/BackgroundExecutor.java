package com.welsalor.screenrecorder.model.videoTrimmer.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks on pooled background threads.
 */
public final class BackgroundExecutor {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private BackgroundExecutor() {
    }

    /**
     * Runs the task on a background thread once its delay has passed. An exception thrown by the
     * task ends that thread and reaches its uncaught-exception handler.
     */
    public static void execute(final BackgroundTask task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (task.delay > 0) {
                    try {
                        Thread.sleep(task.delay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                task.execute();
            }
        });
    }

    /**
     * A unit of background work, started delay milliseconds after execute is called. The id and
     * serial only label it: tasks are neither cancelled by id nor queued by serial.
     */
    public abstract static class BackgroundTask {

        private final long delay;

        public BackgroundTask(String id, long delay, String serial) {
            this.delay = delay;
        }

        public abstract void execute();
    }
}
