package com.welsalor.screenrecorder.model.state;

import com.welsalor.screenrecorder.base.callback.ReloadCallback;

/**
 * Sticky: the list item a viewer was opened for, and the callback that removes it from the list.
 */
public class SourceCount {
    private final ReloadCallback callback;
    private final int position;

    public SourceCount(ReloadCallback callback, int position) {
        this.callback = callback;
        this.position = position;
    }

    public ReloadCallback getCallback() {
        return callback;
    }

    public int getPosition() {
        return position;
    }
}
