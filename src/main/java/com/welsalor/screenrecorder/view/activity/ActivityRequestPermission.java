package com.welsalor.screenrecorder.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welsalor.screenrecorder.model.state.ActivityResult;
import com.welsalor.screenrecorder.model.state.PlaylistEntry;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Runs a request for code outside an activity. The request comes as a sticky event: an
 * ActivityResult (an intent to start for result, e.g. the screen-capture consent) or a
 * PlaylistEntry (runtime permissions). Its callback gets the outcome, then this activity finishes.
 * Both events are sticky, so one posted before or after this activity registers is received.
 */
public class ActivityRequestPermission extends AppCompatActivity {
    private ActivityResult activityResult;
    private PlaylistEntry playlistEntry;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onActivityResultRequest(ActivityResult event) {
        activityResult = event;
        startActivityForResult(event.getIntent(), event.getRequestCode());
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onPermissionRequest(PlaylistEntry event) {
        playlistEntry = event;
        ActivityCompat.requestPermissions(this, event.getPermissions().toArray(new String[0]), event.getRequestCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResult == null) {
            return;
        }
        ActivityResult request = activityResult;
        // The sticky event goes and this activity stops listening before the callback runs: the
        // callback may post a new request and start this activity again.
        EventBus.getDefault().removeStickyEvent(request);
        EventBus.getDefault().unregister(this);
        request.getCallback().onActivityResult(resultCode == Activity.RESULT_OK && data != null, requestCode, data);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (playlistEntry == null) {
            return;
        }
        // An empty result means the request was interrupted: nothing was granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        PlaylistEntry request = playlistEntry;
        // As above: ScreenRecorder's callback goes on to post an ActivityResult and start this
        // activity again, which this instance must not take.
        EventBus.getDefault().removeStickyEvent(request);
        EventBus.getDefault().unregister(this);
        request.getCallback().onPermissionResult(granted, requestCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
