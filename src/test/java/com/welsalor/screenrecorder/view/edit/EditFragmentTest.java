package com.welsalor.screenrecorder.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.activity.VideoTrimActivity;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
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

    @After
    public void tearDown() {
        // Stopping unregisters EditFragment, which would otherwise take later tests' MuteFlags.
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
        EditFragment.isLoading = false;
    }

    @Test
    public void cutListsVideosOpensTheTrimmerAndRescansOnMuteFlag() throws Exception {
        String first = video(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER) + "a.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(first)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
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
     * Lets the background scan run and the list lay out until it shows count rows.
     */
    private RecyclerView waitForRows(HomeActivity home, int count) throws InterruptedException {
        RecyclerView rows = home.findViewById(R.id.rcvEditVideo);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (rows != null && rows.getChildCount() == count && !EditFragment.isLoading) {
                return rows;
            }
            rows = home.findViewById(R.id.rcvEditVideo);
            Thread.sleep(20);
        }
        throw new AssertionError("rows: " + (rows == null ? "none" : rows.getChildCount()));
    }
}
