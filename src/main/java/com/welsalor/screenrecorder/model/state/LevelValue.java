package com.welsalor.screenrecorder.model.state;

/**
 * The measured width of the close drop target, which the service uses as the bubble size.
 */
public class LevelValue {
    private final int width;

    public LevelValue(int width) {
        this.width = width;
    }

    public int getWidth() {
        return width;
    }
}
