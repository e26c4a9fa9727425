/*
 * Draws a strip of square video thumbnails sampled evenly across a video's duration. Its height is
 * measured from a dimension resource. Each change of width starts a background task that decodes
 * frames for the stored URI and scales them to frameHeight by frameHeight. The finished array goes
 * to updateFrames, which swaps the frames field and invalidates through DelayedRunner, and onDraw
 * then lays the thumbnails out left to right. setVideo has to be called before the first width
 * change, since extraction reads videoUri and setVideo does not start it.
 */
package com.welsalor.screenrecorder.model.videoTrimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.welsalor.screenrecorder.model.videoTrimmer.utils.BackgroundExecutor;
import com.welsalor.screenrecorder.model.videoTrimmer.utils.DelayedRunner;

import io.nein.chatrecorder.R;

public class TimeLineView extends View {


    private Uri videoUri;
    private int frameHeight;

    /**
     * Keys run 0 to n-1 in sampling order; the field is null until the first extraction finishes,
     * and onDraw draws nothing meanwhile.
     */
    private LongSparseArray<Bitmap> frames = null;

    public TimeLineView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadFrameHeight();
    }

    public TimeLineView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void loadFrameHeight() {
        frameHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.frames_video_height);
    }

    @RequiresApi(api = 11)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                resolveSizeAndState(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), widthMeasureSpec, 1),
                resolveSizeAndState(getPaddingBottom() + getPaddingTop() + frameHeight, heightMeasureSpec, 1)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Height-only changes skip re-extraction, since the thumbnail count depends only on width.
        if (w == oldw) {
            return;
        }
        extractFrames(w);
    }

    private void extractFrames(int widthContainer) {
        BackgroundExecutor.execute(
                new BackgroundExecutor.BackgroundTask("", 0, "") {
                    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void execute() {
                        try {
                            LongSparseArray<Bitmap> thumbnailList = new LongSparseArray<>();
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            mediaMetadataRetriever.setDataSource(getContext(), videoUri);
                            // Retrieve media data use microsecond
                            long videoLengthInUs = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                            int thumbWidth = frameHeight;
                            int thumbHeight = frameHeight;
                            // Enough squares to cover the width, rounding up: width 1000 and
                            // frameHeight 120 give ceil(8.33) = 9, so the last thumbnail runs past
                            // the right edge.
                            int numThumb = (int) Math.ceil(((float) widthContainer) / thumbWidth);
                            // A 10 s video is 10,000,000 us; over 9 thumbnails that is 1,111,111
                            // us apart, so frames sit at 0, 1.11 s, ... 8.89 s and the very end is
                            // never sampled.
                            long interval = videoLengthInUs / numThumb;

                            for (int i = 0; i < numThumb; ++i) {
                                // CLOSEST_SYNC returns the nearest sync frame, so the actual time
                                // can differ from i * interval; if scaling throws, the unscaled
                                // bitmap is stored instead.
                                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(i * interval, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                try {
                                    bitmap = Bitmap.createScaledBitmap(bitmap, thumbWidth, thumbHeight, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                thumbnailList.put(i, bitmap);
                            }
                            mediaMetadataRetriever.release();
                            updateFrames(thumbnailList);
                        } catch (final Throwable e) {
                            // Any failure, such as missing duration metadata making parseLong
                            // throw, goes to the default uncaught-exception handler, and frames
                            // stays unchanged.
                            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                        }
                    }
                }
        );

    }

    private void updateFrames(final LongSparseArray<Bitmap> frames) {
        DelayedRunner.runTask("",
                new Runnable() {
                    @Override
                    public void run() {
                        TimeLineView.this.frames = frames;
                        invalidate();
                    }
                },
                0);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        if (frames != null) {
            // Each drawn bitmap advances x by its own width so thumbnails abut; null entries are
            // skipped without leaving a gap, and everything is drawn at y 0 regardless of padding.
            int position = 0;
            canvas.save();
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, position, 0, null);
                    position += bitmap.getWidth();
                }
            }

        }
    }


    public void setVideo(@NonNull Uri data) {
        videoUri = data;
    }
}
