/*
 * Floating menu along the bottom edge with capture, eye, record and home buttons. Each tap posts
 * an ActionKey carrying a fixed action string on the default EventBus, so subscribers decide what
 * the action does; the widget keeps no state of its own.
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.welsalor.screenrecorder.model.state.ActionKey;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class BottomMenuWidget extends RelativeLayout implements OnClickListener {
    View rootView;
    public ImageView captureButton;
    public ImageView homeButton;
    public ImageView recordButton;
    public ImageView eyeButton;


    public BottomMenuWidget(@NonNull Context context) {
        super(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.widget_menu_four_bottom, this);
        bindButtons();
    }

    /**
     * Looks up the four buttons in the inflated layout and routes their clicks to this widget's
     * onClick, so these ids must match the cases there.
     */
    private void bindButtons() {
        captureButton = rootView.findViewById(R.id.btnCapture4Botton);
        eyeButton = rootView.findViewById(R.id.btnEye4Botton);
        homeButton = rootView.findViewById(R.id.btnHome4Botton);
        recordButton = rootView.findViewById(R.id.btnRecord4Botton);
        captureButton.setOnClickListener(this);
        eyeButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Buttons map one to one to action strings; record is sent as "action_reecord", and
        // subscribers must match that exact text.
        switch (view.getId()) {
            case R.id.btnCapture4Botton:
                EventBus.getDefault().post(new ActionKey("action_capture"));
                break;
            case R.id.btnEye4Botton:
                EventBus.getDefault().post(new ActionKey("action_eye"));
                break;
            case R.id.btnRecord4Botton:
                EventBus.getDefault().post(new ActionKey("action_reecord"));
                break;
            case R.id.btnHome4Botton:
                EventBus.getDefault().post(new ActionKey("action_home"));
                break;
        }
    }
}
