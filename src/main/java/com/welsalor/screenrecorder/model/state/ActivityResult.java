package com.welsalor.screenrecorder.model.state;

import android.content.Intent;

import com.welsalor.screenrecorder.base.callback.ActivityResultCallback;

/**
 * Sticky screen-capture request for the permission activity: the intent to launch, its request
 * code and the callback that gets the result.
 */
public class ActivityResult {
    private final Intent intent;
    private final int requestCode;
    private final ActivityResultCallback callback;

    public ActivityResult(Intent intent, int requestCode, ActivityResultCallback callback) {
        this.intent = intent;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    public Intent getIntent() {
        return intent;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ActivityResultCallback getCallback() {
        return callback;
    }
}
