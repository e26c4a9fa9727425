package com.welsalor.screenrecorder.view.library_video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A SurfaceView that takes the size of the fitted video and sits centred in its container.
 */
public class ResizeSurfaceView extends SurfaceView {

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * videoWidth x videoHeight is the video already fitted into the container. The margins centre
     * it, so a FrameLayout gravity from the layout is reset to top-left to not add to them.
     */
    public void setVideoSize(int containerWidth, int containerHeight, int videoWidth, int videoHeight) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        params.width = videoWidth;
        params.height = videoHeight;
        params.leftMargin = (containerWidth - videoWidth) / 2;
        params.topMargin = (containerHeight - videoHeight) / 2;
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.START;
        }
        setLayoutParams(params);
    }
}
