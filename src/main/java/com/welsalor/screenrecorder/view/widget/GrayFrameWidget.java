/*
 * Only inflates the gray frame layout into itself and keeps the returned root view.
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.nein.chatrecorder.R;

public class GrayFrameWidget extends LinearLayout {
    ImageView imageView;
    View rootView;
    public GrayFrameWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.gray_frame_layout, this);
    }
}
