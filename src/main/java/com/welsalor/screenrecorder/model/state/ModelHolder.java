package com.welsalor.screenrecorder.model.state;

import com.welsalor.screenrecorder.base.callback.ScreenshotCallback;

/**
 * A screenshot request made while recording; the callback goes to ScreenRecorder.captureImage.
 */
public class ModelHolder {
    private final ScreenshotCallback callback;

    public ModelHolder(ScreenshotCallback callback) {
        this.callback = callback;
    }

    public ScreenshotCallback getCallback() {
        return callback;
    }
}
