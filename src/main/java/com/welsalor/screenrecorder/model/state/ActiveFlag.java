package com.welsalor.screenrecorder.model.state;

/**
 * Sticky: tells the overlay service that it may show the floating widget.
 */
public class ActiveFlag {
    private final boolean active;

    public ActiveFlag(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }
}
