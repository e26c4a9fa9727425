/*
 * Close target view that reports the width of its value image on the default EventBus as a
 * LevelValue, once the image has been laid out.
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welsalor.screenrecorder.model.state.LevelValue;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class CloseWidget extends LinearLayout {
    View rootView;

    ImageView valueView;

    public CloseWidget(Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_close_wd, this);
        valueView = rootView.findViewById(R.id.layoutValue);
        postWidth();
    }

    /**
     * View.post defers the read until the view's queued task runs, so the width is taken after
     * layout rather than in the constructor.
     */
    private void postWidth(){
        valueView.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new LevelValue(valueView.getWidth()));
                Log.d("556", "run: ");
            }
        });
    }
}
