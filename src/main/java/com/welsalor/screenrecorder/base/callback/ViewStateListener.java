/*
 * Notifies listeners as ImageItem views are added and removed.
 */
package com.welsalor.screenrecorder.base.callback;

import com.welsalor.screenrecorder.view.ImageItem;

public interface ViewStateListener {
    void onViewAdded(ImageItem view);
    void onViewRemoved(ImageItem view);
}
