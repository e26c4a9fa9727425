package com.welsalor.screenrecorder.model.state;

/**
 * Asks ServiceRecoder to leave the foreground. Receivers read nothing but the event itself.
 */
public class ConnectionFlag {
    private final boolean connected;

    public ConnectionFlag(boolean connected) {
        this.connected = connected;
    }
}
