package com.welsalor.screenrecorder.model.state;

/**
 * Asks the service to close the camera widget.
 */
public class VisibilityFlag {
    private final boolean visible;

    public VisibilityFlag(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }
}
