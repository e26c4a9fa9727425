package com.welsalor.screenrecorder.base.callback;

/**
 * Reload request carrying an int whose meaning the implementer defines.
 */
public interface ReloadCallback {
    void reload(int which);
}
