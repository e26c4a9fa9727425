/*
 * Shows a single counter value in a text view; setCountTime(3) sets the text to "3".
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.nein.chatrecorder.R;

public class CountTimeWidget extends RelativeLayout {
    View rootView;
    TextView countText;
    public CountTimeWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_count_time, this);
        countText = rootView.findViewById(R.id.tvCountTime);
    }

    /**
     * Converts the number with String.valueOf, so a negative count shows with a minus sign.
     */
    public void setCountTime(int time){
        countText.setText(String.valueOf(time));
    }
}
