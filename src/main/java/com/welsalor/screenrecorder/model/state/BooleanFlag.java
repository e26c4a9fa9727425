package com.welsalor.screenrecorder.model.state;

/**
 * Asks HomeActivity to finish.
 */
public class BooleanFlag {
    private final boolean enabled;

    public BooleanFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
