/*
 * Builds window parameters for a floating, wrap-content, translucent view that never takes key
 * focus, anchored top-left so that x and y count from the screen's top-left corner. API 26 and up
 * must use TYPE_APPLICATION_OVERLAY and also let the view extend past the screen. Older levels use
 * TYPE_PHONE and report touches outside the view.
 */
package com.welsalor.screenrecorder.base;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class OverlayLayoutParams extends WindowManager.LayoutParams {

    /**
     * Replaced on each call to createOverlayParams; the params returned are this field, not this
     * instance.
     */
    WindowManager.LayoutParams params;

    public WindowManager.LayoutParams createOverlayParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, TYPE_PHONE,
                    LayoutParams.FLAG_NOT_FOCUSABLE
                            | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
        }

        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }
}
