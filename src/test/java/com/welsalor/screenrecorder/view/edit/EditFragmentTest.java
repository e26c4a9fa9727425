package com.welsalor.screenrecorder.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsalor.screenrecorder.ReusedRows;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.model.state.ShownFlag;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.activity.VideoTrimActivity;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Edit tab's cut option: it lists the videos of the recorder and edited folders, a tap opens
 * the trim screen, and the sticky MuteFlag a trim posts makes the list rescan.
 */
@RunWith(RobolectricTestRunner.class)
public class EditFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<HomeActivity> controller;

    /** Scan threads held at their ShownFlag posts, and the gate that lets them go on. */
    private final Semaphore held = new Semaphore(0);
    private CountDownLatch go = new CountDownLatch(0);
    /** Threads that were there before the test, an earlier test's scan among them. */
    private final Set<Thread> earlier = new HashSet<>(Thread.getAllStackTraces().keySet());

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onListed(ShownFlag flag) throws InterruptedException {
        if (Looper.myLooper() != Looper.getMainLooper() && go.getCount() > 0
                && !earlier.contains(Thread.currentThread())) {
            held.release();
            assertTrue(go.await(10, TimeUnit.SECONDS));
        }
    }

    @After
    public void tearDown() {
        go.countDown();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Stopping unregisters EditFragment, which would otherwise take later tests' MuteFlags.
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        EditFragment.isLoading = false;
        // Runs what a background thread handed to the main thread meanwhile: EventBus would
        // otherwise take a dropped handover for one still queued and deliver nothing more there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cutListsVideosOpensTheTrimmerAndRescansOnMuteFlag() throws Exception {
        String first = video(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "a.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(first)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.EDIT_ACTION));
        HomeActivity home = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frameHome) instanceof EditFragment);

        home.findViewById(R.id.cutLayout).performClick();
        RecyclerView rows = waitForRows(home, 1);
        shadowOf(app).clearNextStartedActivities();
        rows.getChildAt(0).performClick();
        Intent trim = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoTrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(first, trim.getStringExtra("video"));
        assertEquals(3000, trim.getIntExtra("info", 0));

        video(AppSettings.getFolder(app, AppSettings.TYPE_EDITOR) + "b.mp4");
        EventBus.getDefault().postSticky(new MuteFlag(true));
        rows = waitForRows(home, 2);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.append(((TextView) rows.getChildAt(i).findViewById(R.id.tvNameItemVideoEdit)).getText()).append(' ');
        }
        assertTrue(names.toString(), names.toString().contains("b.mp4"));
        assertNull(EventBus.getDefault().getStickyEvent(MuteFlag.class));
        // The player that read the duration for the trim screen is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * A scan asked for while another still runs (a MuteFlag, or the tab
     * built again) waits for it, so each video is listed once.
     */
    @Test
    public void aScanAskedForWhileAnotherRunsListsEachVideoOnce() throws Exception {
        String folder = AppSettings.getFolder(app, AppSettings.TYPE_RECORDER);
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4"}) {
            video(folder + name);
        }
        EventBus.getDefault().register(this);
        go = new CountDownLatch(1);
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.EDIT_ACTION));
        HomeActivity home = controller.setup().get();
        assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
        EventBus.getDefault().postSticky(new MuteFlag(true));
        assertListedOnce(3);

        go = new CountDownLatch(1);
        EventBus.getDefault().postSticky(new MuteFlag(true));
        assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
        home.findViewById(R.id.btnItemEditVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertListedOnce(3);
    }

    /** Lets a second scan run as far as it may in a second, lets all go, and checks the list. */
    private void assertListedOnce(int count) throws InterruptedException {
        held.tryAcquire(1, TimeUnit.SECONDS);
        go.countDown();
        for (int i = 0; i < 200 && (EditFragment.isLoading || EditFragment.videoList.size() < count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Thread.sleep(300);
        Set<String> paths = new HashSet<>();
        for (VideoItem item : new ArrayList<>(EditFragment.videoList)) {
            paths.add(item.getPath());
        }
        assertEquals(paths.toString(), count, paths.size());
        assertEquals(EditFragment.videoList.size() + " " + paths, count, EditFragment.videoList.size());
    }

    /** Only the row at position 0 shows the ad template, also after rows are reused. */
    @Test
    public void rowsReusedForOtherPositionsHideTheAdTemplate() throws Exception {
        for (int i = 0; i < 10; i++) {
            video(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + i + ".mp4");
        }
        controller = Robolectric.buildActivity(HomeActivity.class, new Intent(HomeActivity.EDIT_ACTION));
        HomeActivity home = controller.setup().get();
        home.findViewById(R.id.cutLayout).performClick();
        RecyclerView rows = waitForRows(home, -1);
        ReusedRows.assertAdTemplateOnlyOnTheFirstRow(rows);
    }

    /**
     * The sample with a 100 KB free box after it: the scan drops files of 100000 bytes or less.
     */
    private String video(String path) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            byte[] sample = in.readAllBytes();
            byte[] padded = new byte[sample.length + 100 * 1024];
            System.arraycopy(sample, 0, padded, 0, sample.length);
            int size = padded.length - sample.length;
            byte[] header = {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 'f', 'r', 'e', 'e'};
            System.arraycopy(header, 0, padded, sample.length, header.length);
            Files.write(new File(path).toPath(), padded);
        }
        return path;
    }

    /**
     * Lets the background scan run and the list lay out until it shows count rows (any, below 0).
     */
    private RecyclerView waitForRows(HomeActivity home, int count) throws InterruptedException {
        RecyclerView rows = home.findViewById(R.id.rcvEditVideo);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (rows != null && (rows.getChildCount() == count || count < 0 && rows.getChildCount() > 0)
                    && !EditFragment.isLoading) {
                return rows;
            }
            rows = home.findViewById(R.id.rcvEditVideo);
            Thread.sleep(20);
        }
        throw new AssertionError("rows: " + (rows == null ? "none" : rows.getChildCount()));
    }
}
