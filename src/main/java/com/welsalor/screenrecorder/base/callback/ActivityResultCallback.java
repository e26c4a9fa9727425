/*
 * Reports whether an activity request was granted, along with its request code and result data.
 */
package com.welsalor.screenrecorder.base.callback;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(boolean granted, int requestCode, Intent resultData);
}
