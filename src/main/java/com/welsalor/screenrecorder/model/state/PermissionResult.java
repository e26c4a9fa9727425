package com.welsalor.screenrecorder.model.state;

/**
 * Sticky record state for ServiceRecoder: 151 stop, 152 pause (stop and keep the segment). The
 * flag tells whether the state is a pause; receivers read only the state.
 */
public class PermissionResult {
    private final int resultCode;
    private final boolean paused;

    public PermissionResult(int resultCode, boolean paused) {
        this.resultCode = resultCode;
        this.paused = paused;
    }

    public int getResultCode() {
        return resultCode;
    }
}
