package com.welsalor.screenrecorder.model.state;

/**
 * The camera widget hit a camera error and asks to be removed.
 */
public class SelectionFlag {
    private final boolean cameraError;

    public SelectionFlag(boolean cameraError) {
        this.cameraError = cameraError;
    }

    public boolean getCameraError() {
        return cameraError;
    }
}
