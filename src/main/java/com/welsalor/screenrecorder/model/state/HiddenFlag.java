package com.welsalor.screenrecorder.model.state;

/**
 * true hides the overlay views while a system prompt is open, false shows the bubble again.
 */
public class HiddenFlag {
    private final boolean hidden;

    public HiddenFlag(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean getHidden() {
        return hidden;
    }
}
