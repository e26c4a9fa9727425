package com.welsalor.screenrecorder.model.state;

/**
 * One video removed from a library tab: the tab tag (200 all, 201 original, 202 edited) and the
 * file path.
 */
public class CommandItem {
    private final int tab;
    private final String path;

    public CommandItem(int tab, String path) {
        this.tab = tab;
        this.path = path;
    }

    /**
     * The tab tag.
     */
    public int getTab() {
        return tab;
    }

    /**
     * The file path.
     */
    public String getPath() {
        return path;
    }
}
