package com.welsalor.screenrecorder.model.state;

/**
 * The end of a VideoMergeTask: whether it succeeded, the output path, and which screen asked for
 * it (TARGET_SERVICE the recording service, TARGET_SCREEN the merge screen).
 */
public class StatusInfo {
    public static final int TARGET_SCREEN = 0;
    public static final int TARGET_SERVICE = 1;

    private final boolean success;
    private final String path;
    private final int target;

    public StatusInfo(boolean success, String path, int target) {
        this.success = success;
        this.path = path;
        this.target = target;
    }

    /**
     * true when the merge succeeded.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * The merged file's path.
     */
    public String getPath() {
        return path;
    }

    /**
     * TARGET_SERVICE or TARGET_SCREEN: which screen the result is for.
     */
    public int getTarget() {
        return target;
    }
}
