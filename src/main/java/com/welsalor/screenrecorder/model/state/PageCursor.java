package com.welsalor.screenrecorder.model.state;

import java.util.ArrayList;

/**
 * The selection of one video tab: the tab tag (200 all, 201 original, 202 edited), whether any
 * row is selected, the count and the selected paths (null when nothing is selected).
 */
public class PageCursor {
    private final int index;
    private final boolean loading;
    private final int total;
    private final ArrayList<String> entries;

    public PageCursor(int index, boolean loading, int total, ArrayList<String> entries) {
        this.index = index;
        this.loading = loading;
        this.total = total;
        this.entries = entries;
    }

    /**
     * The tab tag.
     */
    public int getIndex() {
        return index;
    }

    /**
     * true while a selection is active.
     */
    public boolean getLoading() {
        return loading;
    }

    /**
     * The number of selected videos.
     */
    public int getTotal() {
        return total;
    }

    /**
     * The selected paths; the same list the tab holds, not a copy.
     */
    public ArrayList<String> getEntries() {
        return entries;
    }
}
