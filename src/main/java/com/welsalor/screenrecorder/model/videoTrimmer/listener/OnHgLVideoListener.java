package com.welsalor.screenrecorder.model.videoTrimmer.listener;

/**
 * Requests from HgLVideoTrimmer to its host's UI.
 */
public interface OnHgLVideoListener {

    /**
     * Called on the main thread when saving starts, before the trim runs in the background.
     */
    void showProgress();
}
