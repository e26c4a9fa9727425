/*
 * Reports an error as text; CameraPreview passes exception strings through it.
 */
package com.welsalor.screenrecorder.base.callback;

public interface StringCallback {
    void onError(String error);
}
