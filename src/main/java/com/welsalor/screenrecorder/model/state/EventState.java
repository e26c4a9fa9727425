package com.welsalor.screenrecorder.model.state;

/**
 * Asks the library screens to reload. type 1300 is for images (a new screenshot), 1301 for videos.
 */
public class EventState {
    private final boolean reload;
    private final int type;

    public EventState(boolean reload, int type) {
        this.reload = reload;
        this.type = type;
    }

    public boolean isReload() {
        return reload;
    }

    public int getType() {
        return type;
    }
}
