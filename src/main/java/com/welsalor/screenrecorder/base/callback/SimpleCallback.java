/*
 * A single no-argument notification that some operation has completed.
 */
package com.welsalor.screenrecorder.base.callback;

public interface SimpleCallback {
    void onComplete();
}
