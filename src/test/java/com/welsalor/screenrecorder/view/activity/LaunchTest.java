package com.welsalor.screenrecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseActivity;
import com.welsalor.screenrecorder.service.MyService;
import com.welsalor.screenrecorder.view.library2.LibraryVideoFragment;

import io.nein.chatrecorder.R;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start of the app (the README's start command): the launcher opens home once the ad
 * stand-in reports no fill; on the first run home stores the defaults, starts MyService and walks
 * the user through overlay access and the record permissions to the video library.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void firstRunGoesFromSplashThroughPermissionsToVideoLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        AppSettings settings = new AppSettings(activity);
        assertEquals("720p", settings.getStringSetting(AppSettings.KEY_RESOLUTION));
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Overlay explanation -> "OK" opens the system overlay settings; the user allows it. (The
        // rate dialog of android-rate, a singleton that counts launches across tests, may show too.)
        ShadowActivity.IntentForResult overlay = openOverlaySettings(activity);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);

        // Record-permission rationale -> "OK" asks the system; the user grants all.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECORD_AUDIO));
        shadowOf(app).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(BaseActivity.REQUEST_RECORD_PERMISSIONS, asked, results);
        ShadowLooper.idleMainLooper();

        Dialog capture = ShadowDialog.getLatestDialog();
        assertTrue(capture.isShowing());
        assertNotNull(capture.findViewById(R.id.btnYesCfCapture));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameHome)
                instanceof LibraryVideoFragment);
        assertTrue(settings.getBooleanSetting(AppSettings.KEY_FIRST_OPEN));
    }

    /**
     * A splash left (Back) before its ad answers opens no home; one rebuilt by a
     * rotation opens it once.
     */
    @Test
    public void leftSplashOpensNoHomeAndARotatedOneOpensItOnce() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).create();
        left.get().finish();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());

        ActivityController<SplashActivity> rotated = Robolectric.buildActivity(SplashActivity.class).create();
        rotated.recreate();
        ShadowLooper.idleMainLooper();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * A later launch that comes back from the overlay settings with a record
     * permission withdrawn meanwhile asks for it again.
     */
    @Test
    public void laterLaunchBackFromOverlaySettingsAsksForAWithdrawnPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        new AppSettings(app).putBooleanSetting(AppSettings.KEY_FIRST_OPEN, true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowActivity.IntentForResult overlay = openOverlaySettings(activity);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        Dialog rationale = ShadowDialog.getLatestDialog();
        assertTrue(rationale instanceof AlertDialog && rationale.isShowing());
        assertEquals(app.getString(R.string.yeu_cau_quyen_lan_dau),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    }

    /** Presses "OK" on the overlay explanation; returns the overlay settings it opens. */
    private static ShadowActivity.IntentForResult openOverlaySettings(HomeActivity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btnDongYDraw) != null) {
                dialog.findViewById(R.id.btnDongYDraw).performClick();
            }
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A first launch with overlay access and the record permissions held already. */
    @Test
    public void firstRunWithEverythingHeldEndsOnTheVideoLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameHome)
                instanceof LibraryVideoFragment);
        assertTrue(new AppSettings(activity).getBooleanSetting(AppSettings.KEY_FIRST_OPEN));
    }
}
