package com.welsalor.screenrecorder.model.state;

/**
 * The camera widget hit a camera error and asks to be removed.
 */
public class SelectionFlag {
    private final boolean selected;

    public SelectionFlag(boolean selected) {
        this.selected = selected;
    }

    public boolean getSelected() {
        return selected;
    }
}
