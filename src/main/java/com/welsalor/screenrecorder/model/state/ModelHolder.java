package com.welsalor.screenrecorder.model.state;

import com.welsalor.screenrecorder.base.callback.ScreenshotCallback;

/**
 * A screenshot request made while recording; the callback goes to ScreenRecorder.captureImage.
 */
public class ModelHolder {
    private final ScreenshotCallback value;

    public ModelHolder(ScreenshotCallback value) {
        this.value = value;
    }

    public ScreenshotCallback getValue() {
        return value;
    }
}
