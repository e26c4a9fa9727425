/*
 * Plays one video file with a MediaPlayer drawn on a ResizeSurfaceView, under a VideoController
 * that reaches the player only through the callback built here. onCreate wires the views and the
 * controller, then prepares the player in the background; onPrepared publishes the length, fits
 * the surface to the video and starts playback. The prepared and completed flags are state shared
 * between the player's listeners and the controller's callback. The player is released when the
 * controls detach from the window or in onDestroy, whichever comes first, since releasePlayer does
 * nothing once the field is null.
 */
package com.welsalor.screenrecorder.view.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.service.MyService;
import com.welsalor.screenrecorder.view.library_video.ResizeSurfaceView;
import com.welsalor.screenrecorder.view.library_video.VideoController;

import io.nein.chatrecorder.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * Plays the video whose path comes as the intent action. The library row it was opened from comes
 * as a sticky SourceCount; deleting the video here removes that row through its callback.
 */
public class ActivityPlayVideo extends AppCompatActivity implements View.OnClickListener {
    private String path;
    private SourceCount sourceCount;
    private MediaPlayer mediaPlayer;
    /**
     * Duration, position and seeking are asked of the player only once it is prepared.
     */
    private boolean prepared;
    private boolean completed;
    private FrameLayout videoContainer;
    private ResizeSurfaceView surfaceView;
    private VideoController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // The path comes from the intent action, not its data. With no sticky SourceCount posted,
        // sourceCount is null and a delete then reloads no library row.
        path = getIntent().getAction();
        sourceCount = EventBus.getDefault().getStickyEvent(SourceCount.class);

        videoContainer = findViewById(R.id.videoContainerPlayVideo);
        surfaceView = findViewById(R.id.surfacePlayVideo);
        findViewById(R.id.btnSharePlayVideo).setOnClickListener(this);
        findViewById(R.id.btnDeletePlayVideo).setOnClickListener(this);

        controller = new VideoController.VideoControllerBuilder(this, createControllerCallback())
                .setVideoView(surfaceView)
                .enableDefaults()
                .setPauseIcon(R.drawable.bt_pause)
                .setPlayIcon(R.drawable.bt_play)
                .attachTo(videoContainer);
        videoContainer.setOnClickListener(v -> controller.showControls());

        // Without these, the player would keep a surface that has been destroyed, or never get the
        // one created after layout.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this::onPrepared);
        // Set when playback reaches the end, and cleared again whenever start is called.
        mediaPlayer.setOnCompletionListener(mp -> completed = true);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Playback starts as soon as the player is ready.
     */
    private void onPrepared(MediaPlayer mp) {
        prepared = true;
        // getDuration is in milliseconds and the division truncates to whole seconds, e.g. 125400
        // ms gives 125.
        controller.setTimeLengthVideo(MyService.formatDuration(mp.getDuration() / 1000));
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        // A file without a video track reports 0 x 0, and the surface then keeps its layout size.
        // The fit is posted so that it reads the container's size from the view queue instead of
        // inside this callback.
        if (videoWidth > 0 && videoHeight > 0) {
            videoContainer.post(() -> fitVideo(videoWidth, videoHeight));
        }
        mp.start();
        completed = false;
        controller.showControls();
    }

    /**
     * Scales the video to the largest size that fits the container with its aspect kept.
     */
    private void fitVideo(int videoWidth, int videoHeight) {
        int containerWidth = videoContainer.getWidth();
        int containerHeight = videoContainer.getHeight();
        // The smaller ratio is the side that limits the fit. For a 1080 x 1920 container and a
        // 1280 x 720 video, the ratios are 0.84375 and 2.67, so the video becomes 1080 x 607 and
        // its top margin is (1920 - 607) / 2 = 656.
        float scale = Math.min((float) containerWidth / videoWidth, (float) containerHeight / videoHeight);
        surfaceView.setVideoSize(containerWidth, containerHeight, (int) (videoWidth * scale), (int) (videoHeight * scale));
    }

    private VideoController.VideoControllerCallback createControllerCallback() {
        return new VideoController.VideoControllerCallback() {
            @Override
            public void start() {
                // These calls are guarded: start, pause, seekTo, getDuration and
                // getCurrentPosition are not valid on a MediaPlayer that is not yet prepared, and
                // mediaPlayer is null after release.
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.start();
                    completed = false;
                }
            }

            @Override
            public void pause() {
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public int getDuration() {
                if (mediaPlayer != null && prepared) {
                    return mediaPlayer.getDuration();
                }
                return 0;
            }

            @Override
            public int getCurrentPosition() {
                if (mediaPlayer != null && prepared) {
                    return mediaPlayer.getCurrentPosition();
                }
                return 0;
            }

            @Override
            public void seekTo(int pos) {
                if (mediaPlayer != null && prepared) {
                    mediaPlayer.seekTo(pos);
                }
            }

            @Override
            public boolean isPlaying() {
                return mediaPlayer != null && mediaPlayer.isPlaying();
            }

            @Override
            public boolean isCompleted() {
                return completed;
            }

            @Override
            public void release() {
                releasePlayer();
            }

            @Override
            public int getBufferPercentage() {
                // Plays a local file, so the controller draws no secondary progress.
                return 0;
            }
        };
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // Nulling the field makes every later callback a no-op, and makes a second release
            // call do nothing.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSharePlayVideo:
                ViewImageActivity.share(this, path);
                break;
            case R.id.btnDeletePlayVideo:
                // Passes sourceCount so that a successful delete reloads its library row before
                // this activity finishes.
                ViewImageActivity.confirmDelete(this, getString(R.string.xoa_mot_video), path, sourceCount);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses, keeping the prepared player, so the controller's play button can resume
        // from the same position.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        // The row's callback holds the library fragment; the event is dropped once this player is
        // done, unless a newer one has replaced it already.
        if (sourceCount != null && isFinishing()) {
            EventBus.getDefault().removeStickyEvent(sourceCount);
        }
        super.onDestroy();
    }
}
