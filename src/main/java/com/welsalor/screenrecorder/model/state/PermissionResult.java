package com.welsalor.screenrecorder.model.state;

/**
 * Sticky record state for ServiceRecoder: 151 stop, 152 pause (stop and keep the segment). The
 * flag tells whether the state is a pause; receivers read only the state.
 */
public class PermissionResult {
    private final int recordState;
    private final boolean paused;

    public PermissionResult(int recordState, boolean paused) {
        this.recordState = recordState;
        this.paused = paused;
    }

    public int getRecordState() {
        return recordState;
    }
}
