package com.welsalor.screenrecorder.model.state;

/**
 * Asks the service to close the camera widget.
 */
public class VisibilityFlag {
    private final boolean close;

    public VisibilityFlag(boolean close) {
        this.close = close;
    }

    public boolean getClose() {
        return close;
    }
}
