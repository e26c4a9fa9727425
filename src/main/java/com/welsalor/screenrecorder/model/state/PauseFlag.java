package com.welsalor.screenrecorder.model.state;

/**
 * Asks HomeActivity to switch to the edit tab.
 */
public class PauseFlag {
    private final boolean showEditTab;

    public PauseFlag(boolean showEditTab) {
        this.showEditTab = showEditTab;
    }

    public boolean getShowEditTab() {
        return showEditTab;
    }
}
