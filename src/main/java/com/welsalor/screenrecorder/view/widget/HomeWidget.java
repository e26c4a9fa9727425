/*
 * Home widget shell that inflates its layout and exposes the show and hide buttons, the widget
 * layout and the time text as public fields. The owner wires their clicks and updates the time
 * itself.
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.nein.chatrecorder.R;

public class HomeWidget extends LinearLayout {
    View rootView;
    public ImageView showButton;
    public ImageView hideButton;
    public RelativeLayout widgetLayout;
    public TextView timeText;
    public int height = 0;


    public HomeWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_home, this);
        showButton = rootView.findViewById(R.id.viewShow_Widget);
        hideButton = rootView.findViewById(R.id.viewHide_Widget);
        widgetLayout = rootView.findViewById(R.id.layoutWidget);
        timeText = rootView.findViewById(R.id.tvTimeValue);
        // Height as reported when the constructor runs; nothing in this class updates it later.
        height = rootView.getHeight();

    }

}
