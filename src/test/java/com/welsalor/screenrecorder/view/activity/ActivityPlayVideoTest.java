/*
 * Drives ActivityPlayVideo under Robolectric the way a library row opens it: openFromLibrary
 * copies a real sample MP4 into the recordings folder, tells ShadowMediaPlayer its length, posts a
 * sticky SourceCount whose callback records row positions into reloaded, then builds the activity
 * with the path as the intent action. tapDeleteAndAnswer presses delete and one button of the
 * confirm dialog. Each test then checks the file, the recorded positions, the toast and whether
 * the activity is finishing.
 */
package com.welsalor.screenrecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.SourceCount;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A library row opens the player on its video (path as the action, row as a sticky SourceCount);
 * deleting there removes the file and the row.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityPlayVideoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects each position the SourceCount callback receives; JUnit builds a new test instance
     * per test method, so it starts empty and can be compared exactly.
     */
    private final List<Integer> reloaded = new ArrayList<>();

    @After
    public void tearDown() {
        // Sticky events outlive the activity; the failed-delete test never destroys its player, so
        // its SourceCount would otherwise reach the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A real MP4 in the recordings folder, opened as the video libraries open it. */
    private ActivityController<ActivityPlayVideo> openFromLibrary(File video, int position) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            // REPLACE_EXISTING lets the copy overwrite a file of that name left in the recordings
            // folder.
            Files.copy(in, video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Registers the copied path as a 3000 ms clip with no preparation delay, so the player can
        // prepare it; those 3000 ms are what the total-time label shows as 00:03.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // reloaded::add is the callback the activity is handed; position is the value a successful
        // delete is expected to pass back to it.
        EventBus.getDefault().postSticky(new SourceCount(reloaded::add, position));
        Intent intent = new Intent(app, ActivityPlayVideo.class);
        intent.setAction(video.getPath());
        ActivityController<ActivityPlayVideo> controller = Robolectric.buildActivity(ActivityPlayVideo.class, intent).setup();
        // Runs the work posted to the main thread so the player is prepared and started before the
        // test inspects it.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private void tapDeleteAndAnswer(ActivityPlayVideo activity, int button) {
        activity.findViewById(R.id.btnDeletePlayVideo).performClick();
        // The dialog just shown by the delete click; the button id chooses the yes or no answer.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playsVideoAndDeleteRemovesFileAndRow() throws Exception {
        File video = new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER), "Recoder_play.mp4");
        ActivityController<ActivityPlayVideo> controller = openFromLibrary(video, 2);
        ActivityPlayVideo activity = controller.get();

        // Prepared and started: the controller shows the length and keeps the surface awake
        // while the video plays.
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.tvTotalTimeController)).getText().toString());
        assertTrue(activity.findViewById(R.id.surfacePlayVideo).getKeepScreenOn());

        tapDeleteAndAnswer(activity, R.id.btnNoDeleteIm);
        assertTrue(video.exists());
        assertFalse(activity.isFinishing());

        tapDeleteAndAnswer(activity, R.id.btnYesDeleteIm);
        assertFalse(video.exists());
        // The callback received the row position 2, exactly once.
        assertEquals(List.of(2), reloaded);
        assertTrue(activity.isFinishing());
        // The success string formatted with the argument 1.
        assertEquals(app.getString(R.string.xoa_thanh_cong, 1), ShadowToast.getTextOfLatestToast());

        // Once the player is gone the row's event goes with it.
        controller.destroy();
        assertNull(EventBus.getDefault().getStickyEvent(SourceCount.class));
    }

    @Test
    public void failedDeleteKeepsRowAndPlayer() throws Exception {
        File video = new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER), "Recoder_gone.mp4");
        ActivityPlayVideo activity = openFromLibrary(video, 0).get();
        // Removing the file after the player opened leaves it a path with no file, so the
        // confirmed delete fails.
        assertTrue(video.delete());

        tapDeleteAndAnswer(activity, R.id.btnYesDeleteIm);

        // The failure string formatted with 0, no row reloaded, and the player stays open.
        assertEquals(app.getString(R.string.xoa_that_bai, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(reloaded.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
