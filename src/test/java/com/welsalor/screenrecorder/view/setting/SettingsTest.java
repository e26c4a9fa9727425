/*
 * Opens HomeActivity's settings tab under Robolectric and checks that dialog choices and row or
 * switch taps land in AppSettings and in the rows, that stored values parse where ScreenRecorder
 * configures its MediaRecorder, and that the about, rate, share and policy rows start view or
 * share intents. Tests that touch views call openSettings first; choose taps a row and picks a
 * dialog entry by its text; configureRecorder reads the recorder's MediaRecorder by reflection.
 * The test of every dialog entry opens no activity and writes settings directly.
 */
package com.welsalor.screenrecorder.view.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.view.activity.HomeActivity;

import io.nein.chatrecorder.R;

import java.lang.reflect.Field;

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

/**
 * The settings tab: dialog choices and switches land in AppSettings and in the rows, in the form
 * that the recorder and the countdown read back; the "other" rows open the store, site and policy.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own AppSettings over the
     * shared application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = new AppSettings(app);
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @After
    public void tearDown() {
        // Null in the test that never opens the activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clears any sticky EventBus events so none carries into the next test.
        EventBus.getDefault().removeAllStickyEvents();
    }

    private void openSettings() {
        // Granted before the activity is built, as the launch looks for them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Runs what the launch posted to the main looper before the settings tab is tapped.
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.btnItemSetting).performClick();
        ShadowLooper.idleMainLooper();
        // the launch's own starts (overlay request, service) are not what these tests look at
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    /** Taps the row, then the dialog entry with this text; returns the entry preselected before. */
    private int choose(int rowId, String entry) {
        // The row opens a single-choice AlertDialog; the checked position read before the click is
        // the entry the stored value preselected.
        home.findViewById(rowId).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int preselected = dialog.getListView().getCheckedItemPosition();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their displayed text, so entry must equal it exactly.
            if (entry.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                // Picking an entry must close the dialog.
                assertFalse(dialog.isShowing());
                return preselected;
            }
        }
        // Reached only when no entry has this text.
        throw new AssertionError("no entry " + entry);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** Configures a fresh recorder from the stored settings and returns its MediaRecorder. */
    private static MediaRecorder configureRecorder() throws Exception {
        // Builds a ScreenRecorder and lets it configure itself from the settings stored at this
        // moment.
        new ScreenRecorder(RuntimeEnvironment.getApplication()).configureRecorder();
        // The field is read with a null instance, so mediaRecorder is a static field of
        // ScreenRecorder.
        Field field = ScreenRecorder.class.getDeclaredField("mediaRecorder");
        field.setAccessible(true);
        return (MediaRecorder) field.get(null);
    }

    @Test
    public void dialogChoicesAreStoredShownAndDriveTheRecorder() throws Exception {
        openSettings();
        // first run stored 720p, the second entry, and the dialog opens on it
        assertEquals(1, choose(R.id.lnDoPhanGiaiSettingVideo, "1080p"));
        choose(R.id.lnChatLuongSettingVideo, "8 Mbps");
        choose(R.id.lnFPSSettingVideo, "60p");
        choose(R.id.lnCountDownSettingRemote, "5s");

        assertEquals("1080p", settings.getStringSetting(AppSettings.KEY_RESOLUTION));
        assertEquals("1080p", text(R.id.tvDoPhanGiaiSettingVideo));
        assertEquals("8 Mbps", settings.getStringSetting(AppSettings.KEY_QUALITY));
        assertEquals("8 Mbps", text(R.id.tvChatLuongSettingVideo));
        assertEquals("60p", settings.getStringSetting(AppSettings.KEY_FPS));
        assertEquals("60p", text(R.id.tvFPSSettingVideo));
        assertEquals("5s", settings.getStringSetting(AppSettings.KEY_COUNTDOWN));
        assertEquals("5s", text(R.id.tvCountDownSettingRemote));

        MediaRecorder recorder = configureRecorder();
        // "8 Mbps" is stored as text and becomes 8 × 1024 × 1024 = 8388608 bits per second; "60p"
        // becomes 60 frames per second.
        assertEquals(8 * 1024 * 1024, shadowOf(recorder).getVideoEncodingBitRate());
        assertEquals(60, shadowOf(recorder).getVideoFrameRate());
    }

    @Test
    public void rowsAndSwitchesStoreTheirBooleans() {
        openSettings();
        // Each row and switch pair lines up by index with a key in keys.
        int[][] views = {
                {R.id.lnGhiAmSettingVideo, R.id.swGhiAmSettingVideo},
                {R.id.lnHideRecordSettingRemote, R.id.swHideRecordSettingRemote},
                {R.id.lnShakePhoneSettingRemote, R.id.swShakePhoneSettingRemote},
                {R.id.lnNoCloseSettingRemote, R.id.swNoCloseSettingRemote},
                {R.id.lnOffPopUpAfterSettingRemote, R.id.swOffPopUpAfterSettingRemote}};
        String[] keys = {AppSettings.KEY_AUDIO, AppSettings.KEY_SHOW_WINDOW,
                AppSettings.KEY_PHONE_CALL, AppSettings.KEY_NO_DISTURB,
                AppSettings.KEY_HIDE_SUGGESTION};
        for (int i = 0; i < keys.length; i++) {
            CompoundButton sw = home.findViewById(views[i][1]);
            boolean before = settings.getBooleanSetting(keys[i]);
            // The switch starts out matching the stored value.
            assertEquals(keys[i], before, sw.isChecked());

            // A row tap flips both the stored value and the switch.
            home.findViewById(views[i][0]).performClick();
            assertEquals(keys[i], !before, settings.getBooleanSetting(keys[i]));
            assertEquals(keys[i], !before, sw.isChecked());

            // a tap on the switch itself after a row tap is saved too
            sw.performClick();
            assertEquals(keys[i], before, settings.getBooleanSetting(keys[i]));
        }
    }

    /** After the countdown row, a tap on a switch itself is saved. */
    @Test
    public void aSwitchTappedAfterTheCountdownRowIsSaved() {
        openSettings();
        // The countdown choice comes first, the order under test.
        choose(R.id.lnCountDownSettingRemote, "5s");
        boolean before = settings.getBooleanSetting(AppSettings.KEY_SHOW_WINDOW);
        home.findViewById(R.id.swHideRecordSettingRemote).performClick();
        assertEquals(!before, settings.getBooleanSetting(AppSettings.KEY_SHOW_WINDOW));
    }

    /**
     * Every entry of the four dialogs parses where the app reads it: resolution in
     * ScreenRecorder.createVirtualDisplay, quality and fps in configureRecorder (tu_dong gives
     * 3 Mbps and 30 fps), the countdown as MyService reads it ("<n>s", or no "s" for none).
     */
    @Test
    public void everyDialogEntryParsesWhereTheAppReadsIt() throws Exception {
        Resources res = app.getResources();
        String auto = app.getString(R.string.tu_dong);
        // Quality and fps are set to the automatic entry first, so the resolution loop runs with
        // both at known values.
        settings.putStringSetting(AppSettings.KEY_QUALITY, auto);
        settings.putStringSetting(AppSettings.KEY_FPS, auto);
        for (String entry : res.getStringArray(R.array.dialog_cai_dat_do_phan_giai)) {
            settings.putStringSetting(AppSettings.KEY_RESOLUTION, entry);
            try {
                new ScreenRecorder(app).createVirtualDisplay();
            } catch (IllegalStateException parsedButNoDisplay) {
                // parsed; the display needs a configured recorder and a projection, which this
                // test has not. A bad entry would throw NumberFormatException.
            }
        }
        for (String entry : res.getStringArray(R.array.dialog_cai_dat_chat_luong_video)) {
            settings.putStringSetting(AppSettings.KEY_QUALITY, entry);
            int bitRate = shadowOf(configureRecorder()).getVideoEncodingBitRate();
            // The automatic entry must give 3 × 1024 × 1024 = 3145728; every other entry only a
            // positive bit rate.
            assertTrue(entry, entry.equals(auto) ? bitRate == 3 * 1024 * 1024 : bitRate > 0);
        }
        // Resets quality so the fps loop varies only the frame rate.
        settings.putStringSetting(AppSettings.KEY_QUALITY, auto);
        for (String entry : res.getStringArray(R.array.dialog_cai_dat_fps)) {
            settings.putStringSetting(AppSettings.KEY_FPS, entry);
            int fps = shadowOf(configureRecorder()).getVideoFrameRate();
            // The automatic entry must give 30 fps.
            assertTrue(entry, entry.equals(auto) ? fps == 30 : fps > 0);
        }
        int withoutCountdown = 0;
        for (String entry : res.getStringArray(R.array.dialog_cai_dat_dem_nguoc)) {
            if (entry.contains("s")) {
                // The digits before the first "s" are parsed: "5s" splits to "5", which must be
                // positive.
                assertTrue(entry, Integer.parseInt(entry.split("s")[0]) > 0);
            } else {
                withoutCountdown++;
            }
        }
        // Exactly one entry has no "s", the one for no countdown.
        assertEquals(1, withoutCountdown);
    }

    @Test
    public void otherRowsOpenStoreWebsiteAndPolicy() {
        openSettings();
        // The store link is built from the app's package name and serves both rating and sharing.
        String store = "market://details?id=" + app.getPackageName();
        String policy = app.getString(R.string.chinh_sach_bao_mat_value);

        home.findViewById(R.id.lnChooseAboutSettingOther).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        // Tapping the author opens the website and closes the about dialog.
        about.findViewById(R.id.tvAuthorValue).performClick();
        assertView(app.getString(R.string.website));
        assertFalse(about.isShowing());
        // Reopened, since the first tap closed it.
        home.findViewById(R.id.lnChooseAboutSettingOther).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvChinhSachBaoMat).performClick();
        assertView(policy);

        // The policy is reachable both from the about dialog and from its own row.
        home.findViewById(R.id.privacyPolicyLayout).performClick();
        assertView(policy);
        home.findViewById(R.id.lnChooseRateSettingOther).performClick();
        assertView(store);

        home.findViewById(R.id.lnChooseShareSettingOther).performClick();
        // Share goes through a chooser wrapping an ACTION_SEND whose text is the store link.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Takes the next started activity off the queue, so calls must follow the order in which the
     * taps started them.
     */
    private void assertView(String uri) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }
}
