/*
 * Looks up the cell container, image and selection-mark views from an inflated item view, using
 * the same view IDs as ImageAdapter's inner holder, and keeps the item and listener passed in.
 */
package com.welsalor.screenrecorder.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welsalor.screenrecorder.base.callback.ViewStateListener;

import io.nein.chatrecorder.R;

public class ImageItemHolder {
    public LinearLayout layout;
    public ImageView valueImage;
    public ImageView chooseImage;

    ImageItem item;
    ViewStateListener listener;

    public ImageItemHolder(View view, ImageItem item, ViewStateListener listener) {
        this.item = item;
        this.listener = listener;
        layout = view.findViewById(R.id.layoutFather);
        valueImage = view.findViewById(R.id.imgValueItemImage);
        chooseImage = view
                .findViewById(R.id.imgChooseItemImage);

    }
}
