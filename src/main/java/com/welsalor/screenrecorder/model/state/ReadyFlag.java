package com.welsalor.screenrecorder.model.state;

/**
 * The countdown is over and the recorder may start.
 */
public class ReadyFlag {
    private final boolean ready;

    public ReadyFlag(boolean ready) {
        this.ready = ready;
    }

    public boolean getReady() {
        return ready;
    }
}
