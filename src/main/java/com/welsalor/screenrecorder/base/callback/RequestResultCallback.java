/*
 * A listener for permission results, plus request codes shared by permission and screen-capture
 * requests.
 */
package com.welsalor.screenrecorder.base.callback;

public interface RequestResultCallback {

    int REQUEST_CODE_PERMISSION = 0x82;
    int REQUEST_CODE_SCREEN_CAPTURE = 0x83;


    void onPermissionResult(boolean granted, int requestCode);
}
