package com.welsalor.screenrecorder.model.videoTrimmer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.videoTrimmer.listener.OnHgLVideoListener;
import com.welsalor.screenrecorder.model.videoTrimmer.listener.OnTrimVideoListener;
import com.welsalor.screenrecorder.model.videoTrimmer.utils.BackgroundExecutor;
import com.welsalor.screenrecorder.model.videoTrimmer.utils.DelayedRunner;
import com.welsalor.screenrecorder.model.videoTrimmer.view.SelectHandle;
import com.welsalor.screenrecorder.model.videoTrimmer.view.TimeLineView;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Locale;

/**
 * Shows a video above its thumbnail strip and lets the user pick a range of it with the two
 * handles under the strip. Save cuts that range into a new MP4 in the edited folder. Times are in
 * milliseconds.
 */
public class HgLVideoTrimmer extends LinearLayout {

    private VideoView videoView;
    private TimeLineView timeLineView;
    private TextView tvRange;

    private List<SelectHandle> handles;
    private SelectHandle draggedHandle;
    private final Paint shadePaint = new Paint();

    private Uri videoUri;
    private int duration;
    private int maxDuration = Integer.MAX_VALUE;
    private int startTime;
    private int endTime;

    private OnTrimVideoListener onTrimVideoListener;
    private OnHgLVideoListener onHgLVideoListener;

