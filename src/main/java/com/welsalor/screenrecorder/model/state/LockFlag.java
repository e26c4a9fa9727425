package com.welsalor.screenrecorder.model.state;

/**
 * Cancels the screenshot notification.
 */
public class LockFlag {
    private final boolean locked;

    public LockFlag(boolean locked) {
        this.locked = locked;
    }

    public boolean getLocked() {
        return locked;
    }
}
