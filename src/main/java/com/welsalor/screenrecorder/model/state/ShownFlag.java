package com.welsalor.screenrecorder.model.state;

/**
 * Sticky: the shared video list of EditFragment changed. Receivers read nothing but the event
 * itself.
 */
public class ShownFlag {
    private final boolean shown;

    public ShownFlag(boolean shown) {
        this.shown = shown;
    }
}
