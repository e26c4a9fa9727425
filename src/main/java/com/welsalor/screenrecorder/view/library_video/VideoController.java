package com.welsalor.screenrecorder.view.library_video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsalor.screenrecorder.service.MyService;

import io.nein.chatrecorder.R;

/**
 * Play/pause button, seek bar and current/total time laid over a video. The player itself stays
 * with the owner, reached through VideoControllerCallback.
 */
public class VideoController {
    private static final int DEFAULT_HIDE_DELAY = 3000;
    private static final int PROGRESS_INTERVAL = 500;
    private static final int SEEK_MAX = 1000;

    private final VideoControllerCallback callback;
    private final SurfaceView videoView;
    private final int playIcon;
    private final int pauseIcon;
    private final int hideDelay;
    private final View controlsView;
    private final ImageView playPauseButton;
    private final SeekBar seekBar;
    private final TextView currentTimeText;
    private final TextView totalTimeText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = this::hideControls;
    private final Runnable progressRunnable = this::updateProgress;
    /**
     * Read only while playing: a player that is not yet prepared must not be asked its duration.
     * It stays 0 until the first play, and seeking waits for it.
     */
    private int duration;

    private VideoController(VideoControllerBuilder builder, ViewGroup parent) {
        callback = builder.callback;
        videoView = builder.videoView;
        playIcon = builder.playIcon;
        pauseIcon = builder.pauseIcon;
        hideDelay = builder.hideDelay;

        controlsView = LayoutInflater.from(builder.context).inflate(R.layout.layout_video_controller, parent, false);
        playPauseButton = controlsView.findViewById(R.id.btnPlayPauseController);
        seekBar = controlsView.findViewById(R.id.seekBarController);
        currentTimeText = controlsView.findViewById(R.id.tvCurrentTimeController);
        totalTimeText = controlsView.findViewById(R.id.tvTotalTimeController);

        playPauseButton.setImageResource(playIcon);
        playPauseButton.setOnClickListener(v -> togglePlayPause());
        seekBar.setMax(SEEK_MAX);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && duration > 0) {
                    int position = (int) ((long) duration * progress / SEEK_MAX);
                    callback.seekTo(position);
                    currentTimeText.setText(MyService.formatDuration(position / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // kept up while the thumb is dragged
                handler.removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                showControls();
            }
        });
        // Once the controls leave the window (dialog dismissed, activity gone) the updates stop and
        // the owner releases its player.
        controlsView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacksAndMessages(null);
                callback.release();
            }
        });
        parent.addView(controlsView);
        showControls();
    }

    public void setTimeLengthVideo(String timeLength) {
        totalTimeText.setText(timeLength);
    }

    /**
     * Shows the controls and hides them again after the hide delay, but only while the video
     * plays: paused or not yet started, they stay up.
     */
    public void showControls() {
        controlsView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(progressRunnable);
        updateProgress();
        handler.removeCallbacks(hideRunnable);
        if (hideDelay > 0) {
            handler.postDelayed(hideRunnable, hideDelay);
        }
    }

    private void hideControls() {
        if (callback.isPlaying()) {
            controlsView.setVisibility(View.GONE);
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * showControls then sets the icon from the player's new state.
     */
    private void togglePlayPause() {
        if (callback.isPlaying()) {
            callback.pause();
        } else {
            callback.start();
        }
        showControls();
    }

    /**
     * Repeats every PROGRESS_INTERVAL while the controls are visible.
     */
    private void updateProgress() {
        boolean playing = callback.isPlaying();
        playPauseButton.setImageResource(playing ? pauseIcon : playIcon);
        if (videoView != null) {
            videoView.setKeepScreenOn(playing);
        }
        if (playing) {
            duration = callback.getDuration();
        }
        if (duration > 0) {
            int position = callback.getCurrentPosition();
            seekBar.setProgress((int) ((long) position * SEEK_MAX / duration));
            seekBar.setSecondaryProgress(callback.getBufferPercentage() * SEEK_MAX / 100);
            currentTimeText.setText(MyService.formatDuration(position / 1000));
        }
        if (controlsView.getVisibility() == View.VISIBLE) {
            handler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
        }
    }

    public interface VideoControllerCallback {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean isCompleted();

        void release();

        int getBufferPercentage();
    }

    public static class VideoControllerBuilder {
        private final Context context;
        private final VideoControllerCallback callback;
        private SurfaceView videoView;
        private int playIcon;
        private int pauseIcon;
        private int hideDelay;

        public VideoControllerBuilder(Context context, VideoControllerCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * The surface is kept awake while the video plays.
         */
        public VideoControllerBuilder setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
            return this;
        }

        /**
         * The framework media icons and a 3 s auto-hide; without it the controls never hide.
         */
        public VideoControllerBuilder enableDefaults() {
            playIcon = android.R.drawable.ic_media_play;
            pauseIcon = android.R.drawable.ic_media_pause;
            hideDelay = DEFAULT_HIDE_DELAY;
            return this;
        }

        public VideoControllerBuilder setPauseIcon(int pauseIcon) {
            this.pauseIcon = pauseIcon;
            return this;
        }

        public VideoControllerBuilder setPlayIcon(int playIcon) {
            this.playIcon = playIcon;
            return this;
        }

        /**
         * Adds the controls to parent, at its bottom, shown.
         */
        public VideoController attachTo(ViewGroup parent) {
            return new VideoController(this, parent);
        }
    }
}
