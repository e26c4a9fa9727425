package com.welsalor.screenrecorder.model.state;

/**
 * Asks HomeActivity to switch to the edit tab.
 */
public class PauseFlag {
    private final boolean paused;

    public PauseFlag(boolean paused) {
        this.paused = paused;
    }

    public boolean getPaused() {
        return paused;
    }
}
