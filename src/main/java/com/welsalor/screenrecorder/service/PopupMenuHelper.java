package com.welsalor.screenrecorder.service;

import android.content.Context;
import android.content.Intent;

import com.welsalor.screenrecorder.view.activity.HomeActivity;

/**
 * Opens the app's home screen from the floating bubble, the way the notification's home buttons
 * do.
 */
public class PopupMenuHelper {

    private final Context context;

    public PopupMenuHelper(Context context) {
        this.context = context;
    }

    public void show() {
        Intent homeIntent = new Intent(context, HomeActivity.class);
        homeIntent.setAction("left");
        // NEW_TASK is required when starting an activity from a service context.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
    }
}
