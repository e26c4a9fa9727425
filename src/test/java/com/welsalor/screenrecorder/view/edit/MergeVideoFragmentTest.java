/*
 * Drives HomeActivity through the edit tab into its merge page, over recordings that SampleVideo
 * writes into the recorder folder. openMergePage grants permissions, builds the activity, opens
 * the edit tab and waits through waitFor and listed() until the static EditFragment scan has
 * settled. It then opens the merge page and lays its list out by hand, so rows can be tapped by
 * adapter position. The tests share EditFragment's static isLoading and videoList, so tearDown
 * resets the flag and each test clears the list before it starts. Success is judged from the
 * editor folder's contents, the merged track's sample count and the success toast.
 */
package com.welsalor.screenrecorder.view.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welsalor.screenrecorder.SampleVideo;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.view.activity.HomeActivity;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The edit tab's merge option: two videos picked from the recordings are joined into a new MP4
 * in the editor folder, which the tab's list then shows; one video alone gets a notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVideoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only inside openMergePage, so it is still null if a test fails before the activity is
     * built.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Takes the activity through the rest of its lifecycle so it does not outlive this
            // test.
            controller.pause().stop().destroy();
        }
        // isLoading is static and outlives the activity, so a value left here would reach the next
        // test's listed() check.
        EditFragment.isLoading = false;
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A recording made of COPIES runs of sample.mp4's video track. */
    private void recording(String name) throws Exception {
        File out = new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER), name);
        SampleVideo.write(out);
        // The edit scan drops files of 100000 bytes or less, so a smaller recording would never be
        // listed and openMergePage would time out.
        assertTrue(out.length() > 100000);
    }

    /** Opens the edit tab's merge page on the recordings and lays out its list. */
    private HomeActivity openMergePage(int videos) throws Exception {
        // Granted before the activity is built, because buildActivity(...).setup() runs its
        // creation straight away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.btnItemEditVideo).performClick();
        // The merge page is opened only after the scan has listed exactly the expected number of
        // videos.
        waitFor(listed(videos));
        home.findViewById(R.id.mergeLayout).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.rcvMergeVideo);
        // Gives the list a fixed 480x2000 size and lays it out; before a layout,
        // findViewHolderForAdapterPosition returns null and the taps below would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return home;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 600 times, 50 ms apart (about 30 s), draining the main looper each round
        // so results posted from other threads are delivered.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // One more drain, then the assert turns a timeout into a test failure instead of a silent
        // pass.
        ShadowLooper.idleMainLooper();
        assertTrue(done.getAsBoolean());
    }

    private static BooleanSupplier listed(int count) {
        // isLoading is checked first so a list that reaches count while a scan is still running
        // does not pass.
        return () -> !EditFragment.isLoading && EditFragment.videoList != null
                && EditFragment.videoList.size() == count;
    }

    @Test
    public void twoSelectedVideosMergeIntoANewMp4() throws Exception {
        EditFragment.videoList = null; // static: another test's list must not pass for this one's
        recording("Recoder_20240101-100000.mp4");
        recording("Recoder_20240101-110000.mp4");
        HomeActivity home = openMergePage(2);
        RecyclerView list = home.findViewById(R.id.rcvMergeVideo);
        View merge = home.findViewById(R.id.btnContinuesMergerVideo);

        // With only one video picked, merge must show the notice and leave the editor folder
        // empty.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        merge.performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.nhac_chon_2_video), shadowOf(notice).getMessage());
        assertEquals(0, new File(AppSettings.getFolder(app, AppSettings.TYPE_EDITOR)).list().length);

        // The second pick makes two; this merge runs in the background and ends with the success
        // toast that waitFor watches for.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        merge.performClick();
        waitFor(() -> app.getString(R.string.merge_success).equals(ShadowToast.getTextOfLatestToast()));

        File[] merged = new File(AppSettings.getFolder(app, AppSettings.TYPE_EDITOR)).listFiles();
        assertEquals(1, merged.length);
        Track track = MovieCreator.build(merged[0].getPath()).getTracks().get(0);
        // Each recording's video track holds COPIES * SAMPLE_FRAMES samples, so two recordings
        // joined give twice that; with COPIES 2 and SAMPLE_FRAMES 10, that is 2 * 20 = 40.
        assertEquals(2 * SampleVideo.COPIES * SampleVideo.SAMPLE_FRAMES, track.getSamples().size());
        assertEquals(View.GONE, home.findViewById(R.id.layouControMergerVideo).getVisibility());
        // the tab rescans and lists the merged video beside the two recordings
        waitFor(listed(3));
    }

    /** A deleted selection must not count towards the two videos a merge needs. */
    @Test
    public void deletingTheSelectionLeavesNothingSelectedToMerge() throws Exception {
        EditFragment.videoList = null;
        recording("Recoder_20240101-100000.mp4");
        recording("Recoder_20240101-110000.mp4");
        HomeActivity home = openMergePage(2);
        RecyclerView list = home.findViewById(R.id.rcvMergeVideo);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Deletes the one selected recording once the confirm dialog's yes button is pressed.
        home.findViewById(R.id.btnDeleteSelectVideoMergerVideo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER)).list().length);

        // Laid out again because the adapter lost a row; without this, position 0 could still
        // resolve to the deleted row's holder.
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        home.findViewById(R.id.btnContinuesMergerVideo).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // Only the remaining video is picked now, so if the deleted pick were still counted there
        // would be two and the merge would run.
        assertEquals(app.getString(R.string.nhac_chon_2_video), shadowOf(notice).getMessage());
        assertEquals(0, new File(AppSettings.getFolder(app, AppSettings.TYPE_EDITOR)).list().length);
    }
}
