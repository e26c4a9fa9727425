/*
 * Receives a screenshot's outcome; ScreenCapturer passes the saved path, or null on failure.
 */
package com.welsalor.screenrecorder.base.callback;

public interface ScreenshotCallback {
     void onScreenshotResult(boolean success, String path);
}
