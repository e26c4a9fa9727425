package com.welsalor.screenrecorder.model.state;

import java.util.ArrayList;

/**
 * A bulk action for one video tab: the tab tag (200 all, 201 original, 202 edited), the
 * action (206 remove, 207 uncheck, 208 and 0 only refresh) and the paths it applies to.
 */
public class PagedList {
    private final int tab;
    private final int action;
    private final ArrayList<String> items;

    public PagedList(int tab, int action, ArrayList<String> items) {
        this.tab = tab;
        this.action = action;
        this.items = items;
    }

    /**
     * The tab tag.
     */
    public int getTab() {
        return tab;
    }

    /**
     * The action code.
     */
    public int getAction() {
        return action;
    }

    public ArrayList<String> getItems() {
        return items;
    }
}
