package com.welsalor.screenrecorder.base.callback;

/**
 * Reload request for the list item at position.
 */
public interface ReloadCallback {
    void reload(int position);
}
