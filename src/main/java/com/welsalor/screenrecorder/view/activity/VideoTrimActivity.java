/*
 * Hosts a trimmer view for one video and reports the outcome. The path and maximum duration come
 * from the "video" and "info" extras and are given to the trimmer, with this activity registered
 * as both of its listeners; a non-cancellable progress dialog appears when the trimmer calls
 * showProgress. Success posts a sticky MuteFlag(true) on EventBus and leaves the screen,
 * cancelling releases the trimmer and finishes, and an error only shows a toast.
 */
package com.welsalor.screenrecorder.view.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.welsalor.screenrecorder.base.BaseActivity;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.model.videoTrimmer.HgLVideoTrimmer;
import com.welsalor.screenrecorder.model.videoTrimmer.listener.OnHgLVideoListener;
import com.welsalor.screenrecorder.model.videoTrimmer.listener.OnTrimVideoListener;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class VideoTrimActivity extends BaseActivity implements OnTrimVideoListener, OnHgLVideoListener {
    private HgLVideoTrimmer videoTrimmer;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        Intent intent = getIntent();
        String path = "";
        // 10 is the fallback both for a missing intent and for a missing "info" extra.
        int maxDuration = 10;
        if (intent != null) {
            path = intent.getStringExtra("video");
            maxDuration = intent.getIntExtra("info", 10);
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.trimming_progress));
        videoTrimmer = findViewById(R.id.timeLine);
        // With no timeLine view in the layout, no listeners are set, so none of the callbacks
        // below ever fire.
        if (videoTrimmer != null) {
            videoTrimmer.setMaxDuration(maxDuration);
            videoTrimmer.setOnTrimVideoListener(this);
            videoTrimmer.setOnHgLVideoListener(this);
            videoTrimmer.setVideoURI(Uri.parse(path));
            videoTrimmer.setVideoInformationVisibility(true);
        }


    }

    @Override
    protected void initViews() {
        
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    @Override
    public void onTrimSuccess(Uri uri) {
        // The toast, the event and leaving the screen go through runOnUiThread, which runs at once
        // when already on the main thread. The sticky MuteFlag stays on the bus, so a subscriber
        // that registers after this activity closes still receives it.
        progressDialog.cancel();
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(VideoTrimActivity.this, getString(R.string.video_saved_at), Toast.LENGTH_LONG).show();
                EventBus.getDefault().postSticky(new MuteFlag(true));
                onBackPressed();
                finish();
            }
        });
    }

    @Override
    public void onTrimCancelled() {
        progressDialog.cancel();
        // destroy releases the trimmer before the activity finishes.
        videoTrimmer.destroy();
        finish();
    }

    @Override
    public void onTrimProgress() {

    }

    @Override
    public void onTrimError(final String error) {
        // Unlike success or cancel, an error keeps the activity open; only the message is shown.
        progressDialog.cancel();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoTrimActivity.this, error, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
