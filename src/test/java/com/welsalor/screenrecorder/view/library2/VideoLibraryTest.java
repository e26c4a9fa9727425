/*
 * Drives HomeActivity's video library under Robolectric against real MP4 files written to the
 * recorder and editor folders, then checks rows, tab counts, the selection bar, dialogs, toasts
 * and the files on disk. Each test writes its videos with addVideo, starts the activity with open,
 * and waits until LibraryVideoFragment's static lists hold the expected count and its loading flag
 * is cleared. Background work of the library is awaited with waitFor, which polls a condition
 * while running the main looper, and delayed main-thread work is advanced with idle. Some tests
 * register this instance on the default EventBus, either to collect StatusInfo results or to hold
 * a thumbnail thread on a latch. tearDown unregisters it, drops sticky events and destroys the
 * activity.
 */
package com.welsalor.screenrecorder.view.library2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welsalor.screenrecorder.ReusedRows;
import com.welsalor.screenrecorder.SampleVideo;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.PagedList;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.model.state.StatusInfo;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.activity.ActivityPlayVideo;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.setting.SettingsFragment;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The video library as HomeActivity shows it: real MP4 files in the recorder (161) and editor
 * (162) folders, listed in the three tabs, selected, cleared, deleted, played and merged.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoLibraryTest {

    /**
     * Fixed base for last-modified times; each later file in a test gets a larger offset, so the
     * newest-first order of the rows is known in advance.
     */
    private static final long T0 = 1_700_000_000_000L;

    private Application app;
    /**
     * Set by open and destroyed in tearDown; a test that destroys the activity itself sets this to
     * null so it is not destroyed twice.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * addVideo appends a file name directly to these folder paths, and the merge test compares a
     * parent path plus File.separator to edited, so both are expected to end with a separator.
     */
    private String originals;
    private String edited;
    /**
     * Filled by onMerge, but only while a test has registered this instance on EventBus.
     */
    private final List<StatusInfo> merges = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so HomeActivity already holds storage, audio and
        // camera access when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        // Makes Settings.canDrawOverlays report true for the code under test.
        ShadowSettings.setCanDrawOverlays(true);
        // Written before the activity is built, so the value is already in AppSettings when
        // HomeActivity starts.
        new AppSettings(app).putBooleanSetting("first_open", true);
        originals = AppSettings.getFolder(app, AppSettings.TYPE_RECORDER);
        edited = AppSettings.getFolder(app, AppSettings.TYPE_EDITOR);
    }

    @After
    public void tearDown() {
        // Null when a test never opened the activity or destroyed it itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Only the merge-failure and thumbnail tests register this instance, so the check keeps
        // other tests from unregistering a subscriber that was never added.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // A row tap leaves a sticky SourceCount behind; clearing all sticky events keeps it and
        // any other from reaching the next test.
        EventBus.getDefault().removeAllStickyEvents();
        // Runs what a background thread handed to the main thread meanwhile: EventBus would
        // otherwise take a dropped handover for one still queued and deliver nothing more there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the merge results the task posts. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMerge(StatusInfo info) {
        // MAIN mode delivers during a main-looper run, such as the one inside waitFor, so the test
        // reads this list on the same thread that fills it.
        merges.add(info);
    }

    /**
     * The edited file is newest (T0 + 2000), then newer, then older, so the expected names show
     * both folders merged into one list sorted by modification time, newest first.
     */
    @Test
    public void rowsListEveryFileNewestFirstWithItsResolution() throws IOException {
        String older = addVideo(originals, "Recoder_a.mp4", T0);
        String newer = addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        String edit = addVideo(edited, "Editer_a.mp4", T0 + 2000);
        open(3);

        // Tab labels carry counts: 3 in total, 2 from the recorder folder and 1 from the editor
        // folder.
        assertEquals("All (3)", text(R.id.btnAllVideo));
        assertEquals("Original (2)", text(R.id.btnVideoGoc));
        assertEquals("Edited (1)", text(R.id.btnVideoChinhSua));
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        assertEquals(3, rows.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = row(rows, i);
            names.add(((TextView) row.findViewById(R.id.videoNameItemVideo)).getText().toString());
            // The 64 x 48 and 00:03 come from the metadata addVideo registers (width 64, height
            // 48, 3000 ms).
            assertEquals("64 x 48", ((TextView) row.findViewById(R.id.tvResolution)).getText().toString());
            assertEquals("00:03", ((TextView) row.findViewById(R.id.tvSumTimeItemVideo)).getText().toString());
        }
        assertEquals(Arrays.asList(name(edit), name(newer), name(older)), names);
    }

    @Test
    public void selectionBarDeletesTheSelectedRowsAfterConfirm() throws IOException {
        // Rows 0 and 1 are the two newest files, c and b, so those are the ones deleted while a
        // stays.
        String a = addVideo(originals, "Recoder_a.mp4", T0);
        String b = addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        String c = addVideo(originals, "Recoder_c.mp4", T0 + 2000);
        open(3);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        row(rows, 0).performLongClick();
        row(rows, 1).performLongClick();
        // Long clicks toggle checks; idle lets the selection bar and its count update before they
        // are read.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
        assertEquals("2 selected", text(R.id.tvCountVideoSelect));

        activity.findViewById(R.id.btnDeleteSelectVideo).performClick();
        // The confirm dialog is a plain Dialog with its own layout, so its message is read from
        // its TextView rather than through ShadowAlertDialog.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 videos?",
                ((TextView) confirm.findViewById(R.id.messageConfirmDeleteIm)).getText().toString());
        confirm.findViewById(R.id.btnYesDeleteIm).performClick();
        idle();

        assertFalse(new File(c).exists());
        assertFalse(new File(b).exists());
        assertTrue(new File(a).exists());
        assertEquals("Deleted 2 file(s)", ShadowToast.getTextOfLatestToast());
        // Checks both the adapter's count and the children actually laid out.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, rows.getChildCount());
        assertEquals(name(a), ((TextView) row(rows, 0).findViewById(R.id.videoNameItemVideo)).getText().toString());
        assertEquals("All (1)", text(R.id.btnAllVideo));
        assertEquals("Original (1)", text(R.id.btnVideoGoc));
        assertEquals(View.GONE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
    }

    /** The Edited tab is tagged 202, and the re-select button must clear its checks. */
    @Test
    public void reselectClearsTheChecksOnTheEditedTab() throws IOException {
        addVideo(originals, "Recoder_a.mp4", T0);
        addVideo(edited, "Editer_a.mp4", T0 + 1000);
        addVideo(edited, "Editer_b.mp4", T0 + 2000);
        open(3);
        // Switches to the Edited tab, whose rows live in their own RecyclerView, rcvVideoEdit.
        activity.findViewById(R.id.btnVideoChinhSua).performClick();
        idle();
        RecyclerView rows = activity.findViewById(R.id.rcvVideoEdit);
        row(rows, 0).performLongClick();
        row(rows, 1).performLongClick();
        idle();
        assertEquals("2 selected", text(R.id.tvCountVideoSelect));

        activity.findViewById(R.id.btnReSelectVideo).performClick();
        idle();

        assertEquals(View.GONE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
        // Checks the static list behind the tab as well as the check mark each row shows.
        for (VideoItem item : LibraryVideoFragment.editedVideos) {
            assertFalse(item.getPath(), item.isChecked());
        }
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, row(rows, i).findViewById(R.id.imgChooseItemVideo).getVisibility());
        }
    }

    @Test
    public void tapOpensThePlayerWhoseDeleteRemovesTheRow() throws IOException {
        addVideo(originals, "Recoder_a.mp4", T0);
        String newest = addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        open(2);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);

        // A plain click on the newest row, at position 0.
        row(rows, 0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ActivityPlayVideo.class.getName(), started.getComponent().getClassName());
        // The player receives the video's path as the Intent action.
        assertEquals(newest, started.getAction());
        // The tap leaves a sticky SourceCount holding the tapped position and a callback into the
        // list.
        SourceCount source = EventBus.getDefault().getStickyEvent(SourceCount.class);
        assertEquals(0, source.getPosition());
        // what the player does after deleting the file
        source.getCallback().reload(source.getPosition());
        idle();
        assertEquals(1, rows.getAdapter().getItemCount());
        assertEquals(1, rows.getChildCount());
        // The row left is not the newest one, so reload(0) dropped the row at position 0.
        assertFalse(name(newest).equals(
                ((TextView) row(rows, 0).findViewById(R.id.videoNameItemVideo)).getText().toString()));
    }

    /** The merge button joins the selection into a new file of the editor folder. */
    @Test
    public void mergeButtonJoinsTwoSelectedVideosAndOnlyWarnsForOne() throws Exception {
        String a = addVideo(originals, "Recoder_a.mp4", T0);
        String b = addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        open(2);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        // With one selection the merge button shows an AlertDialog and writes nothing, as the
        // still empty editor folder shows.
        row(rows, 0).performLongClick();
        idle();
        activity.findViewById(R.id.btnGhepVideoSelectVideo).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select at least 2 videos", shadowOf(notice).getMessage().toString());
        assertEquals(0, new File(edited).list().length);

        row(rows, 1).performLongClick();
        idle();
        activity.findViewById(R.id.btnGhepVideoSelectVideo).performClick();
        // With two selected a ProgressDialog shows while the merge runs; waitFor keeps running the
        // main looper until it is dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitFor(() -> !progress.isShowing());

        File[] out = new File(edited).listFiles();
        assertEquals(1, out.length);
        assertTrue(out[0].getName().startsWith("Editer_"));
        assertTrue(out[0].getName().endsWith(".mp4"));
        // Reads the result back with mp4parser; its first track must be a video track.
        Movie movie = MovieCreator.build(out[0].getPath());
        Track track = movie.getTracks().get(0);
        assertEquals("vide", track.getHandler());
        // Seconds are track units divided by the timescale; two inputs, each COPIES runs of about
        // 3 s, give 2 × COPIES × 3.0, allowed to differ by 0.25 s.
        double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
        assertEquals(2 * SampleVideo.COPIES * 3.0, seconds, 0.25);
        // Merging leaves both inputs in place.
        assertTrue(new File(a).exists() && new File(b).exists());

        // Reported as the edit page reports it, and listed with the counts raised
        assertEquals(app.getString(R.string.merge_success), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
        // The merge starts a rescan that lists the new file, so the list reaches three entries
        // once loading clears.
        waitFor(() -> LibraryVideoFragment.allVideos.size() == 3 && !LibraryVideoFragment.loading);
        idle();
        assertEquals("All (3)", text(R.id.btnAllVideo));
        assertEquals("Edited (1)", text(R.id.btnVideoChinhSua));
        assertEquals(3, rows.getChildCount());
        for (VideoItem item : LibraryVideoFragment.allVideos) {
            assertFalse(item.getPath(), item.isChecked());
        }

        // The merge's clear leaves the tab's count at 0, so one pick is one pick
        row(rows, 0).performLongClick();
        idle();
        assertEquals("1 selected", text(R.id.tvCountVideoSelect));
        activity.findViewById(R.id.btnGhepVideoSelectVideo).performClick();
        assertEquals("Select at least 2 videos",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Still one file: the warning path wrote nothing.
        assertEquals(1, new File(edited).list().length);
    }

    /**
     * A merge that fails (an input gone from the disk) must not stop the next merge from
     * reporting its success and closing its progress dialog.
     */
    @Test
    public void mergeAfterAFailedMergeStillReportsSuccess() throws Exception {
        addVideo(originals, "Recoder_a.mp4", T0);
        String b = addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        open(2);
        // Registered so onMerge collects each StatusInfo the merges post.
        EventBus.getDefault().register(this);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        row(rows, 0).performLongClick();
        row(rows, 1).performLongClick();
        idle();

        // The file goes after it was selected, so the first merge fails on reading an input.
        assertTrue(new File(b).delete());
        activity.findViewById(R.id.btnGhepVideoSelectVideo).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // Waits both for the failure to be posted and for that merge's progress dialog to close.
        waitFor(() -> merges.size() == 1 && !first.isShowing());
        assertFalse(merges.get(0).isSuccess());
        assertEquals(app.getString(R.string.merge_error), ShadowToast.getTextOfLatestToast());

        // Recreates b with the same name and time, so the still-checked selection points at a
        // readable file again.
        addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        activity.findViewById(R.id.btnGhepVideoSelectVideo).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        // The second merge must show a new dialog instance, not the dismissed first one.
        assertTrue(second != first && second.isShowing());
        waitFor(() -> merges.size() == 2 && !second.isShowing());
        StatusInfo done = merges.get(1);
        assertTrue(done.isSuccess());
        assertEquals(StatusInfo.TARGET_SCREEN, done.getTarget());
        assertTrue(new File(done.getPath()).length() > 0);
        // The output lies directly in the editor folder; the separator is appended because edited
        // ends with one.
        assertEquals(edited, new File(done.getPath()).getParent() + File.separator);
        // Lets the rescan this merge starts finish inside the test.
        waitFor(() -> LibraryVideoFragment.allVideos.size() == 3 && !LibraryVideoFragment.loading);
    }

    /**
     * Each screen's ad retry, a second after its failed load, must outlive the screen:
     * the screenshot grid, the edit tab's pages, and at last home itself with the library tabs.
     */
    @Test
    public void leavingEachScreenOutlivesItsAdRetry() {
        // No videos, so the scan ends with an empty list.
        open(0);
        // Each click opens another screen, and 1500 ms lets its one-second ad retry come due while
        // that screen shows.
        for (int id : new int[]{R.id.btnItemTVImage, R.id.btnItemEditVideo, R.id.cutLayout,
                R.id.mergeLayout, R.id.btnItemSetting}) {
            activity.findViewById(id).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        }
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameHome)
                instanceof SettingsFragment);
        // Destroyed here, and controller cleared so tearDown does not destroy it again.
        controller.pause().stop().destroy();
        controller = null;
        // Another 1500 ms lets any retry scheduled before the destroy come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // And none of them retries on
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /** EventState(true, 1301), as MyService posts it after a recording, reloads the lists. */
    @Test
    public void reloadEventListsANewRecording() throws IOException {
        addVideo(originals, "Recoder_a.mp4", T0);
        open(1);
        // Written after the scan in open, so only the reload event can bring it into the list.
        String added = addVideo(originals, "Recoder_b.mp4", T0 + 1000);

        EventBus.getDefault().post(new EventState(true, 1301));
        waitFor(() -> LibraryVideoFragment.allVideos.size() == 2 && !LibraryVideoFragment.loading);
        idle();

        assertEquals("All (2)", text(R.id.btnAllVideo));
        assertEquals("Original (2)", text(R.id.btnVideoGoc));
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        assertEquals(2, rows.getChildCount());
        // Its later time puts it at row 0.
        assertEquals(name(added), ((TextView) row(rows, 0).findViewById(R.id.videoNameItemVideo)).getText().toString());
    }

    /** Only the row at position 0 shows the ad template, also after rows are reused. */
    @Test
    public void rowsReusedForOtherPositionsHideTheAdTemplate() throws IOException {
        // Ten edited files, each a second newer than the one before, give the list ten positions
        // for the ad-template check.
        for (int i = 0; i < 10; i++) {
            addVideo(edited, "Editer_" + i + ".mp4", T0 + i * 1000L);
        }
        open(10);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        ReusedRows.assertAdTemplateOnlyOnTheFirstRow(rows);
    }

    /** A rename the file system refuses (a "/" in the name) is reported as failed. */
    @Test
    public void aRefusedRenameSaysSoAndKeepsTheFile() throws IOException {
        String video = addVideo(originals, "Recoder_a.mp4", T0);
        open(1);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        // Opens the row's overflow popup and calls its listener with the edit item directly, as a
        // menu tap would.
        row(rows, 0).findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemEdit));
        // The first entry of the dialog that follows leads to the rename dialog with its name
        // field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtNameVideo)).setText("clips/holiday");
        rename.findViewById(R.id.btnApplyEditName).performClick();

        // The failure toast shows and the file keeps its old name.
        assertEquals(app.getString(R.string.doi_ten_loi), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(video).exists());
    }

    /** A video whose metadata cannot be read is listed with no duration. */
    @Test
    public void anUnreadableVideoIsListedWithoutADuration() throws IOException {
        String video = addVideo(edited, "Editer_a.mp4", T0);
        // Makes the shadow retriever throw for this file's data source, even though addVideo
        // registered metadata for it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(video),
                new RuntimeException("setDataSource failed: status = 0x80000000"));
        open(1);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        // With no readable duration the row shows 00:00.
        assertEquals("00:00", ((TextView) row(rows, 0).findViewById(R.id.tvSumTimeItemVideo)).getText().toString());
    }

    /**
     * A reload (a recording finished) while rows are selected closes the selection
     * bar and lists the folders again.
     */
    @Test
    public void reloadWhileSelectingClosesTheBarAndListsAgain() throws IOException {
        addVideo(originals, "Recoder_a.mp4", T0);
        open(1);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        row(rows, 0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
        // Added after the scan, so the second entry can only come from the reload.
        addVideo(originals, "Recoder_b.mp4", T0 + 1000);

        EventBus.getDefault().post(new EventState(true, 1301));
        waitFor(() -> LibraryVideoFragment.allVideos.size() == 2 && !LibraryVideoFragment.loading);
        idle();
        // The reload closed the selection bar.
        assertEquals(View.GONE, activity.findViewById(R.id.layouControLibraryVide).getVisibility());
        assertEquals("All (2)", text(R.id.btnAllVideo));
    }

    /**
     * Deleting one checked row by itself leaves the selection holding only the rows
     * still there.
     */
    @Test
    public void deletingOneCheckedRowKeepsTheOthersSelected() throws Exception {
        addVideo(originals, "Recoder_a.mp4", T0);
        addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        addVideo(originals, "Recoder_c.mp4", T0 + 2000);
        open(3);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        // Checks c and b, the two newest, at rows 0 and 1.
        row(rows, 0).performLongClick();
        row(rows, 1).performLongClick();
        idle();

        // Deletes row 0 through its own overflow menu, not through the selection bar.
        row(rows, 0).findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.itemDelete));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        // the library drops the row from its lists 300 ms later, then makes thumbnails anew
        waitFor(() -> LibraryVideoFragment.allVideos.size() == 2);
        // Only b remains checked, so the count shows 1.
        assertEquals("1 selected", text(R.id.tvCountVideoSelect));

        activity.findViewById(R.id.btnDeleteSelectVideo).performClick();
        // The confirm message counts the one remaining selection; the dialog is left unanswered.
        assertEquals("Delete 1 videos?", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.messageConfirmDeleteIm)).getText().toString());
        // and lets the thumbnail pass it starts 1.5 s later end within this test
        Thread.sleep(1700);
        // Waits for that thumbnail pass to clear the loading flag.
        waitFor(() -> !LibraryVideoFragment.loading);
    }

    /**
     * A delete while the thumbnail threads still walk the lists: they finish, so the
     * library's loading flag clears.
     */
    @Test
    public void deletingWhileThumbnailsAreMadeLetsThemFinish() throws Exception {
        addVideo(originals, "Recoder_a.mp4", T0);
        addVideo(originals, "Recoder_b.mp4", T0 + 1000);
        addVideo(originals, "Recoder_c.mp4", T0 + 2000);
        open(3);
        RecyclerView rows = activity.findViewById(R.id.rcvAllVideo);
        // Both latches exist before registering, because onThumbnailProgress reads them on the
        // first matching event.
        thumbnailsHeld = new CountDownLatch(1);
        thumbnailsGo = new CountDownLatch(1);
        EventBus.getDefault().register(this);
        // The reload starts a thumbnail pass whose first matching progress event parks its thread
        // in onThumbnailProgress.
        EventBus.getDefault().post(new EventState(true, 1301));
        // Polls the latch every 20 ms and runs the main looper between polls, so the reload's
        // main-thread steps go on until the background thread reaches the hold.
        while (!thumbnailsHeld.await(20, TimeUnit.MILLISECONDS)) {
            idle();
        }
        idle();
        // Selects and deletes row 0 while the thumbnail thread is still held partway through the
        // lists.
        row(rows, 0).performLongClick();
        idle();
        activity.findViewById(R.id.btnDeleteSelectVideo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        // Releases the held thread, which then goes on over the changed lists.
        thumbnailsGo.countDown();

        waitFor(() -> !LibraryVideoFragment.loading);
        // Two of three files remain.
        assertEquals(2, LibraryVideoFragment.allVideos.size());
    }

    /**
     * Set only by the thumbnail test, before it registers this instance.
     */
    private CountDownLatch thumbnailsHeld;
    private CountDownLatch thumbnailsGo;

    /** Holds the all-videos thumbnail thread at its first progress event, until thumbnailsGo. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onThumbnailProgress(PagedList event) throws InterruptedException {
        // POSTING mode runs this on the posting thread; the looper check lets only a background
        // thread block here, since the main thread must stay free to run the test's idle loop and
        // count down thumbnailsGo. The count check makes only the first matching event wait, and
        // await returns false after 10 s without release, failing the assertion.
        if (event.getTab() == 200 && event.getAction() == 208 && thumbnailsHeld.getCount() > 0
                && Looper.myLooper() != Looper.getMainLooper()) {
            thumbnailsHeld.countDown();
            assertTrue(thumbnailsGo.await(10, TimeUnit.SECONDS));
        }
    }

    // ---- helpers ----

    /**
     * Writes a recording of sample.mp4 runs (64x48) into folder, past the library's 100000-byte
     * floor, and registers the metadata the library reads for it (3 s).
     */
    private String addVideo(String folder, String name, long modified) throws IOException {
        // Plain concatenation, so folder must end with a separator.
        File file = new File(folder + name);
        SampleVideo.write(file);
        // Fixes the modification time the list is sorted by; if the time cannot be set the test
        // fails instead of leaving the order open.
        assertTrue(file.setLastModified(modified));
        String path = file.getPath();
        // The shadow metadata is keyed by the same path string this method returns.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        return path;
    }

    /** Starts the home screen, which shows the video library, and waits for its scan. */
    private void open(int videos) {
        // setup drives the activity through its launch lifecycle up to visible.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // The static list is checked for null before its size is read, since it may not exist
        // before the first scan.
        waitFor(() -> LibraryVideoFragment.allVideos != null
                && LibraryVideoFragment.allVideos.size() == videos && !LibraryVideoFragment.loading);
        // Runs pending main-thread work so the rows are laid out before tests look them up.
        idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * findViewByPosition gives null for a position with no laid-out view, which fails here with
     * the position in the message.
     */
    private static View row(RecyclerView rows, int position) {
        View row = rows.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        return row;
    }

    private static String name(String path) {
        return new File(path).getName();
    }

    /**
     * Advances the paused main looper's clock by 500 ms, running every task that comes due,
     * delayed ones included.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Polls done every 20 ms for up to 10 s, running the main looper after each sleep so results
     * posted from background threads are delivered; a timeout fails with "timed out", and an
     * interrupt becomes an AssertionError.
     */
    private static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
