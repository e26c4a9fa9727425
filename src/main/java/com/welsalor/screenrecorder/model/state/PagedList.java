package com.welsalor.screenrecorder.model.state;

import java.util.ArrayList;

/**
 * A bulk action for one video tab: the tab tag as offset (200 all, 201 original, 202 edited), the
 * action as limit (206 remove, 207 uncheck, 208 and 0 only refresh) and the paths it applies to.
 */
public class PagedList {
    private final int offset;
    private final int limit;
    private final ArrayList<String> items;

    public PagedList(int offset, int limit, ArrayList<String> items) {
        this.offset = offset;
        this.limit = limit;
        this.items = items;
    }

    /**
     * The tab tag.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * The action code.
     */
    public int getLimit() {
        return limit;
    }

    public ArrayList<String> getItems() {
        return items;
    }
}
