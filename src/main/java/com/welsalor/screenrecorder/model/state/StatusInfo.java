package com.welsalor.screenrecorder.model.state;

/**
 * The end of a VideoMergeTask: whether it succeeded, the output path, and which screen asked for
 * it (STATUS_ACTIVE the recording service, STATUS_IDLE the merge screen).
 */
public class StatusInfo {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;

    private final boolean running;
    private final String message;
    private final int progress;

    public StatusInfo(boolean running, String message, int progress) {
        this.running = running;
        this.message = message;
        this.progress = progress;
    }

    /**
     * true when the merge succeeded.
     */
    public boolean getRunning() {
        return running;
    }

    /**
     * The merged file's path.
     */
    public String getMessage() {
        return message;
    }

    /**
     * STATUS_ACTIVE or STATUS_IDLE: which screen the result is for.
     */
    public int getProgress() {
        return progress;
    }
}
