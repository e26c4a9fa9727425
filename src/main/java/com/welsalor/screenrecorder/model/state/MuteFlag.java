package com.welsalor.screenrecorder.model.state;

/**
 * Sticky: asks EditFragment to rescan the video folders.
 */
public class MuteFlag {
    private final boolean muted;

    public MuteFlag(boolean muted) {
        this.muted = muted;
    }

    public boolean getMuted() {
        return muted;
    }
}