    public HgLVideoTrimmer(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HgLVideoTrimmer(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_video_trimmer, this, true);
        videoView = findViewById(R.id.videoViewTrimmer);
        timeLineView = findViewById(R.id.timeLineViewTrimmer);
        tvRange = findViewById(R.id.tvRangeTrimmer);

        // The strip is inset by a handle's width on both sides so a handle at either end stays
        // inside the view, and the handles hang in the margin below it.
        handles = SelectHandle.createHandles(getResources());
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) timeLineView.getLayoutParams();
        params.leftMargin = SelectHandle.getHandleWidth(handles);
        params.rightMargin = SelectHandle.getHandleWidth(handles);
        params.bottomMargin = SelectHandle.getHandleHeight(handles);
        timeLineView.setLayoutParams(params);
        shadePaint.setColor(0x99000000);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.seekTo(startTime);
            }
        });
        findViewById(R.id.btnSaveTrimmer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btnCancelTrimmer).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrimVideoListener.onTrimCancelled();
            }
        });
    }

    /**
     * The longest range the user may pick, in milliseconds.
     */
    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
        resetRange();
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    public void setOnHgLVideoListener(OnHgLVideoListener onHgLVideoListener) {
        this.onHgLVideoListener = onHgLVideoListener;
    }

    /**
     * The uri is a file path (with or without the file scheme): the cut reads it as a file.
     */
    public void setVideoURI(Uri videoUri) {
        this.videoUri = videoUri;
        timeLineView.setVideo(videoUri);
        videoView.setVideoURI(videoUri);
        duration = readDuration(videoUri);
        resetRange();
    }

    public void setVideoInformationVisibility(boolean visible) {
        tvRange.setVisibility(visible ? VISIBLE : GONE);
    }

    public void destroy() {
        videoView.stopPlayback();
    }

    /**
     * 0 when the duration cannot be read.
     */
    private int readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The range starts over at the beginning, as long as the video and the max duration allow.
     */
    private void resetRange() {
        startTime = 0;
        endTime = clampEnd(duration, startTime, duration, maxDuration);
        updateHandles();
        updateInfo();
    }

    /**
     * Where the start lands when dragged to wanted: not before 0, not after end, and not so early
     * that the range exceeds maxDuration.
     */
    static int clampStart(int wanted, int end, int maxDuration) {
        int earliest = (int) Math.max(0, (long) end - maxDuration);
        return Math.min(end, Math.max(earliest, wanted));
    }

    /**
     * Where the end lands when dragged to wanted: not before start, not after the video's
     * duration, and not so late that the range exceeds maxDuration.
     */
    static int clampEnd(int wanted, int start, int duration, int maxDuration) {
        int latest = (int) Math.min(duration, (long) start + maxDuration);
        return Math.max(start, Math.min(latest, wanted));
    }

    /**
     * The time under x on a strip that starts at left and is width wide.
     */
    static int timeAt(float x, float left, float width, int duration) {
        if (width <= 0) {
            return 0;
        }
        return Math.round((x - left) * duration / width);
    }

    /**
     * The x of time on a strip that starts at left and is width wide.
     */
    static float positionAt(int time, float left, float width, int duration) {
        if (duration <= 0) {
            return left;
        }
        return left + width * time / duration;
    }

    /**
     * mm:ss.t, to the tenth of a second below millis.
     */
    static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d.%d", seconds / 60, seconds % 60, millis % 1000 / 100);
    }

    private void updateHandles() {
        SelectHandle left = handles.get(SelectHandle.TYPE_LEFT);
        SelectHandle right = handles.get(SelectHandle.TYPE_RIGHT);
        left.setPosX(positionAt(startTime, timeLineView.getLeft(), timeLineView.getWidth(), duration));
        right.setPosX(positionAt(endTime, timeLineView.getLeft(), timeLineView.getWidth(), duration));
        left.setPosY(timeLineView.getBottom());
        right.setPosY(timeLineView.getBottom());
        invalidate();
    }

    private void updateInfo() {
        tvRange.setText(getContext().getString(R.string.trim_range,
                formatTime(startTime), formatTime(endTime), formatTime(endTime - startTime)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateHandles();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        SelectHandle left = handles.get(SelectHandle.TYPE_LEFT);
        SelectHandle right = handles.get(SelectHandle.TYPE_RIGHT);
        // The strip outside the range is shaded. The left handle's tip is its right edge and the
        // right handle's tip its left edge, both at the range's ends.
        canvas.drawRect(timeLineView.getLeft(), timeLineView.getTop(), left.getPosX(), timeLineView.getBottom(), shadePaint);
        canvas.drawRect(right.getPosX(), timeLineView.getTop(), timeLineView.getRight(), timeLineView.getBottom(), shadePaint);
        canvas.drawBitmap(left.getBitmap(), left.getPosX() - left.getWidth(), left.getPosY(), null);
        canvas.drawBitmap(right.getBitmap(), right.getPosX(), right.getPosY(), null);
    }

    /**
     * The handle whose bitmap is under x, for touches from the strip's top to the handles'
     * bottom; null when there is none.
     */
    private SelectHandle handleAt(float x, float y) {
        if (y < timeLineView.getTop() || y > timeLineView.getBottom() + SelectHandle.getHandleHeight(handles)) {
            return null;
        }
        for (SelectHandle handle : handles) {
            float from = handle.getType() == SelectHandle.TYPE_LEFT ? handle.getPosX() - handle.getWidth() : handle.getPosX();
            if (x >= from && x <= from + handle.getWidth()) {
                return handle;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedHandle = handleAt(event.getX(), event.getY());
                if (draggedHandle == null) {
                    return false;
                }
                // The offset keeps the handle from jumping to the finger.
                draggedHandle.setOffset(event.getX() - draggedHandle.getPosX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedHandle != null) {
                    moveHandle(draggedHandle, event.getX() - draggedHandle.getOffset());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedHandle = null;
                return true;
        }
        return false;
    }

    private void moveHandle(SelectHandle handle, float x) {
        int time = timeAt(x, timeLineView.getLeft(), timeLineView.getWidth(), duration);
        if (handle.getType() == SelectHandle.TYPE_LEFT) {
            startTime = clampStart(time, endTime, maxDuration);
            videoView.seekTo(startTime);
        } else {
            endTime = clampEnd(time, startTime, duration, maxDuration);
            videoView.seekTo(endTime);
        }
        updateHandles();
        updateInfo();
    }

    private void save() {
        onHgLVideoListener.showProgress();
        videoView.pause();
        final Context context = getContext();
        final Uri uri = videoUri;
        final int start = startTime;
        final int end = endTime;
        BackgroundExecutor.execute(new BackgroundExecutor.BackgroundTask("", 0, "") {
            @Override
            public void execute() {
                final File target = new File(AppSettings.createFileName(context, AppSettings.TYPE_EDITOR));
                try {
                    trim(new File(uri.getPath()), target, start, end);
                    DelayedRunner.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            onTrimVideoListener.onTrimSuccess(Uri.fromFile(target));
                        }
                    }, 0);
                } catch (final Exception e) {
                    // A partly written file would show up in the edited list.
                    target.delete();
                    DelayedRunner.runTask("", new Runnable() {
                        @Override
                        public void run() {
                            onTrimVideoListener.onTrimError(e.toString());
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Writes [startMs, endMs] of the MP4 source to target. The cut begins at the last sync sample
     * at or before startMs, so its first video frame decodes; it may start up to one key-frame
     * interval early. Every track is cut at the same times.
     */
    static void trim(File source, File target, int startMs, int endMs) throws IOException {
        if (startMs >= endMs) {
            throw new IOException("The chosen range is empty");
        }
        checkBoxes(source);
        Movie movie = MovieCreator.build(source.getAbsolutePath());
        try {
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            for (Track track : movie.getTracks()) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = Math.min(start, syncTimeBefore(track, start));
                }
            }
            Movie result = new Movie();
            for (Track track : movie.getTracks()) {
                result.addTrack(new CroppedTrack(track, samplesBefore(track, start), samplesBefore(track, end)));
            }
            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The builder's default fragmenter gives no chunk to a track with a single sync sample
            // that lasts 1 s or less, and its samples would then be left out of the file.
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container out = builder.build(result);
            FileOutputStream stream = new FileOutputStream(target);
            try {
                out.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
        } finally {
            for (Track track : movie.getTracks()) {
                track.close();
            }
        }
    }

    /**
     * Throws unless the file is a run of whole top-level boxes, as an MP4 is. mp4parser would
     * otherwise wait forever for the rest of a box that runs past the end of the file, as the
     * first "box" of a text file does.
     */
    private static void checkBoxes(File file) throws IOException {
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long length = in.length();
            long offset = 0;
            while (offset < length) {
                in.seek(offset);
                long size = in.readInt() & 0xffffffffL;
                in.readInt();
                // Size 1 means a 64-bit size follows the type; size 0 means up to the end.
                if (size == 1) {
                    size = in.readLong();
                } else if (size == 0) {
                    size = length - offset;
                }
                if (size < 8 || size > length - offset) {
                    throw new IOException("Not an MP4 file: " + file.getName());
                }
                offset += size;
            }
        } finally {
            in.close();
        }
    }

    /**
     * The number of samples of track that start before time (in seconds).
     */
    private static long samplesBefore(Track track, double time) {
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        long elapsed = 0;
        int count = 0;
        while (count < durations.length && elapsed / timescale < time) {
            elapsed += durations[count];
            count++;
        }
        return count;
    }

    /**
     * The start (in seconds) of the last sync sample of track at or before time, 0 when none is.
     */
    private static double syncTimeBefore(Track track, double time) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double result = 0;
        long elapsed = 0;
        int next = 0;
        // Sync samples are numbered from 1, in ascending order.
        for (int i = 0; i < durations.length && next < syncSamples.length; i++) {
            double sampleTime = elapsed / timescale;
            if (sampleTime > time) {
                break;
            }
            if (syncSamples[next] == i + 1) {
                result = sampleTime;
                next++;
            }
            elapsed += durations[i];
        }
        return result;
    }
}
