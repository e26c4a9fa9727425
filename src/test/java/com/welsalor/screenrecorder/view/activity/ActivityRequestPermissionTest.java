/*
 * Drives ActivityRequestPermission from the sticky events ScreenRecorder.beginRecording posts: an
 * ActivityResult carrying the capture-consent intent when every needed permission is held, a
 * PlaylistEntry naming the missing permissions otherwise. startedRequestActivity takes the
 * activity ScreenRecorder launched and builds it from that intent; beginFirstRecording does this
 * with all permissions granted and returns the consent launch. Tests then feed results through
 * receiveResult or onRequestPermissionsResult and check the sticky events left behind, the toast
 * and whether the activity finishes. EventBus registrations and ScreenRecorder's static projection
 * state are reset after each test.
 */
package com.welsalor.screenrecorder.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ActivityResult;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.PlaylistEntry;

import io.nein.chatrecorder.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen-capture consent and the runtime permissions of a recording start, asked through
 * ActivityRequestPermission from the sticky events ScreenRecorder posts.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRequestPermissionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every request activity a test builds, so tearDown can unregister any still on the EventBus.
     */
    private final List<ActivityRequestPermission> built = new ArrayList<>();
    private ActivityRequestPermission activity;

    @After
    public void tearDown() {
        // An activity still waiting for its result would take the next test's events.
        for (ActivityRequestPermission leftover : built) {
            if (EventBus.getDefault().isRegistered(leftover)) {
                EventBus.getDefault().unregister(leftover);
            }
        }
        EventBus.getDefault().removeAllStickyEvents();
        // These static fields hold a granted consent; the grantedConsent test shows that a kept
        // one makes the next beginRecording skip the prompt, so clearing them makes each test's
        // first start ask again.
        ScreenRecorder.setProjectionIntent(null);
        ScreenRecorder.projection = null;
    }

    /** The activity ScreenRecorder started, built from its own intent. */
    private ActivityRequestPermission startedRequestActivity() {
        // Pops the oldest activity started on the application, so each call consumes one start;
        // null means ScreenRecorder launched nothing.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(ActivityRequestPermission.class.getName(), intent.getComponent().getClassName());
        // Masks the flags so only these two are compared: both must be set, and any other flag is
        // ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        ActivityRequestPermission started = Robolectric.buildActivity(ActivityRequestPermission.class, intent).setup().get();
        built.add(started);
        // Runs main-thread work posted during setup, so the consent launch or permission request
        // has happened before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return started;
    }

    /** A first start with all permissions asks for consent; returns the capture it started. */
    private ShadowActivity.IntentForResult beginFirstRecording() {
        // With both granted nothing is missing, so beginRecording posts the consent request
        // (ActivityResult) instead of a PlaylistEntry.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new ScreenRecorder(app).beginRecording(false);
        ActivityResult request = EventBus.getDefault().getStickyEvent(ActivityResult.class);
        assertNotNull(request);
        activity = startedRequestActivity();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(capture);
        // The same 130 the permission path uses at 369 and 373.
        assertEquals(130, capture.requestCode);
        // filterEquals compares action, data, type, class and categories but not extras, so this
        // checks the activity launched the intent ScreenRecorder placed in the event.
        assertTrue(request.getIntent().filterEquals(capture.intent));
        return capture;
    }

    @Test
    public void grantedConsentReachesScreenRecorderAndIsKept() {
        ShadowActivity.IntentForResult capture = beginFirstRecording();

        // RESULT_OK with a non-null, empty Intent is the accepted case, unlike the null data tried
        // in assertRefused.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // Robolectric's MediaProjectionManager gives no projection for this token, so the
        // callback reports "no projection" (161) rather than a start (160).
        PermissionRequest result = EventBus.getDefault().getStickyEvent(PermissionRequest.class);
        assertNotNull(result);
        assertEquals(161, result.getRequestCode());
        // The answered request is removed, so it is not replayed to a later request activity.
        assertNull(EventBus.getDefault().getStickyEvent(ActivityResult.class));
        assertTrue(activity.isFinishing());

        // The consent is kept: the next start does not ask again.
        shadowOf(app).clearNextStartedActivities();
        new ScreenRecorder(app).beginRecording(false);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(EventBus.getDefault().getStickyEvent(ActivityResult.class));
    }

    @Test
    public void refusedConsentShowsToastAndIsAskedAgain() {
        assertRefused(Activity.RESULT_CANCELED, new Intent());
        // RESULT_OK without data counts as refused too; nothing was kept, so this asks again.
        assertRefused(Activity.RESULT_OK, null);
    }

    /**
     * Starts a fresh first recording on every call, so each call builds and checks a new request
     * activity.
     */
    private void assertRefused(int resultCode, Intent data) {
        ShadowActivity.IntentForResult capture = beginFirstRecording();
        // Resets toasts so the latest one is this refusal's and not the previous call's.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(capture.intent, resultCode, data);

        assertEquals(app.getString(R.string.not_enable_capture), ShadowToast.getTextOfLatestToast());
        // A refusal posts no PermissionRequest, so neither 160 nor 161 goes out.
        assertNull(EventBus.getDefault().getStickyEvent(PermissionRequest.class));
        assertNull(EventBus.getDefault().getStickyEvent(ActivityResult.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionIsRequestedThenConsentIsAsked() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With audio switched on RECORD_AUDIO is needed; storage is held and audio denied, so
        // beginRecording posts a PlaylistEntry instead of the consent request.
        new AppSettings(app).putBooleanSetting(AppSettings.KEY_AUDIO, true);
        new ScreenRecorder(app).beginRecording(false);
        PlaylistEntry entry = EventBus.getDefault().getStickyEvent(PlaylistEntry.class);
        assertNotNull(entry);
        assertEquals(130, entry.getRequestCode());

        activity = startedRequestActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(130, asked.requestCode);
        // Only the missing permission is asked for, not storage, which is already held.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);

        // Granted in the shadow before the callback, so any check made after the result finds the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(130, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        assertNull(EventBus.getDefault().getStickyEvent(PlaylistEntry.class));
        assertTrue(activity.isFinishing());
        // onPermissionResult went on to the consent: a new request for a new activity, which
        // this finishing instance no longer listens for.
        assertFalse(EventBus.getDefault().isRegistered(activity));
        // The consent request onPermissionResult posted after the grant.
        ActivityResult request = EventBus.getDefault().getStickyEvent(ActivityResult.class);
        assertNotNull(request);
        startedRequestActivity();
        // The second activity launched the consent intent carried by that new request.
        assertTrue(request.getIntent().filterEquals(shadowOf(app).getNextStartedActivityForResult().intent));
    }

    @Test
    public void deniedPermissionShowsToastAndAsksNoConsent() {
        // With storage denied beginRecording must ask for it, so the request activity starts with
        // a permission request rather than consent.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new ScreenRecorder(app).beginRecording(false);
        activity = startedRequestActivity();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Drops earlier starts so the null at 403 shows no consent activity followed the denial.
        shadowOf(app).clearNextStartedActivities();

        activity.onRequestPermissionsResult(130, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(app.getString(R.string.not_enable_capture), ShadowToast.getTextOfLatestToast());
        // A denial posts no consent request.
        assertNull(EventBus.getDefault().getStickyEvent(ActivityResult.class));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
