/*
 * Immutable event with one boolean, fixed at construction and returned unchanged by getFinish; the
 * class has no setter.
 */
package com.welsalor.screenrecorder.model.state;

/**
 * Asks HomeActivity to finish.
 */
public class BooleanFlag {
    private final boolean finish;

    public BooleanFlag(boolean finish) {
        this.finish = finish;
    }

    public boolean getFinish() {
        return finish;
    }
}
