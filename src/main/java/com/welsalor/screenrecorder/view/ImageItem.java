/*
 * Holds one image entry for a selectable thumbnail list: its file path, selection flag, loaded
 * thumbnail bitmap, the edge length of its square cell, and its added and modified timestamps. The
 * main constructor leaves the thumbnail null, so it has to be set separately once loaded.
 */
package com.welsalor.screenrecorder.view;

import android.graphics.Bitmap;

public class ImageItem {
    String path;
    boolean selected;
    Bitmap thumbnail;
    /**
     * ImageAdapter uses this as both the width and the height, in pixels, of the item's cell
     * layout.
     */
    int thumbnailSize;
    long dateAdded;
    long dateModified;

    public long getDateModified() {
        return dateModified;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(int thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public ImageItem(String path, boolean selected, int thumbnailSize, long dateAdded, long dateModified) {
        this.path = path;
        this.selected = selected;
        this.thumbnailSize = thumbnailSize;
        this.dateAdded = dateAdded;
        this.dateModified = dateModified;
    }

    /**
     * Copies every field, but the thumbnail is the same Bitmap object rather than a new one, so
     * recycling it through one item also affects the copy.
     */
    public ImageItem(ImageItem item) {
        path = item.getPath();
        selected = item.isSelected();
        thumbnail = item.getThumbnail();
        thumbnailSize = item.getThumbnailSize();
        dateAdded = item.getDateAdded();
        dateModified = item.getDateModified();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }
}
