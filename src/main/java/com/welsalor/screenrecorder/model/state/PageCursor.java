package com.welsalor.screenrecorder.model.state;

import java.util.ArrayList;

/**
 * The selection of one video tab: the tab tag (200 all, 201 original, 202 edited), whether any
 * row is selected, the count and the selected paths (null when nothing is selected).
 */
public class PageCursor {
    private final int tab;
    private final boolean selecting;
    private final int count;
    private final ArrayList<String> paths;

    public PageCursor(int tab, boolean selecting, int count, ArrayList<String> paths) {
        this.tab = tab;
        this.selecting = selecting;
        this.count = count;
        this.paths = paths;
    }

    /**
     * The tab tag.
     */
    public int getTab() {
        return tab;
    }

    /**
     * true while a selection is active.
     */
    public boolean isSelecting() {
        return selecting;
    }

    /**
     * The number of selected videos.
     */
    public int getCount() {
        return count;
    }

    /**
     * The selected paths; the same list the tab holds, not a copy.
     */
    public ArrayList<String> getPaths() {
        return paths;
    }
}
