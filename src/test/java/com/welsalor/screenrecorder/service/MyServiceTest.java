/*
 * Robolectric tests that start MyService the way the home screen does, with overlay drawing
 * allowed, then drive it through notification button taps, start intents, and EventBus posts of
 * ActionKey, HiddenFlag and sticky PermissionRequest events. The results are read from the
 * shadowed NotificationManager, the views held by the shadow WindowManager, toasts, dialogs,
 * started services and activities, and the sticky PermissionResult. Helpers keep the service's
 * controller in a shared field so tearDown can stop and close it. Sticky events and the static
 * ScreenRecorder fields outlive the service, so they are reset after each test. Timers and the
 * auto-hide loop run on their own threads, so several tests poll with Thread.sleep and idle the
 * main looper.
 */
package com.welsalor.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ActionKey;
import com.welsalor.screenrecorder.model.state.HiddenFlag;
import com.welsalor.screenrecorder.model.state.ModelHolder;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.PermissionResult;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.widget.CameraWidget;
import com.welsalor.screenrecorder.view.widget.CloseWidget;
import com.welsalor.screenrecorder.view.widget.CountTimeWidget;
import com.welsalor.screenrecorder.view.widget.HomeWidget;

import io.nein.chatrecorder.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * MyService started as HomeActivity starts it, with overlay access: its notification controls,
 * the bubble's record keys, the bubble timer and the recording preview.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * System services fetched from this Robolectric application are the shadowed ones whose
     * notifications, windows and started intents the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Non-null while a started service still needs the stop and close in tearDown; tests that
     * close the service themselves set it back to null.
     */
    private ServiceController<MyService> controller;
    /**
     * Filled by onCapture on whatever thread posts the request, and read by the screenshot test
     * after it polls.
     */
    private final List<ModelHolder> captures = new ArrayList<>();

    @After
    public void tearDown() {
        // Skipped when no service was started or the test already closed it, so close is not sent
        // to a service that has unregistered.
        if (controller != null) {
            // The app's own stop and close: recordState back to 151 (ends timer threads), the
            // bubble hidden (idles its auto-hide thread), unregistered, overlayReady cleared.
            command(new Intent(MyService.ACTION_STOP));
            command(new Intent(MyService.ACTION_CLOSE));
        }
        // Sticky PermissionRequest and PermissionResult events stay in the default bus across
        // tests, and a later service would receive them on registering.
        EventBus.getDefault().removeAllStickyEvents();
        // outputPath is static, so a path set by one test would otherwise reach the next
        // recording.
        ScreenRecorder.outputPath = "";
    }

    @Test
    public void startShowsBubbleAndIdleNotificationWithWiredButtons() {
        start();
        assertNotNull(bubble());
        Notification notification = notification();
        assertEquals(R.layout.notifi_small, notification.contentView.getLayoutId());
        assertEquals(R.layout.notifi_big, notification.bigContentView.getLayoutId());
        // The home button's PendingIntent starts an activity rather than the service, so click
        // falls back to the next started activity and the component is checked.
        assertEquals(HomeActivity.class.getName(),
                click(notification.contentView, R.id.home_small_noti).getComponent().getClassName());
        assertEquals(MyService.ACTION_RECORD, click(notification.contentView, R.id.recoder_small_noti).getAction());
        assertEquals(MyService.ACTION_CAPTURE, click(notification.contentView, R.id.capture_small_noti).getAction());
        assertEquals(MyService.ACTION_EYE_VIEW, click(notification.contentView, R.id.eye_small_noti).getAction());
        assertEquals(MyService.ACTION_CLOSE, click(notification.contentView, R.id.close_small_noti).getAction());
        assertEquals(MyService.ACTION_RECORD, click(notification.bigContentView, R.id.record_big_noti).getAction());
    }

    @Test
    public void notificationPauseAndResumeDriveTheRecorder() {
        start();
        // After this sticky request the notification carries pause_recoder_notifi, the button
        // whose action flips between pause and play.
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));
        Intent pause = click(notification().contentView, R.id.pause_recoder_notifi);
        assertEquals(MyService.ACTION_PAUSE, pause.getAction());
        // The pause intent is fed back to the service, and its answer is read as the sticky
        // PermissionResult.
        command(pause);
        assertEquals(152, EventBus.getDefault().getStickyEvent(PermissionResult.class).getRecordState());

        // The notification is rebuilt for the paused state, so the same button id now sends
        // ACTION_PLAY.
        Intent resume = click(notification().contentView, R.id.pause_recoder_notifi);
        assertEquals(MyService.ACTION_PLAY, resume.getAction());
        command(resume);
        // Resuming does not stay inside MyService: it starts ServiceRecoder with the action
        // "True".
        assertRecorderCommand("True");
        assertEquals(MyService.ACTION_PAUSE, click(notification().contentView, R.id.pause_recoder_notifi).getAction());
    }

    @Test
    public void startWithoutCountdownRunsTheBubbleTimer() throws InterruptedException {
        start();
        // The first entry of the countdown choices is saved as the countdown setting before
        // recording starts, so the bubble timer runs at once.
        String off = app.getResources().getStringArray(R.array.dialog_cai_dat_dem_nguoc)[0];
        new AppSettings(app).putStringSetting(AppSettings.KEY_COUNTDOWN, off);
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));

        TextView time = bubble().timeText;
        // The timer ticks on its own thread and posts text updates to the main looper, which
        // Robolectric runs only when idled, so this polls for up to 5 s.
        long deadline = System.currentTimeMillis() + 5000;
        while (!"00:01".contentEquals(time.getText()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("00:01", time.getText().toString());
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void bubbleRecordKeysStartPauseResumeAndStop() {
        start();
        // While idle, the record key asks ServiceRecoder to start, with action "False".
        EventBus.getDefault().post(new ActionKey("action_reecord"));
        assertRecorderCommand("False");
        // the recorder's answer once its projection runs
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));
        assertEquals(R.layout.notifi_recoder, notification().contentView.getLayoutId());

        EventBus.getDefault().post(new ActionKey("action_reecord"));
        // The second key pauses within MyService and starts no service.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(152, EventBus.getDefault().getStickyEvent(PermissionResult.class).getRecordState());

        EventBus.getDefault().post(new ActionKey("action_reecord"));
        assertRecorderCommand("True");

        // Home while recording stops it: the state goes back to 151 and the idle notification
        // returns.
        EventBus.getDefault().post(new ActionKey("action_home"));
        assertEquals(151, EventBus.getDefault().getStickyEvent(PermissionResult.class).getRecordState());
        assertEquals(R.layout.notifi_small, notification().contentView.getLayoutId());

        // idle again: home opens the app
        EventBus.getDefault().post(new ActionKey("action_home"));
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recordingPreviewPlaysPausesAndSeeks() throws Exception {
        // copySample puts sample.mp4 into the recorder folder, where the preview looks for
        // recordings.
        String path = copySample();
        // Robolectric's retriever and player do not read file contents, so size and duration are
        // registered for this path. MediaInfo(3000, 0) gives a 3000 ms duration and no preparation
        // delay.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the code creates is collected, so the preview's player can be picked
        // out later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();

        // the recorder's stop result for a one-segment recording
        ScreenRecorder.outputPath = path;
        // With outputPath set, this sticky result makes the service open the preview dialog, whose
        // total time shows 3000 ms as 00:03.
        EventBus.getDefault().postSticky(new PermissionRequest(161, false));
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("00:03", ((TextView) dialog.findViewById(R.id.tvTotalTimeController)).getText().toString());

        // the dialog's surface comes up and the player prepares on it
        SurfaceView surface = dialog.findViewById(R.id.videoPreview);
        // Robolectric's SurfaceView never creates a surface by itself, so each registered callback
        // is told surfaceCreated directly.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
        // The most recently created player is taken as the one the preview prepared on the
        // surface.
        MediaPlayer player = players.get(players.size() - 1);

        View playPause = dialog.findViewById(R.id.btnPlayPauseController);
        // The same button toggles: the first click starts playback and the second pauses it.
        playPause.performClick();
        assertTrue(player.isPlaying());
        playPause.performClick();
        assertFalse(player.isPlaying());

        // one step (a twentieth of the bar, 1000 steps over 3000 ms) seeks the player to match
        SeekBar seekBar = dialog.findViewById(R.id.seekBarController);
        int before = seekBar.getProgress();
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper();
        assertEquals(before + 50, seekBar.getProgress());
        // Progress maps to milliseconds at three per step, so a progress of 50 from 0 must put the
        // player at 150 ms.
        assertEquals(seekBar.getProgress() * 3, player.getCurrentPosition());
    }

    /** On a device with no camera the eye only shows a toast; the bubble goes on. */
    @Test
    public void eyeWithoutCameraOnlyToastsAndTheBubbleGoesOn() {
        start();
        // The eye is triggered twice, once from the notification intent and once as a bubble key.
        // The default Robolectric device reports no camera, so each attempt shows the error toast,
        // making two in all.
        command(click(notification().contentView, R.id.eye_small_noti));
        EventBus.getDefault().post(new ActionKey("action_eye"));
        ShadowLooper.idleMainLooper();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.error_open_camera), ShadowToast.getTextOfLatestToast());
        // No CameraWidget window may have been added by either attempt.
        for (View view : windows()) {
            assertFalse(view instanceof CameraWidget);
        }

        // a tap on the bubble opens its menu
        int before = windows().size();
        View bubble = bubble().findViewById(R.id.layoutWidget);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. A down and
        // an up at the same point count as a tap, and the menu is added as an extra window.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(windows().size() > before);
    }

    /** On a device with one camera, the eye opens that camera, index 0. */
    @Test
    public void eyeOnADeviceWithOneCameraOpensIt() {
        // Robolectric reports no camera feature and no cameras unless told otherwise, so both are
        // set up for a single camera at index 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        EventBus.getDefault().post(new ActionKey("action_eye"));
        assertTrue(windows().stream().anyMatch(view -> view instanceof CameraWidget));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        EventBus.getDefault().post(new ActionKey("action_eye"));
        // Camera info is static shadow state; clearing it keeps later tests on a device with no
        // camera.
        ShadowCamera.clearCameraInfo();
    }

    /**
     * The idle notification's close button and a drop on the close target each take the
     * notification away with the bubble and its menus.
     */
    @Test
    public void closeButtonRemovesNotificationBubbleAndMenus() {
        start();
        // The close button's intent goes to the service through the controller, as the
        // PendingIntent would deliver it.
        command(click(notification().contentView, R.id.close_small_noti));
        assertClosed();
        controller = null; // closed and unregistered by the app itself
    }

    @Test
    public void dropOnCloseTargetRemovesNotificationBubbleAndMenus() {
        start();
        // MyService adds a CloseWidget window on start; its layout params give the drop target's
        // position.
        View target = null;
        for (View view : windows()) {
            if (view instanceof CloseWidget) {
                target = view;
            }
        }
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) target.getLayoutParams();
        // The framework's status_bar_height dimen is looked up by name, and the drop point is the
        // target's window position with that height added to y.
        int statusBar = app.getResources().getDimensionPixelSize(
                app.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        View bubble = bubble().findViewById(R.id.layoutWidget);
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A move then an up at the target makes a drag that ends on the close widget.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at.x, at.y + statusBar, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y + statusBar, 0));
        assertClosed();
    }

    /**
     * A recording stopped while paused, one segment, is previewed alone; the next recording is
     * then previewed alone too, and not merged with the first one (which the merge would delete).
     */
    @Test
    public void aOneSegmentRecordingIsNotMergedIntoTheNext() throws Exception {
        // The first recording sits in the recorder folder as Recoder_sample.mp4.
        String first = copySample();
        start();
        ScreenRecorder.outputPath = first;
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));
        // With recording running, the record key pauses, as in the record-keys test.
        EventBus.getDefault().post(new ActionKey("action_reecord"));
        // the recorder's answers: paused, then stopped
        EventBus.getDefault().postSticky(new PermissionRequest(162, true));
        EventBus.getDefault().post(new ActionKey("action_home"));
        EventBus.getDefault().postSticky(new PermissionRequest(161, false));
        ShadowLooper.idleMainLooper();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotNull(preview.findViewById(R.id.videoPreview));
        preview.dismiss();

        // copySample rewrites Recoder_sample.mp4 with the same content. The returned path is
        // renamed to Recoder_second.mp4 in the same folder and filled from the first file;
        // Files.copy without REPLACE_EXISTING expects that name to be free.
        String second = copySample().replace("Recoder_sample", "Recoder_second");
        Files.copy(new File(first).toPath(), new File(second).toPath());
        ScreenRecorder.outputPath = second;
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));
        EventBus.getDefault().post(new ActionKey("action_home"));
        EventBus.getDefault().postSticky(new PermissionRequest(161, false));
        ShadowLooper.idleMainLooper();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.videoPreview));
        // Both recordings must still be on disk after the second stop.
        assertTrue(new File(first).exists() && new File(second).exists());
    }

    /** Each time the bubble is hidden and shown again, one auto-hide loop runs; none after close. */
    @Test
    public void hidingAndShowingTheBubbleKeepsOneAutoHideLoop() throws InterruptedException {
        start();
        // Each show after a hide starts an auto-hide loop, so two rounds check that the earlier
        // loop ends rather than piling up.
        for (int i = 0; i < 2; i++) {
            EventBus.getDefault().post(new HiddenFlag(true));
            EventBus.getDefault().post(new HiddenFlag(false));
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, waitForAutoHideLoops(1));

        command(new Intent(MyService.ACTION_CLOSE));
        controller = null; // closed and unregistered by the app itself
        // After close, the loop's thread must have ended within the wait.
        assertEquals(0, waitForAutoHideLoops(0));
    }

    /** A countdown start with the window hidden takes the countdown away with the bubble. */
    @Test
    public void countdownStartWithHiddenWindowRemovesTheCountdown() throws InterruptedException {
        start();
        AppSettings settings = new AppSettings(app);
        // A one-second countdown is chosen together with the show-window setting.
        settings.putStringSetting(AppSettings.KEY_COUNTDOWN, "1s");
        settings.putBooleanSetting(AppSettings.KEY_SHOW_WINDOW, true);
        EventBus.getDefault().postSticky(new PermissionRequest(160, false));
        // The countdown window is added as soon as the start request arrives.
        assertTrue(windows().stream().anyMatch(view -> view instanceof CountTimeWidget));

        long deadline = System.currentTimeMillis() + 5000;
        // The notification switches to the recording layout only once the countdown ends, which
        // happens on another thread, so this polls for up to 5 s.
        while (R.layout.notifi_recoder != notification().contentView.getLayoutId()
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(R.layout.notifi_recoder, notification().contentView.getLayoutId());
        // Only the CloseWidget may remain, so both the countdown and the bubble are gone.
        for (View view : windows()) {
            assertTrue(view.getClass().getName(), view instanceof CloseWidget);
        }
    }

    /**
     * A screenshot taken while recording goes to the recorder; its notice shows the picture small
     * enough to post (a full-screen bitmap would pass the transaction limit).
     */
    @Test
    public void screenshotNoticeShowsTheImageScaledDown() throws Exception {
        String png = AppSettings.createFileName(app, AppSettings.TYPE_SCREENSHOT);
        // A blank full-screen-sized PNG (1080x2340) is written through javax.imageio at a fresh
        // screenshot name; the service only receives its path.
        ImageIO.write(new BufferedImage(1080, 2340, BufferedImage.TYPE_INT_ARGB), "png", new File(png));
        // Registering the test makes onCapture receive the ModelHolder requests MyService posts.
        EventBus.getDefault().register(this);
        start();
        // The static recording flag sends the capture to the recorder instead of the idle capture
        // path; it is reset in the finally so a failure does not leak it into later tests.
        ScreenRecorder.recording = true;
        try {
            EventBus.getDefault().post(new ActionKey("action_capture"));
            // The request may be posted from another thread, so this waits up to about 2 s (100 ×
            // 20 ms) for it.
            for (int i = 0; i < 100 && captures.isEmpty(); i++) {
                Thread.sleep(20);
            }
            // the recorder's answer once its image is saved
            captures.get(0).getCallback().onScreenshotResult(true, png);
        } finally {
            ScreenRecorder.recording = false;
            EventBus.getDefault().unregister(this);
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The screenshot notice is posted under id 10, apart from MyService.NOTIFICATION_ID.
        Notification notice = shadowOf(manager).getNotification(10);
        // The notice's RemoteViews are inflated to reach the bitmap actually set on img_capture.
        ImageView image = notice.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.img_capture);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The width limit is 1080 / 8, that is 135 px.
        assertTrue(bitmap.getWidth() + " x " + bitmap.getHeight(), bitmap.getWidth() <= 1080 / 8);
    }

    /** The idle notification's capture saves a PNG and posts its notice, with no crash. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void idleNotificationCaptureSavesTheScreenshot() throws Exception {
        start();
        // NATIVE graphics mode makes Robolectric draw and encode bitmaps with real graphics code.
        // This lets the idle capture produce an actual PNG.
        command(new Intent(MyService.ACTION_CAPTURE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 5000;
        // The capture finishes off the main thread, so this polls up to 5 s for notice 10.
        while (shadowOf(manager).getNotification(10) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        // Exactly one PNG in the screenshot folder means the capture wrote one file.
        File[] pngs = new File(AppSettings.getFolder(app, AppSettings.TYPE_SCREENSHOT))
                .listFiles((dir, name) -> name.endsWith(".png"));
        assertEquals(1, pngs.length);
        assertNotNull(shadowOf(manager).getNotification(10));
    }

    /** Takes the recorder's place: the screenshot requests MyService sends it while recording. */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onCapture(ModelHolder request) {
        // POSTING mode runs this on the poster's thread, with no hop to the main looper, which the
        // test thread does not idle while polling.
        captures.add(request);
    }

    /** The auto-hide loops alive, once their count has reached expected or a second has passed. */
    private static int waitForAutoHideLoops(int expected) throws InterruptedException {
        // Starting at -1 lets the first pass run even when expected is 0.
        int count = -1;
        for (int i = 0; i < 50 && count != expected; i++) {
            Thread.sleep(20);
            // The count is taken afresh on each pass, so it follows threads as they end.
            count = 0;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // A thread counts only if its class is a local or anonymous class declared inside
                // a method named startAutoHide; getEnclosingMethod is null for other classes.
                Method method = thread.getClass().getEnclosingMethod();
                if (method != null && method.getName().equals("startAutoHide")) {
                    count++;
                }
            }
        }
        // After 50 passes (about 1 s) the last count is returned even if it never reached
        // expected, so the caller's assertEquals shows the real number.
        return count;
    }

    private void assertClosed() {
        // Window and notification removals posted to the main looper run before the checks.
        ShadowLooper.idleMainLooper();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero notifications in all means the service's own notification went too, not only the
        // screenshot notice.
        assertEquals(0, shadowOf(manager).size());
        for (View view : windows()) {
            assertTrue(view.getClass().getName(), view instanceof CloseWidget);
        }
    }

    private void start() {
        // Overlay access is granted before the service is created. The service then gets one start
        // command with a plain intent for MyService.
        ShadowSettings.setCanDrawOverlays(true);
        controller = Robolectric.buildService(MyService.class, new Intent(app, MyService.class))
                .create().startCommand(0, 0);
    }

    private void command(Intent intent) {
        // withIntent swaps the intent and startCommand runs onStartCommand again on the same
        // service instance.
        controller.withIntent(intent).startCommand(0, 0);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(MyService.NOTIFICATION_ID);
    }

    /**
     * Taps a notification button as the system shows it; gives the intent its PendingIntent sent.
     */
    private Intent click(RemoteViews views, int id) {
        // Inflating the RemoteViews and clicking the view fires its PendingIntent, which
        // Robolectric records as a started service or activity once the looper is idled.
        views.apply(app, new FrameLayout(app)).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        // Started services are checked first. Only when there is none is the button taken to open
        // an activity, as the home button does.
        return service != null ? service : shadowOf(app).getNextStartedActivity();
    }

    private void assertRecorderCommand(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        // The command must go to ServiceRecoder, the service that runs the recording.
        assertEquals(ServiceRecoder.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
    }

    private List<View> windows() {
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The shadow WindowManager keeps every view added to it and not yet removed, which is how
        // bubble, menus and widgets are found.
        return ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews();
    }

    private HomeWidget bubble() {
        for (View view : windows()) {
            // Returns the first HomeWidget window, or null once the bubble has been removed.
            if (view instanceof HomeWidget) {
                return (HomeWidget) view;
            }
        }
        return null;
    }

    private String copySample() throws Exception {
        // The file name is fixed and REPLACE_EXISTING is used, so repeated calls overwrite the
        // same Recoder_sample.mp4.
        File target = new File(AppSettings.getFolder(app, AppSettings.TYPE_RECORDER), "Recoder_sample.mp4");
        try (InputStream in = getClass().getResourceAsStream("/sample.mp4")) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target.getAbsolutePath();
    }
}
