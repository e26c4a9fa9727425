package com.welsalor.screenrecorder.model.state;

/**
 * Sticky: asks EditFragment to rescan the video folders.
 */
public class MuteFlag {
    private final boolean rescan;

    public MuteFlag(boolean rescan) {
        this.rescan = rescan;
    }

    public boolean getRescan() {
        return rescan;
    }
}
