package com.welsalor.screenrecorder.model.state;

/**
 * One video removed from a library tab: the tab tag (200 all, 201 original, 202 edited) and the
 * file path.
 */
public class CommandItem {
    private final int command;
    private final String label;

    public CommandItem(int command, String label) {
        this.command = command;
        this.label = label;
    }

    /**
     * The tab tag.
     */
    public int getCommand() {
        return command;
    }

    /**
     * The file path.
     */
    public String getLabel() {
        return label;
    }
}
