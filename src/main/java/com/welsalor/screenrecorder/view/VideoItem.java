/*
 * Holds one video entry for a list: its file path, a view type, a date, an optional thumbnail,
 * trim start and end values, and highlighted and checked flags. VideoAdapter reads the path and
 * thumbnail, and it toggles the checked flag when a row in a selectable list is tapped.
 */
package com.welsalor.screenrecorder.view;

import android.graphics.Bitmap;

public class VideoItem {
    /**
     * Three consecutive codes: 190, 191 and 192.
     */
    public final static int CODE_FIRST = 190;
    public final static int CODE_SECOND = CODE_FIRST + 1;
    public final static int CODE_THIRD = CODE_FIRST + 2;

    String path;
    int viewType;
    long date;
    Bitmap thumbnail;
    int trimStart = 0;
    int trimEnd = 0;
    boolean highlighted = false;
    boolean checked = false;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * The copy takes the path, view type, thumbnail, trim bounds and date; highlighted and checked
     * keep their false defaults, and the thumbnail is the same Bitmap object.
     */
    public VideoItem(VideoItem item) {
        path = item.getPath();
        viewType = item.getViewType();
        thumbnail = item.getThumbnail();
        trimStart = item.getTrimStart();
        trimEnd = item.getTrimEnd();
        date = item.getDate();
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTrimStart() {
        return trimStart;
    }

    public void setTrimStart(int trimStart) {
        this.trimStart = trimStart;
    }

    public int getTrimEnd() {
        return trimEnd;
    }

    public void setTrimEnd(int trimEnd) {
        this.trimEnd = trimEnd;
    }

    /**
     * The thumbnail stays null and both trim values stay 0 until they are set.
     */
    public VideoItem(String path, int viewType, long date) {
        this.path = path;
        this.viewType = viewType;
        this.date = date;
    }


    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
