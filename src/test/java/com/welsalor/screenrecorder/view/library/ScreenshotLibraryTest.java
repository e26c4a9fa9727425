/*
 * Checks the screenshot tab of HomeActivity against a folder of real PNG files. setUp writes three
 * screenshots and sets their modified times to rise in the folder's own listing order, so only a
 * sort by date can give the expected order. It then opens the tab and polls until the grid adapter
 * holds every item with its thumbnail. Each test acts on the grid and then calls idle() to let the
 * work posted to the main looper run. The paths kept as oldest, middle and newest let the tests
 * state order and deletions by age.
 */
package com.welsalor.screenrecorder.view.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.view.ImageItem;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.activity.ViewImageActivity;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

/**
 * The screenshot library as HomeActivity shows it after a tap on its tab: PNG files of the
 * screenshot folder (160) in a grid, opened in the viewer, selected and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotLibraryTest {

    /**
     * Base modification time: the three files get T0, T0 + 1000 and T0 + 2000 ms, and the
     * screenshot added later gets T0 + 10000, newer than all of them.
     */
    private static final long T0 = 1_700_000_000_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private GridView grid;
    /**
     * Paths set in setUp from the listing order, so these three names follow the dates and not the
     * file names.
     */
    private String oldest;
    private String middle;
    private String newest;

    @Before
    public void setUp() throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        new AppSettings(app).putBooleanSetting("first_open", true);
        String folder = AppSettings.getFolder(app, AppSettings.TYPE_SCREENSHOT);
        for (String name : new String[]{"Screenshot_a.png", "Screenshot_b.png", "Screenshot_c.png"}) {
            writePng(folder + name);
        }
        // dates rise in the folder's listing order, so only a sort by date lists them newest first
        File[] listed = new File(folder).listFiles();
        for (int i = 0; i < listed.length; i++) {
            // setLastModified returns false when it fails, and asserting it keeps the order test
            // from passing without dates that differ; here listed[2] ends up newest at T0 + 2000.
            assertTrue(listed[i].setLastModified(T0 + i * 1000L));
        }
        oldest = listed[0].getPath();
        middle = listed[1].getPath();
        newest = listed[2].getPath();

        // Built only after the files exist, so its first scan of the folder finds all three.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.btnItemTVImage).performClick();
        idle();
        grid = activity.findViewById(R.id.gridViewLibraryImage);
        waitLoaded(3);
    }

    @After
    public void tearDown() {
        // Null when setUp failed before the activity was built.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A tap posts a sticky SourceCount; clearing it keeps that cell from reaching the next
        // test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** The grid lists the screenshots by modified date, newest first. */
    @Test
    public void gridListsScreenshotsNewestFirst() {
        assertEquals(Arrays.asList(newest, middle, oldest), paths());
        assertEquals(3, grid.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tvEmptyLibraryImage).getVisibility());
    }

    @Test
    public void tapOpensTheViewerWhoseDeleteRemovesTheCell() {
        // Position 1 in newest-first order is the middle file.
        grid.performItemClick(grid.getChildAt(1), 1, 1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ViewImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(middle, started.getDataString());
        // Sticky, so the viewer started later can still read which cell it came from.
        SourceCount source = EventBus.getDefault().getStickyEvent(SourceCount.class);
        assertEquals(1, source.getPosition());
        // what the viewer does after deleting the file
        source.getCallback().reload(source.getPosition());
        idle();
        // The middle cell drops out of the list, though its file was never deleted in this test.
        assertEquals(Arrays.asList(newest, oldest), paths());
        assertEquals(2, grid.getChildCount());
    }

    @Test
    public void selectionBarDeletesTheSelectedScreenshotsAfterConfirm() {
        // The long press starts select mode with position 0 (newest) picked, and the click on
        // position 2 adds the oldest, giving two picks.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutControlLibraryImage).getVisibility());
        assertEquals("2 selected",
                ((TextView) activity.findViewById(R.id.tvCountChooseLibraryImage)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgChooseItemImage).getVisibility());
        // Cell 1 was never picked, so its check mark stays hidden.
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.imgChooseItemImage).getVisibility());

        activity.findViewById(R.id.btnDeleteLibraryImage).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete 2 images?",
                ((TextView) confirm.findViewById(R.id.messageConfirmDeleteIm)).getText().toString());
        confirm.findViewById(R.id.btnYesDeleteIm).performClick();
        idle();

        assertFalse(new File(newest).exists());
        assertFalse(new File(oldest).exists());
        // Only the picked files are removed; the unpicked middle one remains on disk and in the
        // grid.
        assertTrue(new File(middle).exists());
        assertEquals(Arrays.asList(middle), paths());
        assertEquals(1, grid.getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutControlLibraryImage).getVisibility());
    }

    /**
     * Select mode ends when the last pick is tapped off, and a long press starts it
     * again (the grid's click after the long press keeps that pick).
     */
    @Test
    public void selectModeStartsAgainAfterTheLastPickIsTappedOff() {
        // Two rounds, so the second shows a long press can start select mode again once the first
        // ended with no picks.
        for (int round = 0; round < 2; round++) {
            grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            idle();
            assertEquals("round " + round, View.VISIBLE,
                    activity.findViewById(R.id.layoutControlLibraryImage).getVisibility());
            assertEquals("1 selected",
                    ((TextView) activity.findViewById(R.id.tvCountChooseLibraryImage)).getText().toString());

            // Tapping the only pick again leaves nothing selected, which closes select mode and
            // hides the bar.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            idle();
            assertEquals(View.GONE, activity.findViewById(R.id.layoutControlLibraryImage).getVisibility());
        }
    }

    /** A screenshot taken while the grid is open appears on MyService's EventState 1300. */
    @Test
    public void reloadEventListsANewScreenshot() throws IOException {
        String shot = AppSettings.getFolder(app, AppSettings.TYPE_SCREENSHOT) + "Screenshot_d.png";
        writePng(shot);
        // Dated newer than every other file, so the reload must put it first.
        assertTrue(new File(shot).setLastModified(T0 + 10_000L));
        EventBus.getDefault().post(new EventState(true, 1300));
        waitLoaded(4);
        assertEquals(Arrays.asList(shot, newest, middle, oldest), paths());
    }

    // ---- helpers ----

    private static void writePng(String path) throws IOException {
        // A real PNG, since loaded() waits for every cell to get a thumbnail.
        try (FileOutputStream out = new FileOutputStream(path)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void waitLoaded(int count) {
        // A 10 s limit on wall-clock time, because the loader works on its own thread outside the
        // looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!loaded(count)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Drains the main looper so results the loader thread has handed over reach the grid
            // before the next check.
            idle();
        }
    }

    /** The loader thread is done once every cell has its thumbnail, which it makes after sorting. */
    private boolean loaded(int count) {
        // The adapter can be missing or still short before the loader has finished, so both cases
        // count as not loaded.
        if (grid.getAdapter() == null || grid.getAdapter().getCount() != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (((ImageItem) grid.getAdapter().getItem(i)).getThumbnail() == null) {
                return false;
            }
        }
        return true;
    }

    private List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Reads the adapter rather than the grid's children, so the order reflects the data and
        // not what is on screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add(((ImageItem) grid.getAdapter().getItem(i)).getPath());
        }
        return paths;
    }

    private static void idle() {
        // Runs the main looper for 500 ms of its clock, so delayed posts run too, not only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
