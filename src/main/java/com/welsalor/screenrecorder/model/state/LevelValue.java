package com.welsalor.screenrecorder.model.state;

/**
 * The measured width of the close drop target, which the service uses as the bubble size.
 */
public class LevelValue {
    private final int level;

    public LevelValue(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
