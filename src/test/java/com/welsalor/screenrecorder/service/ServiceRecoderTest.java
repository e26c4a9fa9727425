package com.welsalor.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ActivityResult;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.PermissionResult;
import com.welsalor.screenrecorder.model.state.PlaylistEntry;
import com.welsalor.screenrecorder.model.state.ReadyFlag;
import com.welsalor.screenrecorder.view.activity.ActivityRequestPermission;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The recorder service as MyService drives it: a start command, the permission and capture
 * prompts it asks for, the ready flag that starts the recorder and the stop command.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceRecoderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<ServiceRecoder> controller;

    @Before
    public void setUp() {
        AppSettings settings = new AppSettings(app);
        settings.putStringSetting(AppSettings.KEY_RESOLUTION, app.getString(R.string.do_phan_giai_720p));
        settings.putStringSetting(AppSettings.KEY_QUALITY, app.getString(R.string.tu_dong));
        settings.putStringSetting(AppSettings.KEY_FPS, app.getString(R.string.tu_dong));
        settings.putBooleanSetting(AppSettings.KEY_AUDIO, false);
    }

    @After
    public void tearDown() {
        // stops a recorder left running and drops the static one
        EventBus.getDefault().post(new PermissionResult(151, false));
        controller.destroy();
        EventBus.getDefault().removeAllStickyEvents();
        ScreenRecorder.setProjectionIntent(null);
        ScreenRecorder.recording = false;
    }

    private void start(String action) {
        Intent intent = new Intent(app, ServiceRecoder.class);
        intent.setAction(action);
        controller = Robolectric.buildService(ServiceRecoder.class, intent).create().startCommand(0, 1);
    }

    /** A start without an action begins a recording as "False" does: it asks for the permission. */
    @Test
    public void startWithoutActionAsksForTheMissingPermission() {
        start(null);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityRequestPermission.class.getName(), prompt.getComponent().getClassName());
        assertTrue(EventBus.getDefault().getStickyEvent(PlaylistEntry.class).getPermissions()
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * A resume ("True") that first waits for the storage permission still reaches MyService as a
     * resume once the user grants it and the capture prompt is answered.
     */
    @Test
    public void resumeAfterThePermissionPromptStaysAResume() throws InterruptedException {
        start("True");
        PlaylistEntry permissions = EventBus.getDefault().getStickyEvent(PlaylistEntry.class);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.getCallback().onPermissionResult(true, permissions.getRequestCode());

        // the capture prompt's grant carries the projection's binder, as the system's does
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        EventBus.getDefault().getStickyEvent(ActivityResult.class).getCallback()
                .onActivityResult(true, Activity.RESULT_OK, grant);
        PermissionRequest answer = null;
        for (int i = 0; i < 100 && answer == null; i++) {
            Thread.sleep(20);
            answer = EventBus.getDefault().getStickyEvent(PermissionRequest.class);
        }
        assertEquals(160, answer.getRequestCode());
        assertTrue(answer.getResume());
    }

    /** Without a display to record (no projection), the recorder is not left flagged as recording. */
    @Test
    public void aRecorderWithoutItsDisplayIsNotRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("False");
        EventBus.getDefault().post(new ReadyFlag(true));
        assertFalse(ScreenRecorder.recording);

        EventBus.getDefault().post(new PermissionResult(151, false));
        ShadowLooper.idleMainLooper();
        assertFalse(ScreenRecorder.recording);
    }
}
