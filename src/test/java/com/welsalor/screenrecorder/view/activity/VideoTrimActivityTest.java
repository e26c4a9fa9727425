package com.welsalor.screenrecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LongSparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.model.videoTrimmer.HgLVideoTrimmer;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The trim screen as the Edit tab opens it: extras "video" (a path) and "info" (the max range in
 * ms), the range picked by dragging the handles under the thumbnail strip, then save or cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTrimActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private VideoTrimActivity activity;
    private HgLVideoTrimmer trimmer;
    private View strip;
    private FlagCatcher catcher;

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
        if (catcher != null) {
            EventBus.getDefault().unregister(catcher);
        }
    }

    /**
     * Sees the MuteFlag before any EditFragment (which removes it), so it can tell it is sticky.
     */
    public static class FlagCatcher {
        boolean rescan;
        boolean sticky;

        @Subscribe(priority = 1)
        public void onFlag(MuteFlag flag) {
            rescan = flag.getRescan();
            sticky = EventBus.getDefault().getStickyEvent(MuteFlag.class) == flag;
        }
    }

    @Test
    public void savingADraggedRangeWritesAShorterMp4AndAsksForARescan() throws Exception {
        File source = copySample(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "a.mp4");
        open(source, 3000);
        drag(0, true, 1500);
        drag(3000, false, 2500);

        catcher = new FlagCatcher();
        EventBus.getDefault().register(catcher);
        activity.findViewById(R.id.btnSaveTrimmer).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        File[] out = waitForToast("Video saved");

        assertEquals(1, out.length);
        Movie movie = MovieCreator.build(out[0].getAbsolutePath());
        Track track = movie.getTracks().get(0);
        // [1.5 s, 2.5 s] widens back to the key frame at 1 s: about 15 of the 30 frames.
        int samples = track.getSamples().size();
        assertTrue("samples " + samples, samples >= 14 && samples <= 16);
        assertEquals(1, track.getSyncSamples()[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(catcher.rescan && catcher.sticky);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notAnMp4ReportsTheErrorAndCancelClosesWithoutAFile() throws Exception {
        File text = new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "notes.mp4");
        Files.write(text.toPath(), "not a video, just some text\n".getBytes());
        open(text, 3000);

        activity.findViewById(R.id.btnSaveTrimmer).performClick();
        File[] out = waitForToast("Not an MP4 file");
        assertEquals(0, out.length);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnCancelTrimmer).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, editedFiles().length);
    }

    /**
     * max 2000 ms on a 3000 ms video: the range starts as [0, 2000]; the end cannot go past
     * start + max, the start not below 0, neither handle past the other, the end not past the
     * video's end; an empty range is not saved.
     */
    @Test
    public void draggedRangeKeepsToMaxDurationVideoBoundsAndOrder() throws Exception {
        open(copySample(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "a.mp4"), 2000);
        TextView range = activity.findViewById(R.id.tvRangeTrimmer);
        assertEquals(View.VISIBLE, range.getVisibility());
        assertEquals("00:00.0 - 00:02.0 (00:02.0)", range.getText().toString());

        drag(2000, false, 2900);
        assertEquals("00:00.0 - 00:02.0 (00:02.0)", range.getText().toString());
        drag(0, true, -500);
        assertEquals("00:00.0 - 00:02.0 (00:02.0)", range.getText().toString());
        drag(0, true, 2500);
        assertEquals("00:02.0 - 00:02.0 (00:00.0)", range.getText().toString());
        drag(2000, false, 3800);
        assertEquals("00:02.0 - 00:03.0 (00:01.0)", range.getText().toString());
        drag(2000, true, 2500);
        drag(3000, false, 500);
        assertEquals("00:02.5 - 00:02.5 (00:00.0)", range.getText().toString());

        // Met handles leave nothing to save, even away from a key frame.
        activity.findViewById(R.id.btnSaveTrimmer).performClick();
        assertEquals(0, waitForToast("The chosen range is empty").length);
    }

    /**
     * A video over 35 minutes long, past an int of microseconds, gets its timeline
     * thumbnails from the times along it.
     */
    @Test
    public void anHourLongVideoGetsItsTimelineThumbnails() throws Exception {
        File source = copySample(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "a.mp4");
        DataSource data = DataSource.toDataSource(app, Uri.parse(source.getAbsolutePath()));
        long hourUs = 3_600_000_000L;
        // a frame at each time a strip of 1 to 60 thumbnails asks for
        for (int count = 1; count <= 60; count++) {
            for (int i = 0; i < count; i++) {
                ShadowMediaMetadataRetriever.addFrame(data, i * (hourUs / count),
                        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
            }
        }
        open(source, 3000, "3600000");

        LongSparseArray<Bitmap> frames = null;
        for (int i = 0; i < 200 && frames == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            frames = ReflectionHelpers.getField(activity.findViewById(R.id.timeLineViewTrimmer), "frames");
        }
        assertTrue(frames.size() > 0);
        for (int i = 0; i < frames.size(); i++) {
            assertNotNull("thumbnail " + i, frames.valueAt(i));
        }
    }

    private File copySample(String path) throws Exception {
        File file = new File(path);
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            Files.copy(in, file.toPath());
        }
        return file;
    }

    /**
     * Opens the screen with the extras EditVideoFragment sends; the video's length is registered
     * as 3 s for the trimmer's MediaMetadataRetriever.
     */
    private void open(File video, int info) {
        open(video, info, "3000");
    }

    private void open(File video, int info, String durationMs) {
        Uri uri = Uri.parse(video.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        Intent intent = new Intent(app, VideoTrimActivity.class)
                .putExtra("video", video.getAbsolutePath()).putExtra("info", info);
        activity = Robolectric.buildActivity(VideoTrimActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        trimmer = activity.findViewById(R.id.timeLine);
        strip = activity.findViewById(R.id.timeLineViewTrimmer);
        assertTrue(strip.getWidth() > 0);
    }

    private float xOf(int ms) {
        return strip.getLeft() + strip.getWidth() * ms / 3000f;
    }

    /**
     * Grabs the handle now at fromMs (the left handle's bitmap lies left of its time, the right
     * one's right of it) and drags the finger by the distance from fromMs to toMs.
     */
    private void drag(int fromMs, boolean left, int toMs) {
        float grab = left ? -2 : 2;
        float y = strip.getBottom() + 1;
        long now = SystemClock.uptimeMillis();
        touch(now, MotionEvent.ACTION_DOWN, xOf(fromMs) + grab, y, true);
        touch(now, MotionEvent.ACTION_MOVE, xOf(toMs) + grab, y, true);
        touch(now, MotionEvent.ACTION_UP, xOf(toMs) + grab, y, false);
    }

    private void touch(long time, int action, float x, float y, boolean handled) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        boolean result = trimmer.dispatchTouchEvent(event);
        if (handled) {
            assertTrue("touch not taken at x " + x, result);
        }
        event.recycle();
    }

    private File[] editedFiles() {
        File[] files = new File(AppSettings.getFolder(app, AppSettings.TYPE_EDITOR)).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Lets the background trim finish and its result reach the main thread; returns the edited
     * folder's files.
     */
    private File[] waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && toast.toString().contains(text)) {
                return editedFiles();
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no toast \"" + text + "\", latest: " + ShadowToast.getTextOfLatestToast());
    }
}
