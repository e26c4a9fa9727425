/*
 * Immutable event with one boolean, fixed at construction and returned unchanged by getCancel; the
 * class has no setter.
 */
package com.welsalor.screenrecorder.model.state;

/**
 * Cancels the screenshot notification.
 */
public class LockFlag {
    private final boolean cancel;

    public LockFlag(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean getCancel() {
        return cancel;
    }
}
