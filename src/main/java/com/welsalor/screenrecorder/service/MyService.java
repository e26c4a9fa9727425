/*
 * Runs a foreground service that keeps a draggable bubble over other apps and drives screen
 * recording and screenshots. Commands arrive as intent actions from notification buttons, as
 * EventBus events and as touches; a tap makes dockWidget open one of four edge menus chosen from
 * the bubble's quadrant. A polling thread from startAutoHide snaps the bubble to its nearest edge
 * and collapses it after AUTO_HIDE_DELAY, changing widgetParams off the main thread. Recording
 * state sits in the static recordState, and pause segments gather in recordedFiles and end in a
 * merge or a preview dialog.
 */
package com.welsalor.screenrecorder.service;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.google.android.ads.nativetemplates.TemplateView;
import com.welsalor.screenrecorder.ads.NativeAdHelper;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.OverlayLayoutParams;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.base.callback.ScreenshotCallback;
import com.welsalor.screenrecorder.model.VideoMergeTask;
import com.welsalor.screenrecorder.model.capture.ScreenCapturer;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.recorder.ShakeDetector;
import com.welsalor.screenrecorder.model.state.ActionKey;
import com.welsalor.screenrecorder.model.state.ActiveFlag;
import com.welsalor.screenrecorder.model.state.BooleanFlag;
import com.welsalor.screenrecorder.model.state.ConnectionFlag;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.HiddenFlag;
import com.welsalor.screenrecorder.model.state.LevelValue;
import com.welsalor.screenrecorder.model.state.LockFlag;
import com.welsalor.screenrecorder.model.state.ModelHolder;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.PermissionResult;
import com.welsalor.screenrecorder.model.state.ReadyFlag;
import com.welsalor.screenrecorder.model.state.SelectionFlag;
import com.welsalor.screenrecorder.model.state.StatusInfo;
import com.welsalor.screenrecorder.model.state.TextItem;
import com.welsalor.screenrecorder.model.state.VisibilityFlag;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.activity.HomeActivity;
import com.welsalor.screenrecorder.view.activity.ViewImageActivity;
import com.welsalor.screenrecorder.view.widget.BottomMenuWidget;
import com.welsalor.screenrecorder.view.widget.CameraWidget;
import com.welsalor.screenrecorder.view.widget.CloseWidget;
import com.welsalor.screenrecorder.view.widget.CountTimeWidget;
import com.welsalor.screenrecorder.view.widget.GrayFrameWidget;
import com.welsalor.screenrecorder.view.widget.HomeWidget;
import com.welsalor.screenrecorder.view.widget.LeftMenuWidget;
import com.welsalor.screenrecorder.view.widget.RightMenuWidget;
import com.welsalor.screenrecorder.view.widget.TopMenuWidget;
import com.welsalor.screenrecorder.view.library_video.ResizeSurfaceView;
import com.welsalor.screenrecorder.view.library_video.VideoController;

import io.nein.chatrecorder.R;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyService extends Service {
    private static final String TAG = "Myservice";
    /**
     * Set by updateScreenSize from the default display and read by the drag bounds, dockWidget,
     * the snap animation and the close-target placement. It is static, so it is shared by every
     * instance of the service.
     */
    private static int screenHeight;
    /**
     * Filled by initServices from the framework's status_bar_height dimension, or 0 when that is
     * not found. Raw touch Y values count from the very top of the screen, while window y here
     * counts from below the status bar, so this height is subtracted or added when the two are
     * compared.
     */
    private static int statusBarHeight;
    /**
     * Id of the screenshot popup notification. It is separate from NOTIFICATION_ID, so posting or
     * cancelling a screenshot popup leaves the foreground notification alone.
     */
    private static int notificationId = 10;
    /**
     * Intent actions that onStartCommand switches on. The PendingIntents built in
     * buildNotification and updateNotification send them back to this service when a notification
     * button is pressed.
     */
    public static final String ACTION_CLOSE = "action_close";
    public static final String ACTION_RECORD = "action_recoder";
    public static final String ACTION_EYE_VIEW = "action_eye_view";
    public static final String ACTION_CAPTURE = "action_capture";

    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY = "action_play";
    /**
     * Milliseconds after lastTouchTime before the auto-hide thread collapses the bubble. The check
     * is a strict greater-than on a loop that polls every 100 ms, so the collapse happens between
     * 4000 and roughly 4100 ms after the last touch.
     */
    public static final int AUTO_HIDE_DELAY = 4000;
    /**
     * Values for dockPosition naming which edge menu is attached. hideMenus removes the matching
     * view and then resets dockPosition to STATE_IDLE, which is 0 and matches none of these, so a
     * second hideMenus removes no menu.
     */
    public static final int POS_LEFT = 200;
    public static final int POS_TOP = 201;
    public static final int POS_RIGHT = 202;
    public static final int POS_BOTTOM = 203;
    /**
     * Values for widgetState. STATE_STOPPED is the collapsed bubble showing hideButton while not
     * recording, and animateToEdge lets it slide about 15 px past the right and bottom limits;
     * STATE_DOCKED is the collapsed bubble showing the timer while recording.
     */
    public static final int STATE_STOPPED = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DOCKED = 2;
    /**
     * STATE_MENU_OPEN is set by expandMenu and dockWidget while a menu is open.
     */
    public static final int STATE_MENU_OPEN = 1;
    public static final int STATE_UNSET = -2;
    /**
     * Results of computeNearestEdge and the argument to animateToEdge, which moves the bubble 2 px
     * per step toward the named edge until it reaches it.
     */
    public static final int EDGE_TOP = 100;
    public static final int EDGE_BOTTOM = 101;
    public static final int EDGE_LEFT = 102;
    public static final int EDGE_RIGHT = 103;

    /**
     * Public and static; in this class only updateScreenSize writes it. The drag bounds,
     * dockWidget's quadrant choice and the close-target centring all read it.
     */
    public static int screenWidth;
    /**
     * True once showFloatingWidget has run. onDestroy and a drop on the close target clear it, so
     * the next buildNotification or sticky ActiveFlag builds the overlay again.
     */
    private static boolean overlayReady;
    // 150 recording, 151 stopped, 152 paused
    private static int recordState = 151;
    /**
     * The bubble. Its showButton, hideButton and timeText are switched so one shows at a time:
     * showButton while idle or with a menu open, hideButton when collapsed without recording, and
     * timeText while recording.
     */
    private HomeWidget floatingWidget;
    /**
     * Full-screen layer that expandMenu attaches behind an open menu; a touch on it closes the
     * menu through hideMenus.
     */
    private GrayFrameWidget frameOverlay;
    /**
     * Full-screen view shown through frameParams while the start countdown in onRecordStateChanged
     * runs, in place of the bubble.
     */
    private CountTimeWidget countdownView;
    private BottomMenuWidget bottomMenu;
    private LeftMenuWidget leftMenu;
    private RightMenuWidget rightMenu;
    private TopMenuWidget topMenu;
    /**
     * Null while the camera overlay is off. ACTION_EYE_VIEW and the action_eye event toggle it,
     * and SelectionFlag and VisibilityFlag events clear it; each change is followed by
     * setupTouchListeners so its drag handler matches.
     */
    private CameraWidget cameraWidget;
    /**
     * Drop target shown only during a bubble drag; onCloseTargetSize places it, and releasing the
     * bubble over it closes the overlay.
     */
    private CloseWidget closeTarget;

    /**
     * Window position of the bubble. The touch listener, dockWidget, the auto-hide thread and the
     * animation thread all change x and y, the last two from background threads, and they post
     * updateViewLayout to the main looper to apply it.
     */
    private WindowManager.LayoutParams widgetParams;
    private WindowManager.LayoutParams closeTargetParams;
    /**
     * One params object reused for whichever edge menu is attached. dockWidget computes its x and
     * y from widgetParams before expandMenu adds the menu, and hideMenus resets both to 0.
     */
    private WindowManager.LayoutParams menuParams;
    /**
     * Full-screen params used by both frameOverlay and countdownView.
     */
    private WindowManager.LayoutParams frameParams;
    private WindowManager.LayoutParams cameraParams;



    /**
     * Identity of the current auto-hide worker: its loop continues only while this field still
     * points at it, so assigning a new thread or null ends the old loop within one 100 ms poll.
     * volatile makes the new value visible to the worker thread.
     */
    private volatile Thread autoHideThread;
    /**
     * Most recent snap animation. A new call replaces the reference without stopping the previous
     * thread; each animation ends on reaching its edge or when touchInterrupted is set.
     */
    private Thread animationThread;
    /**
     * Start of the auto-hide countdown in milliseconds. 0 means no countdown: touch down and
     * dockWidget set 0, while touch up, expandMenu and a restored overlay set the current time.
     */
    private long lastTouchTime = 0; // auto hide timer

    /**
     * -3 until showFloatingWidget sets STATE_IDLE; afterwards one of the STATE_ constants.
     */
    private int widgetState = -3;
    /**
     * POS_ value of the attached menu, or 0 when no menu is attached.
     */
    private int dockPosition = 0; // current menu type

    /**
     * Set on ACTION_UP. The auto-hide loop consumes it on its next poll by starting a snap to the
     * nearest edge, then clears it.
     */
    private boolean pendingSnap = false;
    /**
     * True from ACTION_DOWN until a normal ACTION_UP. A running snap animation checks it on each
     * step and stops, so a new drag is not fought by the animation.
     */
    private boolean touchInterrupted = false;
    /**
     * Bubble x and y saved at ACTION_DOWN. Moves compare the current position with it to close an
     * open menu, and ACTION_UP compares it to tell a tap from a drag.
     */
    private int[] savedPosition = {0, 0};

    /**
     * True while hideAllViews has removed the overlay. The auto-hide loop then neither snaps nor
     * collapses; setupTouchListeners and a HiddenFlag(false) clear it.
     */
    private boolean widgetHidden = false;
    /**
     * Set by startRecording and cleared on a stop and on a CODE_PAUSE report. On stop, true means
     * the segment now being written is not yet in recordedFiles and must be added before merging.
     */
    private boolean pendingRecordRestart = false;

    /**
     * Limits for resizing the camera overlay, derived in updateScreenSize from the shorter screen
     * side; the resize step clamps the frame side inside them.
     */
    private int minCameraSize = 0;
    private int maxCameraSize = 0;
    /**
     * This is set by LevelValue events and sizes the close drop target.
     */
    private int closeTargetSize = 0;
    /**
     * Width of showButton, read after layout through a posted runnable. It stays 0 until then, and
     * with 0 the close-target snap puts the bubble's top-left corner at the target centre.
     */
    private int showButtonWidth = 0; // width of the image button

    private WindowManager windowManager;
    /**
     * True while the finger is over the close target during a drag; ACTION_UP reads it to close
     * the overlay and then clears it.
     */
    private boolean inCenterDrop = false;

    /**
     * These are the recording segments. Each pause adds ScreenRecorder.outputPath. On stop, two or
     * more are merged, and after a merge the files are deleted and the list emptied; one alone is
     * previewed and the list emptied.
     */
    private ArrayList<String> recordedFiles = new ArrayList<>();
    /**
     * Channel id and channel name for the idle and recording notifications. On Android O and later
     * the channel is created only when it does not yet exist.
     */
    public static String NOTIFICATION_CHANNEL_ID = "Notification";
    /**
     * Id shared by startForeground and updateNotification, so the recording layout replaces the
     * idle one in place and buildNotification later swaps it back.
     */
    public static int NOTIFICATION_ID = 1;
    public static Intent commandIntent;
    /**
     * Fetched lazily by buildNotification and updateNotification, and reassigned in the screenshot
     * callback.
     */
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    /**
     * Recording layout created in buildNotification and restyled by updateNotification, so
     * updateNotification needs buildNotification to have run first.
     */
    RemoteViews recordNotificationViews;

    /**
     * Application context, set in onCreate and again in onOverlayReady. Overlay views, toasts, the
     * preview dialog and PendingIntents in the screenshot popup are built from it.
     */
    private Context appContext;

    /**
     * Created in initServices. Touch, event and recording handlers read it, so they rely on
     * initServices having run before they fire.
     */
    AppSettings settings ;


    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the whole service life. With EventBus, sticky subscribers receive the
        // last posted sticky event on registration, so a pending ActiveFlag or PermissionRequest
        // is handled right here.
        EventBus.getDefault().register(this);
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Cleared so that a later start of the service builds the overlay again.
        overlayReady = false;
        // ends the auto-hide loop
        autoHideThread = null;
    }

    private PopupMenuHelper popupMenuHelper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a null action or an unknown action all fall through to initServices,
        // which builds the idle notification, enters the foreground and shows the overlay when
        // allowed.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CLOSE:
                        // Collapses the notification shade and other system dialogs so the overlay
                        // and the screen are visible again after a notification button.
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        // An active recording is stopped first, so the bubble and the notification
                        // return to idle before everything is taken down.
                        if (ScreenRecorder.recording) {
                            stopRecording();
                        }
                        hideAllViews();
                        EventBus.getDefault().post(new ConnectionFlag(true));
                        stopForeground(true);
                        stopSelf();
                        onDestroy();
                        break;
                    case ACTION_RECORD:
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        // false asks ServiceRecoder for a new recording rather than a resume.
                        sendRecordCommand(false);
                        break;
                    case ACTION_EYE_VIEW:
                        // Toggles the camera overlay: creates and attaches it when absent,
                        // otherwise releases the camera, detaches it and drops the reference.
                        if (cameraWidget == null) {
                            cameraWidget = new CameraWidget(appContext);
                            // With no camera the widget inflates nothing and its toast is the
                            // whole result.
                            if (cameraWidget.frameLayout == null) {
                                cameraWidget = null;
                            } else {
                                windowManager.addView(cameraWidget, cameraParams);
                            }
                            // Re-installs touch listeners so the camera overlay gets its drag and
                            // resize handler, or is skipped when the widget was dropped.
                            setupTouchListeners();

                        } else {
                            cameraWidget.releaseCamera();
                            windowManager.removeView(cameraWidget);
                            cameraWidget = null;
                            setupTouchListeners();
                        }
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        break;
                    case ACTION_CAPTURE:
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        // The 650 ms wait runs on a worker so the main thread keeps running
                        // meanwhile; captureScreenshot touches views, so it is then posted to the
                        // main looper.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(650);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        captureScreenshot();
                                    }
                                });
                            }
                        }.start();
                        break;
                    case ACTION_PAUSE:
                        // Pausing from the notification: updateNotification(true) swaps the pause
                        // button for a resume button that sends ACTION_PLAY.
                        pauseRecording();
                        updateNotification(true);
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        break;
                    case ACTION_PLAY:
                        // recordState becomes 150 before the resume command is sent, so the menu
                        // icons and the notification already show the pause controls.
                        recordState = 150;
                        refreshButtonIcons();
                        updateNotification(false);
                        sendRecordCommand(true);
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        break;
                    case ACTION_STOP:
                        stopRecording();
                        sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                        break;
                    default:
                        initServices();
                        break;
                }
            } else {
                initServices();
            }
        } else {
            initServices();
        }
        // Service.onStartCommand returns START_STICKY by default, so if the system restarts the
        // service the intent is null and the else branch rebuilds the state through initServices.
        return super.onStartCommand(intent, flags, startId);
    }


    private void initServices() {
        // settings is created last; neither buildNotification nor showFloatingWidget reads it
        // while they run, only the touch and event handlers that fire later.
        statusBarHeight = getStatusBarHeight();
        buildNotification();
        popupMenuHelper = new PopupMenuHelper(appContext);
        settings = new AppSettings(appContext);
    }

    /**
     * Builds the idle notification with big and small layouts, shows it under NOTIFICATION_ID and
     * shows the overlay once it is allowed.
     */
    private void buildNotification() {

        // Three layouts: big and small for the idle notification, and the recording layout kept in
        // recordNotificationViews for updateNotification.
        RemoteViews notificationBigSizeViews = new RemoteViews(getPackageName(), R.layout.notifi_big);
        RemoteViews notifiSmallViews = new RemoteViews(getPackageName(), R.layout.notifi_small);
        recordNotificationViews = new RemoteViews(getPackageName(), R.layout.notifi_recoder);

        // The home buttons and a tap on the notification body open HomeActivity with action
        // "left", clearing activities above an existing instance.
        Intent mainIntent = new Intent(this, HomeActivity.class);
        mainIntent.setAction("left");
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each PendingIntent gets its own request code. PendingIntents with the same code and an
        // equal intent are the same object, so with FLAG_CANCEL_CURRENT a reused code would cancel
        // the one already attached to another button.
        notificationBigSizeViews.setOnClickPendingIntent(R.id.home_big_noti, PendingIntent.getActivity(this, 1001, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notifiSmallViews.setOnClickPendingIntent(R.id.home_small_noti, PendingIntent.getActivity(this, 1002, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        // The record buttons on both layouts send ACTION_RECORD back to this service.
        Intent recordIntent = new Intent(this, MyService.class);
        recordIntent.setAction(ACTION_RECORD);
        notificationBigSizeViews.setOnClickPendingIntent(R.id.record_big_noti, PendingIntent.getService(this, 1003, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notificationBigSizeViews.setOnClickPendingIntent(R.id.btn_status_big_noti, PendingIntent.getService(this, 1004, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notifiSmallViews.setOnClickPendingIntent(R.id.recoder_small_noti, PendingIntent.getService(this, 10005, recordIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent captureIntent = new Intent(this, MyService.class);
        captureIntent.setAction(ACTION_CAPTURE);
        notificationBigSizeViews.setOnClickPendingIntent(R.id.capture_big_noti, PendingIntent.getService(this, 1006, captureIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notifiSmallViews.setOnClickPendingIntent(R.id.capture_small_noti, PendingIntent.getService(this, 1007, captureIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent eyeIntent = new Intent(this, MyService.class);
        eyeIntent.setAction(ACTION_EYE_VIEW);
        notificationBigSizeViews.setOnClickPendingIntent(R.id.eye_big_noti, PendingIntent.getService(this, 1008, eyeIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notifiSmallViews.setOnClickPendingIntent(R.id.eye_small_noti, PendingIntent.getService(this, 1009, eyeIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        Intent closeIntent = new Intent(this, MyService.class);
        closeIntent.setAction(ACTION_CLOSE);
        notificationBigSizeViews.setOnClickPendingIntent(R.id.close_big_noti, PendingIntent.getService(this, 1010, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        notifiSmallViews.setOnClickPendingIntent(R.id.close_small_noti, PendingIntent.getService(this, 1011, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 1012, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_rounded)
                .setAutoCancel(true)
                .setCustomContentView(notifiSmallViews)
                .setCustomBigContentView(notificationBigSizeViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        // Assigning replaces every flag the builder set, auto-cancel included, with
        // FLAG_ONGOING_EVENT alone, which keeps the notification from being swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            // Channels are created once; Android does not let an app change a channel's vibration
            // after creation, so later calls keep the first settings.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }else{
            notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        }
        // In the foreground with this notification, so the close paths' stopForeground(true)
        // removes it.
        startForeground(NOTIFICATION_ID, notification);

        // The overlay is built once per service life. From Android M it needs the overlay
        // permission; without it, onOverlayReady builds the overlay later when an ActiveFlag
        // arrives.
        if (!overlayReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(appContext)) {
                    showFloatingWidget();
                }
            } else {
                showFloatingWidget();
            }
        }
    }

    /**
     * true shows a play button that sends ACTION_PLAY and false a pause button that sends
     * ACTION_PAUSE. The stop and capture buttons are rewired in both cases, and the result is
     * posted under NOTIFICATION_ID, replacing the current notification.
     */
    private void updateNotification(boolean showResumeButton) {
        Log.d(TAG, "updateNotification: " + showResumeButton);
        if (showResumeButton) {
            recordNotificationViews.setImageViewResource(R.id.pause_recoder_notifi,R.drawable.ic_play_noti);
            Intent resumeIntent = new Intent(this, MyService.class);
            resumeIntent.setAction(ACTION_PLAY);
            recordNotificationViews.setOnClickPendingIntent(R.id.pause_recoder_notifi, PendingIntent.getService(this, 1024, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        } else {
            recordNotificationViews.setImageViewResource(R.id.pause_recoder_notifi,R.drawable.ic_pause_noti);
            Intent pauseIntent = new Intent(this, MyService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            recordNotificationViews.setOnClickPendingIntent(R.id.pause_recoder_notifi, PendingIntent.getService(this, 1020, pauseIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        }
        Intent stopIntent = new Intent(this, MyService.class);
        stopIntent.setAction(ACTION_STOP);
        recordNotificationViews.setOnClickPendingIntent(R.id.stop_recoder_notifi, PendingIntent.getService(this, 1021, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        // The body tap opens HomeActivity with no action, unlike the idle notification, which
        // sends "left".
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1022, new Intent(this, HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_CANCEL_CURRENT);

        Intent captureIntent = new Intent(this, MyService.class);
        captureIntent.setAction(ACTION_CAPTURE);
        recordNotificationViews.setOnClickPendingIntent(R.id.capture_recoder_notifi, PendingIntent.getService(this, 1023, captureIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_app_rounded)
                .setAutoCancel(true)
                .setCustomContentView(recordNotificationViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        notificationBuilder.setContentIntent(contentIntent);
        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel;
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }else{
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }
        // notify rather than startForeground, since the service is already in the foreground under
        // this id.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }


    // Return null as this is not a bound service
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Reads the current display size and derives the camera resize limits from the shorter side.
     * It runs again on each touch down, so the bounds follow a rotation. Example: 1080 x 2280
     * gives maxCameraSize 930 and minCameraSize 232.
     */
    private void updateScreenSize() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        if (screenWidth < screenHeight) {
            maxCameraSize = screenWidth - 150;
            minCameraSize = maxCameraSize / 4;
        } else {
            maxCameraSize = screenHeight - 150;
            minCameraSize = maxCameraSize / 4;

        }
    }

    /**
     * Creates every overlay view and its layout params, attaches the bubble at the right edge, and
     * starts auto-hide. overlayReady is set first, so the overlay is not added twice.
     */
    private void showFloatingWidget() {

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (appContext==null){
            Log.d("checkShowWidfsdfsdget", "showWindowWidget: " + appContext   );
        }else {
            Log.d("checkShowWidfsdfsdget", "fafsfasfsafasfsa: " + appContext   );
        }
        overlayReady = true;
        OverlayLayoutParams paramsFactory = new OverlayLayoutParams();
        floatingWidget = new HomeWidget(appContext);
        rightMenu = new RightMenuWidget(appContext);
        topMenu = new TopMenuWidget(appContext);
        bottomMenu = new BottomMenuWidget(appContext);
        leftMenu = new LeftMenuWidget(appContext);
        countdownView = new CountTimeWidget(appContext);
        frameOverlay = new GrayFrameWidget(appContext);
        frameOverlay.setWeightSum(1);
        // Screen size is needed before the bubble's start position and the camera limits are
        // computed below.
        updateScreenSize();
        floatingWidget.hideButton.setVisibility(View.GONE);
        floatingWidget.timeText.setVisibility(View.GONE);
        // Five separate params objects from the same factory, so each window keeps its own
        // position and flags.
        widgetParams = paramsFactory.createOverlayParams();
        closeTargetParams = paramsFactory.createOverlayParams();
        menuParams = paramsFactory.createOverlayParams();
        frameParams = paramsFactory.createOverlayParams();
        cameraParams = paramsFactory.createOverlayParams();
        closeTarget = new CloseWidget(appContext);
        // frameOverlay and countdownView cover the whole screen, status bar area included.
        frameParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        frameParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        frameParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        frameParams.x = 0;
        frameParams.y = 0;
        cameraParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // The camera overlay starts 10 px from the top-left corner.
        cameraParams.x = 10;
        cameraParams.y = 10;
        // Placeholder; dockWidget sets the real menu position before any menu is added.
        menuParams.x = -100;
        menuParams.y = -100;
        // An unspecified measure gives the bubble's natural size before it is attached; its height
        // serves as the side of a square. Example: screen 1080 x 2280 and height 150 place it at
        // (930, 1065), at the right edge, centred vertically.
        floatingWidget.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int bubbleSize = floatingWidget.getMeasuredHeight();
        widgetParams.x = screenWidth - bubbleSize;
        widgetParams.y = (screenHeight - bubbleSize) / 2;
        floatingWidget.showButton.setVisibility(View.VISIBLE);
        try {
            // closeTarget is added before the bubble, so the bubble is stacked above it while
            // being dragged over it.
            windowManager.addView(closeTarget, closeTargetParams);
            windowManager.addView(floatingWidget, widgetParams);
            // After this block frameOverlay is detached again; expandMenu attaches it whenever a
            // menu opens.
            windowManager.addView(frameOverlay, frameParams);
            closeTarget.setVisibility(View.GONE);
            windowManager.removeView(frameOverlay);
            closeTarget.setVisibility(View.GONE);
            windowManager.updateViewLayout(floatingWidget, widgetParams);
        } catch (WindowManager.BadTokenException exception) {
            Log.e(TAG, "errrrrrrrrrrrrrrrrrrrrrrrrr: " );
        } catch (IllegalArgumentException ignored) {
        }

        // The width is only known after layout, so it is read in a runnable posted to the button.
        floatingWidget.showButton.post(new Runnable() {
            @Override
            public void run() {
                showButtonWidth = floatingWidget.showButton.getWidth();
            }
        });

        widgetState = STATE_IDLE;

        startAutoHide();

        setupTouchListeners();

        // Starts the first auto-hide countdown from now.
        lastTouchTime = System.currentTimeMillis();


    }

    /**
     * Looks up the framework's status_bar_height dimension by name and returns its size in pixels,
     * or 0 when no such resource id exists.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Installs new listeners on the bubble, on frameOverlay and, if present, on the camera
     * overlay. Each call creates new listener objects, so their per-gesture fields start over. It
     * also clears widgetHidden, which lets the auto-hide loop act again.
     */
    private void setupTouchListeners() {

        widgetHidden = false;
        floatingWidget.findViewById(R.id.layoutWidget).setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: the view's screen position and the raw touch point at
            // ACTION_DOWN, and the finger's offset inside the view, which keeps the view from
            // jumping under the finger while it moves.
            private float touchX, touchY;
            private float downX, downY;
            int[] location = new int[2];
            int offsetX, offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.layoutWidget:
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Refreshes the screen size so the drag bounds match the current
                                // orientation.
                                updateScreenSize();
                                // Any running snap animation stops at its next step.
                                touchInterrupted = true;
                                // Unless the bubble shows the recording timer, a touch restores
                                // the full button and pauses auto-hide by zeroing lastTouchTime.
                                if (widgetState != STATE_DOCKED) {
                                    floatingWidget.hideButton.setVisibility(View.GONE);
                                    floatingWidget.timeText.setVisibility(View.GONE);
                                    floatingWidget.showButton.setVisibility(View.VISIBLE);
                                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                                    lastTouchTime = 0;
                                }
                                floatingWidget.findViewById(R.id.layoutWidget).getLocationOnScreen(location);
                                downX = location[0];
                                downY = location[1];
                                touchX = event.getRawX();
                                touchY = event.getRawY();
                                // Offset from the view's top-left to the finger. Example: view at
                                // (930, 1100) and touch at (990, 1160) give offsets (60, 60).
                                offsetX = (int) Math.abs(downX - touchX);
                                offsetY = (int) Math.abs(downY - touchY);
                                // Start position for telling a drag from a tap.
                                savedPosition[0] = widgetParams.x;
                                savedPosition[1] = widgetParams.y;
                                break;
                            case MotionEvent.ACTION_MOVE:

                                // closeTarget only shows during a drag.
                                closeTarget.setVisibility(View.VISIBLE);
                                int x = (int) event.getRawX();
                                int y = (int) event.getRawY();
                                // Hit test against a closeTargetSize square at closeTargetParams.
                                // Raw coordinates count from the screen top, so closeTargetParams.y
                                // is shifted by statusBarHeight before comparing.
                                if (x >= closeTargetParams.x && x <= closeTargetParams.x + closeTargetSize && y >= closeTargetParams.y + statusBarHeight && y <= closeTargetParams.y + closeTargetSize + statusBarHeight) {
                                    // The bubble snaps to centre on the drop target. Example:
                                    // closeTargetParams (465, 1980), closeTargetSize 150,
                                    // showButtonWidth 120 gives (480, 1995).
                                    widgetParams.x = closeTargetParams.x + (closeTargetSize / 2) - (showButtonWidth / 2);
                                    widgetParams.y = closeTargetParams.y + (closeTargetSize / 2) - (showButtonWidth / 2);
                                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                                    inCenterDrop = true;
                                } else {
                                    inCenterDrop = false;
                                    // A real drag of more than 2 px closes an open menu, since the
                                    // menu was placed around the old bubble position.
                                    if (Math.abs(widgetParams.y - savedPosition[1]) > 2 || Math.abs(widgetParams.x - savedPosition[0]) > 2) {
                                        if (widgetState == STATE_MENU_OPEN) {
                                            hideMenus();
                                            widgetState = STATE_IDLE;
                                        }
                                    }
                                    int w = floatingWidget.getWidth();
                                    int h = floatingWidget.getHeight();
                                    // The bubble moves only while the whole view stays on screen
                                    // below the status bar; otherwise the event is left unconsumed
                                    // and the bubble stays put. Example: offsets (60, 60), touch
                                    // (500, 800), status bar 63 give x 440 and y 800 - 60 - 63 + 2
                                    // = 679.
                                    if ((x - offsetX > 0) && (x + w - offsetX < screenWidth) && (y - offsetY > statusBarHeight) && (y + h - offsetY < screenHeight)) {
                                        widgetParams.x = x - offsetX;
                                        widgetParams.y = y - offsetY - statusBarHeight + 2;
                                        windowManager.updateViewLayout(floatingWidget, widgetParams);
                                        floatingWidget.findViewById(R.id.layoutWidget).getLocationOnScreen(location);
                                    } else {
                                        return false;
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                // Dropped on the close target: unless the "setting_khong_dong_ud"
                                // setting is on, an active recording stops and the service leaves
                                // the foreground and stops. Either way the overlay is removed and
                                // overlayReady cleared, so it can be built again.
                                if (inCenterDrop) {
                                    if (!settings.getBooleanSetting("setting_khong_dong_ud")) {
                                        if (ScreenRecorder.recording) {
                                            stopRecording();
                                        }
                                        stopForeground(true);
                                        EventBus.getDefault().post(new BooleanFlag(true));
                                        stopSelf();
                                    }
                                    windowManager.removeView(closeTarget);
                                    hideAllViews();
                                    overlayReady = false;
                                    // The snap stays queued while widgetHidden is true and runs
                                    // once the overlay is shown again.
                                    pendingSnap = true;
                                } else {

                                    closeTarget.setVisibility(View.GONE);
                                    // Restarts the auto-hide countdown and queues a snap to the
                                    // nearest edge.
                                    lastTouchTime = System.currentTimeMillis();
                                    pendingSnap = true;
                                    touchInterrupted = false;

                                    // This counts as a tap when both axes moved less than 2 px.
                                    if (Math.abs(widgetParams.y - savedPosition[1]) < 2 && Math.abs(widgetParams.x - savedPosition[0]) < 2) {
                                        // on click
                                        {
                                            // A tap closes an open menu, or else opens one;
                                            // dockWidget(true) keeps the timer on the bubble when
                                            // it was docked during recording.
                                            if (widgetState == STATE_MENU_OPEN) {
                                                hideMenus();
                                                widgetState = STATE_IDLE;

                                            } else if (widgetState != STATE_MENU_OPEN) {
                                                if (widgetState == STATE_DOCKED) {
                                                    dockWidget(true);
                                                    setupTouchListeners();
                                                } else {
                                                    dockWidget(false);
                                                    setupTouchListeners();
                                                }
                                            }
                                        }

                                    } else if (widgetState != STATE_DOCKED) {
                                        // After a drag, a bubble that is not docked returns to
                                        // idle; a docked one keeps showing its timer.
                                        widgetState = STATE_IDLE;
                                    }
                                }
                                inCenterDrop = false;
                                break;
                        }
                        break;
                }
                // Consumes every event on the bubble except the moves that would push it off
                // screen.
                return true;
            }
        });

        // A touch on the full-screen layer behind an open menu closes the menu; returning false
        // leaves the event for the view's own handling.
        frameOverlay.findViewById(R.id.layoutFrame).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.layoutFrame:
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            hideMenus();
                        }
                        break;
                }
                return false;
            }
        });
        // The camera listener is installed only while the widget exists; each call builds a new
        // one with dragMode reset to true.
        if (cameraWidget != null) {
            cameraWidget.findViewById(R.id.viewTextureCamera).setOnTouchListener(new View.OnTouchListener() {

                private float touchX, touchY;
                private float downX, downY;
                int[] location = new int[2];
                int offsetX, offsetY;
                // Chosen at ACTION_DOWN: true drags the camera window, false resizes it from its
                // bottom-right corner.
                boolean dragMode = true;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:

                            updateScreenSize();
                            cameraWidget.findViewById(R.id.viewTextureCamera).getLocationOnScreen(location);
                            downX = location[0];
                            downY = location[1];
                            touchX = event.getRawX();
                            touchY = event.getRawY();
                            Log.d(TAG, "onTouch: " + downX + "_" + downY + "_" + cameraWidget.getWidth() + "_" + cameraWidget.getHeight() + "_" + touchX + "_" + touchY);
                            // A touch within 100 px of the bottom-right corner starts a resize
                            // instead of a drag. Example: view at (10, 10) sized 400 x 400; a
                            // touch at (350, 360) is past 310 on both axes, so it resizes.
                            if (touchX > downX + cameraWidget.getWidth() - 100 && touchY > downY + cameraWidget.getHeight() - 100 ){
                                dragMode = false;
                            }else {
                                dragMode = true;
                            }
                            Log.d(TAG, "setTouchWindowmanager: 2222222____" + (minCameraSize ));

                            offsetX = (int) Math.abs(downX - touchX);
                            offsetY = (int) Math.abs(downY - touchY);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            cameraWidget.showControls();

                            if (dragMode) {
                                Log.d(TAG, "onTouch: 66666666");
                                int w = cameraWidget.getWidth();
                                int h = cameraWidget.getHeight();
                                int x = (int) event.getRawX();
                                int y = (int) event.getRawY();
                                // The same on-screen bounds rule as the bubble drag; a move that
                                // would leave the screen is not applied.
                                if ((x - offsetX > 0) && (x + w - offsetX < screenWidth) && (y - offsetY > statusBarHeight) && (y + h - offsetY < screenHeight)) {
                                    cameraParams.x = x - offsetX;
                                    cameraParams.y = y - offsetY;
                                    windowManager.updateViewLayout(cameraWidget, cameraParams);
                                    cameraWidget.findViewById(R.id.viewTextureCamera).getLocationOnScreen(location);
                                } else {
                                    return false;
                                }
                            } else {
                                Log.d(TAG, "onTouch: move zooooom");
                                int w = cameraWidget.getWidth();
                                int h = cameraWidget.getHeight();
                                int x = (int) event.getRawX();
                                int y = (int) event.getRawY();
                                // Resizing goes on only while the current width lies within the
                                // limits. The larger finger delta is added to the frame's side,
                                // keeping it square, and the result is clamped 10 px inside the
                                // limits. Example: side 400, dx 30, dy 12 give 430.
                                if (w >= minCameraSize && w <= maxCameraSize) {
                                    int dx = x - (int) touchX;
                                    int dy = y - (int) touchY;

                                    int currentSize = cameraWidget.frameLayout.getLayoutParams().width;

                                    int newSize = dx > dy ? currentSize + dx : currentSize + dy;

                                    if (newSize > maxCameraSize) {
                                        newSize = maxCameraSize - 10;
                                    }
                                    if (newSize < minCameraSize) {
                                        newSize = minCameraSize + 10;
                                    }
                                    cameraWidget.frameLayout.setLayoutParams(new RelativeLayout.LayoutParams(newSize, newSize));
                                    windowManager.updateViewLayout(cameraWidget, cameraParams);
                                    cameraWidget.findViewById(R.id.viewTextureCamera).getLocationOnScreen(location);
                                    // The reference point moves with each event, so deltas are per
                                    // event rather than measured from touch down.
                                    touchX = x;
                                    touchY = y;

                                } else {
                                    Log.d(TAG, "onTouch: utour");
                                    return false;
                                }
                            }
                    }
                    // Returning false leaves the events for the camera view itself.
                    return false;
                }
            });
        }
    }


    /**
     * Detaches frameOverlay and whichever edge menu dockPosition names, then resets the menu
     * state. With no menu open, the frameOverlay removal throws and is caught and dockPosition 0
     * matches no case, so only the reset runs.
     */
    private void hideMenus() {


        try {
            windowManager.removeView(frameOverlay);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Each case expects dockPosition to name a menu that is attached; WindowManager.removeView
        // throws for a view it does not hold.
        switch (dockPosition) {
            case POS_LEFT:
                windowManager.removeView(leftMenu);
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                break;
            case POS_TOP:
                windowManager.removeView(topMenu);
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                break;
            case POS_RIGHT:
                windowManager.removeView(rightMenu);
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                break;
            case POS_BOTTOM:
                windowManager.removeView(bottomMenu);
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                break;
            default:
                break;

        }

        menuParams.x = 0;
        menuParams.y = 0;
        setupTouchListeners();
        // A docked bubble keeps STATE_DOCKED so its timer stays; any other state returns to idle.
        if (widgetState != STATE_DOCKED) {
            widgetState = STATE_IDLE;
        }

        dockPosition = STATE_IDLE;
    }

    /**
     * Order matters: the bubble is removed and added again after frameOverlay and the menu, so it
     * is stacked on top of both. dockPosition and menuParams must already be set, as dockWidget
     * does.
     */
    private void expandMenu() {
        windowManager.removeView(floatingWidget);

        windowManager.addView(frameOverlay, frameParams);

        switch (dockPosition) {
            case POS_LEFT:
                windowManager.addView(leftMenu, menuParams);
                break;
            case POS_TOP:
                windowManager.addView(topMenu, menuParams);
                break;
            case POS_RIGHT:
                windowManager.addView(rightMenu, menuParams);
                break;
            case POS_BOTTOM:
                windowManager.addView(bottomMenu, menuParams);
                break;
            default:
                break;

        }

        windowManager.addView(floatingWidget, widgetParams);
        // setup listeners
        setupTouchListeners();

        // count down to auto hide
        lastTouchTime = System.currentTimeMillis();
        widgetState = STATE_MENU_OPEN;

    }


    /**
     * Picks the edge menu from the bubble's quadrant and the nearer edge within it, may nudge the
     * bubble so the menu fits on screen, places menuParams and opens the menu through expandMenu.
     * toRecorder keeps timeText showing instead of showButton.
     */
    private void dockWidget(boolean toRecorder) {
        widgetState = STATE_MENU_OPEN;

        floatingWidget.hideButton.setVisibility(View.GONE);
        if (toRecorder) {
            floatingWidget.timeText.setVisibility(View.VISIBLE);
            floatingWidget.showButton.setVisibility(View.GONE);
        } else {
            floatingWidget.showButton.setVisibility(View.VISIBLE);
            floatingWidget.timeText.setVisibility(View.GONE);

        }

        windowManager.updateViewLayout(floatingWidget, widgetParams);
        Log.d(TAG, "onTouch: sau" + widgetState);
        // Auto-hide is off while the menu is set up; expandMenu restarts the countdown.
        lastTouchTime = 0;


        // Gaps from the bubble's right and bottom sides to the screen edges, used to pick the
        // nearer edge in the lower and right quadrants. Example: 1080 x 2280, status bar 63,
        // bubble 150 at (900, 1500) give right 30 and bottom 567.
        int right = screenWidth - floatingWidget.getWidth() - widgetParams.x;
        int bottom = screenHeight - statusBarHeight - floatingWidget.getHeight() - widgetParams.y;

        // Upper-left quadrant; the halves come from integer division.
        if (widgetParams.x <= screenWidth / 2 && widgetParams.y <= screenHeight / 2) {

            // The bubble is nearer the left edge than the top. leftMenu opens with its left side at
            // the bubble's x, centred vertically on the bubble.
            if (widgetParams.x <= widgetParams.y) {
                // This keeps the vertically centred menu from starting above the screen. Example:
                // leftMenu 600 high, bubble 150 high. A bubble at y = 100 moves to 302 - 75 = 227,
                // and the menu then lands at 227 - 300 + 75 = 2.
                if (widgetParams.y < leftMenu.getHeight() / 2) {
                    widgetParams.y = (leftMenu.getHeight() / 2 + 2) - floatingWidget.getHeight() / 2;
                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                }
                // A menu that has not been laid out yet has height 0, so a fallback places it one
                // and a half bubble heights above the bubble. The same fallback is used for the
                // other menus below.
                if (leftMenu.getHeight() > 0) {
                    menuParams.y = (widgetParams.y) - leftMenu.getHeight() / 2 + floatingWidget.getHeight() / 2;
                } else {
                    menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;
                }
                menuParams.x = widgetParams.x;

                dockPosition = POS_LEFT;
                expandMenu();
            } else {
                // The bubble is nearer the top than the left edge. topMenu is centred
                // horizontally on the bubble with its top at the bubble's y. The bubble moves
                // right when the menu would cross the left edge.
                if (widgetParams.x < topMenu.getWidth() / 2) {
                    widgetParams.x = (topMenu.getWidth() / 2) + 2 - floatingWidget.getWidth() / 2;
                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                }
                if (topMenu.getWidth() > 0) {
                    menuParams.x = widgetParams.x - topMenu.getWidth() / 2 + floatingWidget.getWidth() / 2;
                } else {
                    menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;
                }
                menuParams.y = widgetParams.y;
                dockPosition = POS_TOP;
                expandMenu();

            }

        }
        //left/bottom
        else if (widgetParams.x <= screenWidth / 2 && widgetParams.y > screenHeight / 2) {
            // Lower-left quadrant: the left menu when the left gap is not larger than the bottom
            // gap, otherwise the bottom menu.
            if (widgetParams.x <= bottom) {

                // Lowers the limit for a vertically centred left menu near the bottom. Example:
                // screen 2280, status bar 63, menu 600, bubble 150: a y at or above 1917 moves to
                // 1844, and the menu then starts at 1619.
                if (widgetParams.y >= screenHeight - statusBarHeight - leftMenu.getHeight() / 2) {

                    widgetParams.y = screenHeight - statusBarHeight - leftMenu.getHeight() / 2 + 2 - floatingWidget.getHeight() / 2;
                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                }


                if (leftMenu.getHeight() > 0) {
                    menuParams.y = (widgetParams.y) - leftMenu.getHeight() / 2 + floatingWidget.getHeight() / 2;
                } else {
                    menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;
                }
                menuParams.x = widgetParams.x;
                dockPosition = POS_LEFT;
                expandMenu();
            } else {
                // Bottom menu: the bubble is pinned to the bottom edge and moved right if the
                // centred menu would cross the left edge; the menu sits one and a half bubble
                // heights above the bubble.
                widgetParams.y = screenHeight - statusBarHeight - floatingWidget.getHeight();
                if (widgetParams.x <= bottomMenu.getWidth() / 2) {
                    widgetParams.x = (bottomMenu.getWidth() / 2) + 2 - floatingWidget.getWidth() / 2;
                }

                windowManager.updateViewLayout(floatingWidget, widgetParams);
                if (bottomMenu.getWidth() > 0) {
                    menuParams.x = widgetParams.x - bottomMenu.getWidth() / 2 + floatingWidget.getWidth() / 2;
                } else {
                    menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;
                }
                menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;
                dockPosition = POS_BOTTOM;
                expandMenu();

            }
        }

        //right/top
        else if (widgetParams.x > screenWidth / 2 && widgetParams.y <= screenHeight / 2) {

            // Right menu: the bubble is pinned to the right edge and lowered if the centred menu
            // would cross the top; the menu starts one and a half bubble widths left of the
            // bubble's left side.
            if (right <= widgetParams.y) {
                widgetParams.x = screenWidth - floatingWidget.getWidth();
                if (widgetParams.y < rightMenu.getHeight() / 2) {
                    widgetParams.y = (rightMenu.getHeight() / 2 + 2) - floatingWidget.getHeight() / 2;
                }
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                if (rightMenu.getHeight() > 0) {
                    menuParams.y = (widgetParams.y) - rightMenu.getHeight() / 2 + floatingWidget.getHeight() / 2;
                } else {
                    menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;
                }
                menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;
                dockPosition = POS_RIGHT;
                expandMenu();
            } else {
                // topMenu and POS_TOP are used for the top edge on both halves of the screen.
                if (widgetParams.x > screenWidth - topMenu.getWidth() / 2 + 3) {
                    widgetParams.x = (screenWidth - topMenu.getWidth() / 2) + 2 - floatingWidget.getWidth() / 2;
                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                }

                if (topMenu.getWidth() > 0) {
                    menuParams.x = widgetParams.x - topMenu.getWidth() / 2 + floatingWidget.getWidth() / 2;
                } else {
                    menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;
                }
                menuParams.y = widgetParams.y;
                dockPosition = POS_TOP;
                expandMenu();
            }
        }
        //right bottom
        else {
            // Lower-right quadrant, mirroring the rules of the upper-right one for the right menu
            // and of the lower-left one for the bottom menu.
            if (right <= bottom) {
                widgetParams.x = screenWidth - floatingWidget.getWidth();
                if (widgetParams.y > screenHeight - statusBarHeight - rightMenu.getHeight() / 2) {
                    widgetParams.y = (screenHeight - statusBarHeight - rightMenu.getHeight() / 2) + 2 - floatingWidget.getHeight() / 2;
                }
                windowManager.updateViewLayout(floatingWidget, widgetParams);
                if (rightMenu.getHeight() > 0) {
                    menuParams.y = (widgetParams.y) - rightMenu.getHeight() / 2 + floatingWidget.getHeight() / 2;
                } else {
                    menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;
                }
                menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;

                dockPosition = POS_RIGHT;
                expandMenu();
            } else {
                widgetParams.y = screenHeight - statusBarHeight - floatingWidget.getHeight();

                // The same nudge as the lower-left bottom menu, mirrored to the right edge.
                if (widgetParams.x > screenWidth - bottomMenu.getWidth() / 2) {
                    widgetParams.x = (screenWidth - bottomMenu.getWidth() / 2) + 2 - floatingWidget.getWidth() / 2;
                    windowManager.updateViewLayout(floatingWidget, widgetParams);
                }

                if (bottomMenu.getWidth() > 0) {
                    menuParams.x = widgetParams.x - bottomMenu.getWidth() / 2 + floatingWidget.getWidth() / 2;
                } else {
                    menuParams.x = widgetParams.x + 1 - floatingWidget.getWidth() * 3 / 2;
                }
                menuParams.y = widgetParams.y + 1 - floatingWidget.getHeight() * 3 / 2;

                dockPosition = POS_BOTTOM;
                expandMenu();
            }
        }

        // setup listeners when call any WM.addView or WM.removeView
        setupTouchListeners();
    }

    /**
     * Starts a worker that polls until another one replaces it or the service is destroyed. It
     * runs the pending snap-to-edge and, 4000 ms after lastTouchTime, collapses the bubble.
     * lastTouchTime 0 disables the collapse. All view work is posted to the main looper.
     */
    private void startAutoHide() {
        autoHideThread = new Thread() {
            @Override
            public void run() {
                super.run();
                for (; autoHideThread == this; ) {


                    if (!widgetHidden) {

                        // animateToEdge starts its own thread, so this loop goes on polling while
                        // the snap runs; computeNearestEdge reads widgetParams from this worker.
                        if (pendingSnap) {
                            animateToEdge(computeNearestEdge());
                            pendingSnap = false;
                        }

                        // auto hide
                        if (lastTouchTime != 0 && System.currentTimeMillis() - lastTouchTime > AUTO_HIDE_DELAY && floatingWidget != null && widgetParams != null) {
                            // Only STATE_MENU_OPEN and STATE_IDLE collapse; a docked or stopped
                            // bubble is already collapsed, so nothing happens. widgetState changes
                            // inside the posted runnable, and that change stops later polls from
                            // posting it again.
                            switch (widgetState) {
                                // Closes the menu, collapses the bubble to the timer while
                                // recording or to hideButton otherwise, and snaps it to the
                                // nearest edge.
                                case STATE_MENU_OPEN:
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideMenus();
                                            if (recordState == 150) {
                                                floatingWidget.hideButton.setVisibility(View.GONE);
                                                floatingWidget.timeText.setVisibility(View.VISIBLE);
                                                floatingWidget.showButton.setVisibility(View.GONE);

                                                widgetState = STATE_DOCKED;
                                            } else {
                                                floatingWidget.hideButton.setVisibility(View.VISIBLE);
                                                floatingWidget.timeText.setVisibility(View.GONE);
                                                floatingWidget.showButton.setVisibility(View.GONE);
                                                widgetState = STATE_STOPPED;
                                            }

                                            try {
                                                windowManager.updateViewLayout(floatingWidget, widgetParams);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }

                                            setupTouchListeners();
                                            animateToEdge(computeNearestEdge());
                                            // Zeroing lastTouchTime ends the countdown.
                                            lastTouchTime = 0;

                                        }
                                    });
                                    break;
                                // The same collapse with no menu to close. lastTouchTime stays
                                // set, but until the runnable runs later polls may post it again;
                                // once widgetState is docked or stopped this case no longer
                                // matches.
                                case STATE_IDLE:
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (recordState == 150) {
                                                floatingWidget.hideButton.setVisibility(View.GONE);
                                                floatingWidget.timeText.setVisibility(View.VISIBLE);
                                                floatingWidget.showButton.setVisibility(View.GONE);

                                                widgetState = STATE_DOCKED;
                                            } else {
                                                floatingWidget.hideButton.setVisibility(View.VISIBLE);
                                                floatingWidget.timeText.setVisibility(View.GONE);
                                                floatingWidget.showButton.setVisibility(View.GONE);
                                                widgetState = STATE_STOPPED;
                                            }
                                            try {
                                                windowManager.updateViewLayout(floatingWidget, widgetParams);
                                            } catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            setupTouchListeners();
                                            animateToEdge(computeNearestEdge());
                                        }
                                    });
                            }
                        }
                    }

                    // poll every 100 ms, also while the widget is hidden
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
        autoHideThread.start();
    }

    /**
     * Picks the edge nearest the bubble's top-left corner; the bubble's size is not subtracted.
     * Ties go to the top or bottom edge over a side, and to the left side over the right. Example:
     * 1080 x 2280 at (930, 1065) gives left 930, right 150, top 1065, bottom 1215, so EDGE_RIGHT.
     */
    private int computeNearestEdge() {
        float distLeft = widgetParams.x;
        float distRight = screenWidth - widgetParams.x;
        float distTop = widgetParams.y;
        float distBottom = screenHeight - widgetParams.y;
        if (distLeft <= distRight) {
            if (distTop <= distBottom) {
                if (distTop <= distLeft) {
                    return EDGE_TOP;
                } else {
                    return EDGE_LEFT;
                }
            } else {
                if (distBottom <= distLeft) {
                    return EDGE_BOTTOM;
                } else {
                    return EDGE_LEFT;
                }
            }
        } else {
            if (distTop <= distBottom) {
                if (distTop <= distRight) {
                    return EDGE_TOP;
                } else {
                    return EDGE_RIGHT;
                }
            } else {
                if (distBottom <= distRight) {
                    return EDGE_BOTTOM;
                } else {
                    return EDGE_RIGHT;
                }
            }
        }
    }


    /**
     * Slides the bubble toward the edge on a new thread, 2 px per step with a sleep of about a
     * millisecond, and posts each position to the main looper. It ends at the edge or when
     * touchInterrupted is set.
     */
    private void animateToEdge(final int edge) {
        animationThread = new Thread() {
            @Override
            public void run() {
                super.run();

                // i holds the coordinate just written; the exits are the returns at each edge and
                // the break on touchInterrupted.
                for (int i = 1; i >= -50; ) {
                    try {
                        sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Touch down sets this flag, so a drag takes over from the animation.
                    if (touchInterrupted) {
                        break;
                    }

                    switch (edge) {
                        case EDGE_TOP:
                            // The snap ends once y is 0 or less, so an odd start overshoots to -1.
                            // Example: y 5 goes to 3, 1 and -1, then returns.
                            if (widgetParams.y <= 0) {
                                return;
                            }
                            i = widgetParams.y - 2;
                            widgetParams.y = i;
                            break;
                        case EDGE_BOTTOM:
                            if (widgetState == STATE_STOPPED) {
                                // The bottom limit is the screen height less the bubble height and
                                // the status bar; a stopped bubble may go 15 px further.
                                if (widgetParams.y >= screenHeight - floatingWidget.getHeight() - statusBarHeight + 15) {
                                    return;
                                }
                            } else {
                                if (widgetParams.y >= screenHeight - floatingWidget.getHeight() - statusBarHeight) {
                                    return;
                                }
                            }
                            i = widgetParams.y + 2;
                            widgetParams.y = i;
                            // set position
                            break;
                        case EDGE_LEFT:
                            if (widgetParams.x <= 0) {
                                return;
                            }
                            i = widgetParams.x - 2;
                            // set position
                            widgetParams.x = i;
                            break;
                        case EDGE_RIGHT:

                            if (widgetState == STATE_STOPPED) {
                                if (widgetParams.x > screenWidth - floatingWidget.getWidth() + 15) {
                                    return;
                                }
                            } else {
                                if (widgetParams.x >= screenWidth - floatingWidget.getWidth()) {
                                    return;
                                }
                            }
                            i = widgetParams.x + 2;
                            // set position
                            widgetParams.x = i;
                            break;
                        default:
                            break;
                    }
                    // Layout updates must run on the main thread; an IllegalArgumentException,
                    // thrown when the bubble is not attached, is caught and logged.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                windowManager.updateViewLayout(floatingWidget, widgetParams);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }
            }
        };

        animationThread.start();
    }

    // EVENT BUS
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseTargetSize(LevelValue event) {
        Log.d("556", "run:ssss ");
        // The event's width sets the drop target's size and position, which the drag hit test
        // reads. Until such an event arrives, closeTargetSize stays 0.
        if (event != null) {
            closeTargetSize = event.getWidth();
            // The drop target is centred horizontally, two bubble sizes above the bottom. Example:
            // 1080 x 2280, width 150: (465, 1980).
            closeTargetParams.x = (screenWidth - closeTargetSize) / 2;
            closeTargetParams.y = screenHeight - closeTargetSize * 2;
            Log.d(TAG, "run: " + closeTargetSize + "_" + screenWidth + "_" + screenHeight);
            windowManager.updateViewLayout(closeTarget, closeTargetParams);
        }

    }

    /**
     * Handles menu button presses; the open menu is closed before the action runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onActionEvent(ActionKey key) {
        if (key != null) {
            hideMenus();
            switch (key.action) {
                case "action_home":
                    Log.d(TAG, "checkClickViewMenu: " + recordState);
                    // While recording or paused the home button acts as stop, matching the stop
                    // icon refreshButtonIcons gives it; when idle it opens the popup menu.
                    if (recordState == 150 || recordState == 152) {
                        stopRecording();
                    } else {
                        popupMenuHelper.show();
                    }
                    break;
                case "action_capture":
                    captureScreenshot();
                    break;
                // The record button cycles: recording pauses, paused resumes with a "True"
                // command, and idle starts a new recording with "False".
                case "action_reecord": {
                    if (recordState == 150) {
                        pauseRecording();
                        refreshButtonIcons();
                    } else if (recordState == 152) {
                        recordState = 150;
                        updateNotification(false);
                        refreshButtonIcons();
                        sendRecordCommand(true);
                    } else {
                        Log.d("checkStopRecoder", "checkStopRecoder: 9999");
                        sendRecordCommand(false);
                    }
                }
                break;
                case "action_eye": {

                    // The same camera toggle as ACTION_EYE_VIEW, without closing system dialogs.
                    if (cameraWidget == null) {
                        cameraWidget = new CameraWidget(appContext);
                        if (cameraWidget.frameLayout == null) {
                            cameraWidget = null;
                        } else {
                            windowManager.addView(cameraWidget, cameraParams);
                        }
                        setupTouchListeners();
                    } else {
                        cameraWidget.releaseCamera();
                        windowManager.removeView(cameraWidget);
                        cameraWidget = null;
                        setupTouchListeners();
                    }

                }
            }
        }
    }

    /**
     * On a SelectionFlag reporting a camera error, the camera overlay is detached, with the error
     * caught when it was not attached, and the reference dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraHide(SelectionFlag selectionFlag) {
        if (selectionFlag != null && selectionFlag.getCameraError()) {
            try {
                windowManager.removeView(cameraWidget);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            cameraWidget = null;
            setupTouchListeners();
        }
    }


    /**
     * Sticky, so an ActiveFlag posted before registration is delivered when onCreate registers.
     * The event is not removed here, so a later instance of the service also receives it when it
     * registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onOverlayReady(ActiveFlag activeFlag) {
        if (activeFlag != null && activeFlag.getActive()) {
            Log.d(TAG, "999999999dfafasfasf: " + overlayReady   );
            if (!overlayReady) {
                appContext = getApplicationContext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (Settings.canDrawOverlays(appContext)) {
                        showFloatingWidget();
                    }
                } else {
                    showFloatingWidget();
                }
            }
        }
    }

    /**
     * Turns the camera overlay off on a VisibilityFlag asking to close; nothing happens if it is
     * already off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraClose(VisibilityFlag visibilityFlag) {
        if (visibilityFlag != null && visibilityFlag.getClose()) {
            if (cameraWidget != null) {
                cameraWidget.releaseCamera();
                windowManager.removeView(cameraWidget);
                cameraWidget = null;
                setupTouchListeners();
            }
        }
    }

    /**
     * Hides or restores the overlay on HiddenFlag events. windowManager stays null until
     * showFloatingWidget has run, and nothing happens before then.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWidgetVisibilityChanged(HiddenFlag hiddenFlag) {
        Log.d(TAG, "ooooooooooooooooo: " + hiddenFlag.getHidden()  );
        if (hiddenFlag != null) {
            if (windowManager != null) {
                if (hiddenFlag.getHidden()) {
                    hideAllViews();
                } else {
                    // Restoring adds the bubble back, ignoring a duplicate-add error, and starts a
                    // new auto-hide thread, which ends the old loop through its identity check.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            widgetHidden = false;
                            try {
                                windowManager.addView(floatingWidget, widgetParams);
                            } catch (Exception e) {

                            }
                            widgetState = STATE_IDLE;
                            startAutoHide();
                            setupTouchListeners();
                            lastTouchTime = System.currentTimeMillis();
                        }
                    });

                }
            }
        }
    }

    /**
     * On any TextItem event, shows the error_recoder_type_resume toast and asks ServiceRecoder for
     * a new recording with "False".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResumeFailed(TextItem resumeFailed) {
        if (resumeFailed != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, getString(R.string.error_recoder_type_resume), Toast.LENGTH_LONG).show();
                    sendRecordCommand(false);
                }
            });
        }
    }


    /**
     * Each removal has its own catch, so a view that is not attached does not stop the rest.
     * cameraWidget, countdownView and closeTarget are left as they are. widgetHidden idles the
     * auto-hide loop.
     */
    private void hideAllViews() {
        widgetHidden = true;
        try {
            windowManager.removeView(floatingWidget);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            windowManager.removeView(bottomMenu);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            windowManager.removeView(rightMenu);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            windowManager.removeView(topMenu);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            windowManager.removeView(leftMenu);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            windowManager.removeView(frameOverlay);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts ServiceRecoder with action "True" for a resume or "False" for a new recording.
     */
    private void sendRecordCommand(boolean continueRecord) {
        Intent recorderIntent = new Intent(appContext, ServiceRecoder.class);
        if (continueRecord) {
            recorderIntent.setAction("True");
        } else {
            recorderIntent.setAction("False");
        }
        startService(recorderIntent);
    }

    /**
     * Returns the UI to idle: adds the bubble back, ignoring an already-attached error, shows
     * showButton, rebuilds the idle notification and posts a sticky PermissionResult(151, false).
     */
    private void stopRecording() {
        try {
            windowManager.addView(floatingWidget, widgetParams);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        floatingWidget.timeText.setVisibility(View.GONE);
        floatingWidget.hideButton.setVisibility(View.GONE);
        floatingWidget.showButton.setVisibility(View.VISIBLE);
        Log.d(TAG, "checkChangeStatusRecoder: 12123");
        widgetState = STATE_IDLE;
        // 151 also ends the timer thread at its next check.
        recordState = 151;
        refreshButtonIcons();
        setupTouchListeners();
        // buildNotification calls startForeground again under NOTIFICATION_ID, so the idle layout
        // replaces the recording one.
        buildNotification();
        EventBus.getDefault().postSticky(new PermissionResult(recordState, false));

    }

    /**
     * Marks the recording paused, shows the resume button in the notification and the menus,
     * records the current segment path and posts a sticky PermissionResult(152, true).
     */
    private void pauseRecording() {
        recordState = 152;
        updateNotification(true);
        refreshButtonIcons();
        recordedFiles.add(ScreenRecorder.outputPath);
        EventBus.getDefault().postSticky(new PermissionResult(recordState, true));
    }

    /**
     * Hides any menu and the bubble so they are not in the image, then captures through the
     * running recording when there is one, or through a new ScreenCapturer otherwise.
     */
    private void captureScreenshot() {

        ScreenshotCallback callback = new ScreenshotCallback() {
            @SuppressLint("WrongConstant")
            @Override
            public void onScreenshotResult(boolean result, final String path) {
                // This runs before the result check, so the bubble returns even when the capture
                // fails.
                floatingWidget.setVisibility(View.VISIBLE);
                if (result) {
                    EventBus.getDefault().post(new EventState(true, 1300));
                    // The vibration, toast and popup notification are skipped when the
                    // "setting_tat_de_xuat" setting is on.
                    if (!settings.getBooleanSetting("setting_tat_de_xuat")) {
                        FileShareUtils.vibratePattern(appContext);
                        Toast.makeText(appContext, appContext.getString(R.string.chup_thanh_cong), Toast.LENGTH_LONG).show();
                        notificationManager = (NotificationManager) appContext.getSystemService(NOTIFICATION_SERVICE);
                        // Pre-incrementing gives request codes 1013 to 1016, one per
                        // PendingIntent, so none of them cancels another.
                        int requestId = 1012;
                        RemoteViews notificationPopupCapture = new RemoteViews(appContext.getPackageName(), R.layout.notifi_show_popup);
                        // Decoded at an eighth of each side, as the screenshot grid does: a
                        // full-size bitmap is too large to post with the notification.
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 8;
                        notificationPopupCapture.setImageViewBitmap(R.id.img_capture, BitmapFactory.decodeFile(path, options));
                        Intent viewImageIntent = new Intent(appContext, ViewImageActivity.class);
                        viewImageIntent.setAction("view_image");
                        viewImageIntent.setData(Uri.parse(path));
                        viewImageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        PendingIntent viewImagePendingIntent = PendingIntent.getActivity(appContext, ++requestId, viewImageIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationPopupCapture.setOnClickPendingIntent(R.id.btn_check_success_capture, PendingIntent.getActivity(appContext, ++requestId, viewImageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        // Share and delete go to ServiceHandlingCapture with the image path as the
                        // intent data.
                        Intent shareImageIntent = new Intent(appContext, ServiceHandlingCapture.class);
                        shareImageIntent.setAction("share_image");
                        shareImageIntent.setData(Uri.parse(path));
                        notificationPopupCapture.setOnClickPendingIntent(R.id.btn_share_capture, PendingIntent.getService(appContext, ++requestId, shareImageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        Intent deleteImageIntent = new Intent(appContext, ServiceHandlingCapture.class);
                        deleteImageIntent.setAction("delete_image");
                        deleteImageIntent.setData(Uri.parse(path));
                        notificationPopupCapture.setOnClickPendingIntent(R.id.btn_delete_capture, PendingIntent.getService(appContext, ++requestId, deleteImageIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "success_capture")
                                .setAutoCancel(true)
                                .setSmallIcon(R.drawable.ic_app_rounded)
                                .setCustomContentView(notificationPopupCapture)
                                .setColor(appContext.getResources().getColor(R.color.colorPrimary))
                                .setContentIntent(viewImagePendingIntent)
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel notificationChannel;
                            // The "success_capture" channel is created with vibration on first
                            // use.
                            if (notificationManager.getNotificationChannel("success_capture") == null) {
                                notificationChannel = new NotificationChannel("success_capture"
                                        , "ds", NotificationManager.IMPORTANCE_DEFAULT);
                                notificationChannel.enableVibration(true);
                                notificationManager.createNotificationChannel(notificationChannel);
                            }
                        }else{
                            builder.setPriority(Notification.PRIORITY_HIGH);
                        }

                        builder.setCustomBigContentView(notificationPopupCapture);
                        assert notificationManager != null;
                        // Posted under notificationId, so a new screenshot replaces the previous
                        // popup, and a LockFlag event can cancel it.
                        notificationManager.notify(notificationId, builder.build());
                    }
                }
            }
        };
        hideMenus();
        floatingWidget.setVisibility(View.GONE);
        // While recording, the callback travels in a ModelHolder event posted 20 ms later from a
        // worker thread; otherwise a ScreenCapturer is created here.
        if (ScreenRecorder.recording) {
            Log.d(TAG, "captureScreen: 3333333");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new ModelHolder(callback));

                }
            }.start();
        } else {
            ScreenCapturer capturer = new ScreenCapturer(appContext, callback);
            // acquireImage is called only above KITKAT_WATCH, that is on Android 5.0 and later.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                Log.d("sfasf", "checkClickViewMenu: ");
                capturer.acquireImage();
            }
        }
    }

    /**
     * A LockFlag whose getCancel is true removes the screenshot popup; the foreground notification
     * has another id and stays.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCancelNotification(LockFlag cancelNoti) {
        if (cancelNoti != null && cancelNoti.getCancel()) {
            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    }

    // request codes: 160 start recording, 161 stop recording
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRecordStateChanged(PermissionRequest permissionRequest) {
        // Sticky, so a request posted while the service was not registered is handled when it
        // registers; it is removed at the end so it is not handled twice.
        if (permissionRequest != null) {
            switch (permissionRequest.getRequestCode()) {
                case ServiceRecoder.CODE_STOP:
                    // Stop with saved segments. Example: record, pause, resume, stop: the pause
                    // saved one path and the resume's startRecording set pendingRecordRestart, so
                    // the current path is added and two files are merged.
                    if (recordedFiles.size() >= 1) {
                        if (pendingRecordRestart) {
                            recordedFiles.add(ScreenRecorder.outputPath);
                            new VideoMergeTask(appContext, true, AppSettings.TYPE_RECORDER).execute(recordedFiles);
                        } else {
                            // Paused and then stopped without resuming: the last segment is
                            // already in the list.
                            if (recordedFiles.size() > 1) {
                                new VideoMergeTask(appContext, true, AppSettings.TYPE_RECORDER).execute(recordedFiles);
                            } else {
                                showPreviewDialog(recordedFiles.get(0));
                                // The one segment is the whole recording; the next one starts anew.
                                recordedFiles.clear();
                                Log.d(TAG, "checkChangeStatusRecoder: ");
                                EventBus.getDefault().post(new EventState(true, 1301));
                            }
                        }
                    } else {
                        // No pause happened, so the single output file is previewed directly.
                        showPreviewDialog(ScreenRecorder.outputPath);
                        EventBus.getDefault().post(new EventState(true, 1301));
                    }
                    try {
                        // The bubble may have been removed by the hide setting or the countdown,
                        // so it is added back; an already-attached error is caught.
                        windowManager.addView(floatingWidget, widgetParams);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    floatingWidget.timeText.setVisibility(View.GONE);
                    floatingWidget.hideButton.setVisibility(View.GONE);
                    floatingWidget.showButton.setVisibility(View.VISIBLE);
                    Log.d(TAG, "checkChangeStatusRecoder: 1");
                    widgetState = STATE_IDLE;
                    recordState = 151;
                    refreshButtonIcons();
                    buildNotification();
                    setupTouchListeners();
                    pendingRecordRestart = false;
                    break;
                // Start or resume. A new recording waits for a countdown when the
                // "setting_dem_nguoc" value contains "s"; a resume starts at once.
                case ServiceRecoder.CODE_RECORD: {
                    hideMenus();
                    if (!permissionRequest.getResume()) {
                        String countdownSetting = settings.getStringSetting("setting_dem_nguoc");
                        if (countdownSetting.contains("s")) {
                            Log.d(TAG, "checkCfffffhangeStatusRecoder: 0000");
                            try {
                                // The bubble is swapped for the full-screen countdown view; errors
                                // when either is already in that state are ignored.
                                windowManager.removeView(floatingWidget);
                                windowManager.addView(countdownView, frameParams);
                            } catch (IllegalStateException | IllegalArgumentException e) {

                            }
                            // The number before the first "s" is the count. Example: "3s" gives 3;
                            // a value with no digits before the "s" throws NumberFormatException.
                            int[] delay = new int[]{Integer.parseInt(countdownSetting.split("s")[0])};
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    // Each count shows for 700 ms and then is blank for 300 ms.
                                    // Example: 3 shows 3, 2 and 1 over about three seconds before
                                    // recording starts.
                                    while (delay[0] > 0) {
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                countdownView.setVisibility(View.VISIBLE);
                                                countdownView.setCountTime(delay[0]);
                                            }
                                        });
                                        try {
                                            sleep(700);
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    countdownView.setCountTime(delay[0] - 1);
                                                    countdownView.setVisibility(View.GONE);
                                                }
                                            });
                                            sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        delay[0] -= 1;
                                    }
                                    // Once the count reaches 0 the rest follows startRecording:
                                    // ReadyFlag, the optional shake-to-stop listener, then the
                                    // bubble or hidden mode on the main thread.
                                    EventBus.getDefault().post(new ReadyFlag(true));
                                    boolean shakeSetting = settings.getBooleanSetting("setting_lac_dien_thoai");
                                    if (shakeSetting) {
                                        // Shaking stops the recording only while
                                        // ScreenRecorder.recording is true.
                                        ShakeDetector.ShakeListener listener = new ShakeDetector.ShakeListener() {
                                            @Override
                                            public void onShake() {
                                                if (ScreenRecorder.recording && shakeSetting) {
                                                    stopRecording();
                                                    FileShareUtils.vibratePattern(appContext);
                                                }
                                            }
                                        };
                                        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                                        new ShakeDetector(listener).register(sensorManager);
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // With "setting_an_cua_so" on, the whole overlay is
                                            // hidden during recording; otherwise the bubble
                                            // returns showing the timer.
                                            boolean hideSetting = settings.getBooleanSetting("setting_an_cua_so");
                                            if (hideSetting) {
                                                windowManager.removeView(countdownView);
                                                hideAllViews();
                                                recordState = 150;
                                                refreshButtonIcons();
                                                updateNotification(false);
                                            } else {
                                                windowManager.removeView(countdownView);
                                                windowManager.addView(floatingWidget, widgetParams);
                                                floatingWidget.timeText.setVisibility(View.VISIBLE);
                                                floatingWidget.hideButton.setVisibility(View.GONE);
                                                floatingWidget.showButton.setVisibility(View.GONE);
                                                recordState = 150;
                                                widgetState = STATE_DOCKED;
                                                Log.d(TAG, "changeButtonIconMenu: ");
                                                // The timer starts in this branch only; the hidden
                                                // branch starts none.
                                                startTimer();
                                                updateNotification(false);
                                                refreshButtonIcons();
                                                setupTouchListeners();
                                            }
                                        }
                                    });

                                }
                            }.start();
                        } else {
                            // No countdown: recording and the timer start at once.
                            startRecording();
                            startTimer();
                        }
                    } else {
                        // A resume keeps the existing timer thread, which counts again once
                        // recordState is 150.
                        startRecording();
                    }
                }
                break;
                // A pause report clears pendingRecordRestart, so a stop while paused does not add
                // the current path a second time.
                case ServiceRecoder.CODE_PAUSE:
                    pendingRecordRestart = false;
                    break;
            }
            EventBus.getDefault().removeStickyEvent(permissionRequest);
        }
    }

    /**
     * The segment files are deleted and the list cleared whether or not the merge succeeded. On
     * success getPath holds the merged file path.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMergeComplete(StatusInfo mergeResult) {
        Log.d(TAG, "checkMergeVideo: ");
        if (mergeResult != null && mergeResult.getTarget() == StatusInfo.TARGET_SERVICE) {
            Log.d(TAG, "checkMergeVideo:555 ");
            // An empty VmPolicy turns off StrictMode's VM checks for the rest of the process
            // before the file operations below.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            FileShareUtils.deleteFiles(appContext, null, recordedFiles);
            recordedFiles.clear();
            if (mergeResult.isSuccess()) {
                showPreviewDialog(mergeResult.getPath());
                EventBus.getDefault().post(new EventState(true, 1301));
            } else {
                Toast.makeText(appContext, getString(R.string.ghep_sau_quay_loi), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows an overlay dialog that previews the finished video with a thumbnail, playback
     * controls, its duration and share, edit and delete buttons, unless the "setting_tat_de_xuat"
     * setting is on. The dialog is built in a runnable posted to the main looper.
     */
    private void showPreviewDialog(final String path) {
        if (!settings.getBooleanSetting("setting_tat_de_xuat")) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Dialog previewDialog = new Dialog(appContext);
                    previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    previewDialog.setContentView(R.layout.dialog_finish_recoder_video);
                    previewDialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
                    // A dialog on an application context needs an overlay window type to appear
                    // from a service: TYPE_APPLICATION_OVERLAY from Android O, TYPE_SYSTEM_ALERT
                    // before.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        previewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                    } else {
                        previewDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    }
                    View.OnClickListener onClickListener;
                    ImageView thumbnailView, closeBtn, shareBtn, editBtn, deleteBtn, videoBackground;
                    thumbnailView = previewDialog.findViewById(R.id.imgThumnailDialog);
                    closeBtn = previewDialog.findViewById(R.id.btnBackPreview);
                    shareBtn = previewDialog.findViewById(R.id.btnSharePreview);
                    editBtn = previewDialog.findViewById(R.id.btnEditPreview);
                    deleteBtn = previewDialog.findViewById(R.id.btnDeletePreview);
                    videoBackground = previewDialog.findViewById(R.id.frameBackgroundVideo);
                    TemplateView templateView = previewDialog.findViewById(R.id.my_template);
                    NativeAdHelper.loadNativeAd(templateView);
                    // The thumbnail is decoded on a worker, since createVideoThumbnail reads the
                    // file, and set on the main thread; it is hidden once playback starts.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            Bitmap bmp = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                            new Handler(Looper.getMainLooper()).post(() -> setThumbnail(thumbnailView, bmp));
                        }

                        private void setThumbnail(ImageView thumbnailView, Bitmap bmp) {
                            thumbnailView.setImageBitmap(bmp);
                        }
                    }.start();

                    VideoController controller;
                    final ResizeSurfaceView surfaceView;  // The resizing surface
                    // One-element arrays let the anonymous callbacks below change the player, the
                    // sizes and the completion flag. mediaPlayer[0] becomes null once released,
                    // and the controller callbacks check for that.
                    final MediaPlayer[] mediaPlayer = new MediaPlayer[]{new MediaPlayer()};
                    final int[] videoWidth = new int[1];
                    final int[] videoHeight = new int[1];
                    FrameLayout mediaViewContainer = previewDialog.findViewById(R.id.videoSurfaceContainer);
                    final boolean[] isEnded = new boolean[1];

                    surfaceView = previewDialog.findViewById(R.id.videoPreview);
                    // Reads the video's width, height and duration. A missing file throws
                    // IllegalArgumentException, which leaves the sizes 0 and the duration empty;
                    // empty then parses to 0 below.
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    String durationStr = "";
                    try {
                        metadataRetriever.setDataSource(path);
                        videoWidth[0] = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        videoHeight[0] = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                        durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    long durationLong = 0;
                    try {
                        durationLong = Long.parseLong(durationStr);
                    } catch (NumberFormatException ignored) {
                    }
                    try {
                        metadataRetriever.release();
                    } catch (IOException ignored) {
                    }
                    // Example: 125000 ms gives 125 seconds and "02:05".
                    String durationFormatted = formatDuration((int) (durationLong / 1000));
                    try {
                        metadataRetriever.release();
                    } catch (IOException ignored) {
                    }
                    // The container's size is known only after layout, so the video is fitted
                    // inside it in a posted runnable.
                    int[] containerWidth = {0}, containerHeight = {0};
                    mediaViewContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            containerWidth[0] = mediaViewContainer.getWidth();
                            containerHeight[0] = mediaViewContainer.getHeight();
                            // Fits the video inside the container, keeping its aspect ratio:
                            // portrait fills the height first, landscape the width, and the other
                            // side is clamped if it overflows. Example: 720 x 1600 in 1000 x 1200
                            // gives height 1200 and width 540.
                            float aspect = (float) videoHeight[0] / videoWidth[0];
                            if (videoHeight[0] > videoWidth[0]) {
                                videoHeight[0] = containerHeight[0];
                                videoWidth[0] = (int) (videoHeight[0] / aspect);
                                if (videoWidth[0] > containerWidth[0]) {
                                    videoWidth[0] = containerWidth[0];
                                    videoHeight[0] = (int) (videoWidth[0] * aspect);
                                }
                            } else {
                                videoWidth[0] = containerWidth[0];
                                videoHeight[0] = (int) (videoWidth[0] * aspect);
                                if (videoHeight[0] > containerHeight[0]) {
                                    videoHeight[0] = containerHeight[0];
                                    videoWidth[0] = (int) (videoHeight[0] / aspect);
                                }
                            }
                            Log.d(TAG, "surfaceChanged:xczxczxczx " + videoWidth[0] + "_" + videoHeight[0] + "_" + containerWidth[0] + "+" + containerHeight[0]);
                            surfaceView.setVideoSize(containerWidth[0], containerHeight[0], videoWidth[0], videoHeight[0]);
                        }
                    });
                    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            // surfaceCreated fires after show(), by which time setDataSource below
                            // has run, so the player can be prepared then.
                            mediaPlayer[0].setDisplay(holder);
                            mediaPlayer[0].prepareAsync();
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            Log.d(TAG, "surfaceChanged: " + width + "_" + height);
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            if (mediaPlayer[0] != null) {
                                // Closing the dialog destroys the surface and releases the player;
                                // later controller calls see null and do nothing.
                                mediaPlayer[0].reset();
                                mediaPlayer[0].release();
                                mediaPlayer[0] = null;
                            }
                        }
                    });

                    // The controller drives the player only through these callbacks and is
                    // attached to the video container.
                    controller = new VideoController.VideoControllerBuilder(appContext,
                            new VideoController.VideoControllerCallback() {

                                @Override
                                public void start() {
                                    if (mediaPlayer[0] != null) {
                                        mediaPlayer[0].start();
                                        thumbnailView.setVisibility(View.GONE);
                                        isEnded[0] = false;
                                    }
                                }

                                @Override
                                public void pause() {
                                    if (mediaPlayer[0] != null) {
                                        mediaPlayer[0].pause();
                                    }
                                }

                                @Override
                                public int getDuration() {

                                    if (mediaPlayer[0] != null) {
                                        return mediaPlayer[0].getDuration();
                                    }
                                    return 0;
                                }

                                @Override
                                public int getCurrentPosition() {
                                    if (mediaPlayer[0] != null) {
                                        return mediaPlayer[0].getCurrentPosition();
                                    }
                                    return 0;
                                }

                                @Override
                                public void seekTo(int pos) {
                                    if (mediaPlayer[0] != null) {
                                        mediaPlayer[0].seekTo(pos);
                                    }
                                }

                                @Override
                                public boolean isPlaying() {
                                    if (mediaPlayer[0] != null) {
                                        return mediaPlayer[0].isPlaying();
                                    }
                                    return false;
                                }

                                @Override
                                public boolean isCompleted() {
                                    return isEnded[0];
                                }

                                @Override
                                public void release() {
                                    if (mediaPlayer[0] != null) {
                                        mediaPlayer[0].reset();
                                        mediaPlayer[0].release();
                                        mediaPlayer[0] = null;
                                    }
                                }

                                @Override
                                public int getBufferPercentage() {
                                    return 0;
                                }
                            })
                            .setVideoView(surfaceView)
                            .enableDefaults()
                            .setPauseIcon(R.drawable.bt_pause)
                            .setPlayIcon(R.drawable.bt_play)
                            .attachTo(previewDialog.findViewById(R.id.videoSurfaceContainer));
                    controller.setTimeLengthVideo(durationFormatted);
                    try {
                        // The stream type and data source must be set before prepareAsync runs in
                        // surfaceCreated; any failure here is only logged.
                        mediaPlayer[0].setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer[0].setDataSource(path);
                        mediaPlayer[0].setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                surfaceView.setVisibility(View.VISIBLE);
                                isEnded[0] = false;
                            }
                        });
                        mediaPlayer[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                isEnded[0] = true;
                            }
                        });
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Touching the video or its background shows the controls; returning false
                    // leaves the touch for other handling.
                    surfaceView.setOnTouchListener((v, event) -> onSurfaceTouch(controller, v, event));
                    videoBackground.setOnTouchListener((v, event) -> onFrameTouch(controller, v, event));
                    // The path goes into a list because the share and delete helpers take lists.
                    ArrayList<String> paths = new ArrayList<>();
                    paths.add(path);
                    // One listener serves all four buttons; onPreviewAction switches on the view
                    // id, and an id with no case, such as the close button, dismisses the dialog.
                    onClickListener = (v -> onPreviewAction(paths, previewDialog, v));
                    closeBtn.setOnClickListener(onClickListener);
                    deleteBtn.setOnClickListener(onClickListener);
                    editBtn.setOnClickListener(onClickListener);
                    shareBtn.setOnClickListener(onClickListener);
                    previewDialog.show();
                }

                private boolean onSurfaceTouch(VideoController videoController, View v, MotionEvent event) {
                    videoController.showControls();
                    return false;
                }

                private boolean onFrameTouch(VideoController videoController, View v, MotionEvent event) {
                    videoController.showControls();
                    return false;
                }

                private void onPreviewAction(ArrayList<String> paths, Dialog previewDialog, View v) {
                    switch (v.getId()) {
                        case R.id.btnSharePreview:
                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                            FileShareUtils.shareFiles(appContext, FileShareUtils.SHARE_IMAGES, paths, true);
                            break;
                        case R.id.btnEditPreview:
                            // Edit opens HomeActivity with action "Edit" in a new cleared task and
                            // closes the dialog.
                            Intent goToEditIntent = new Intent(appContext, HomeActivity.class);
                            goToEditIntent.setAction("Edit");
                            goToEditIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(goToEditIntent);
                            previewDialog.dismiss();
                            break;
                        // Delete asks for confirmation first; the dialog closes only after a
                        // successful delete, and a failure shows a toast and leaves it open.
                        case R.id.btnDeletePreview:
                            ConfirmDialog.ConfirmListener confirmListener;
                            confirmListener = new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    DeleteCallback callback = new DeleteCallback() {
                                        @Override
                                        public void deleteSuccess(boolean result, int total, ArrayList<String> uris) {
                                            if (result) {
                                                Toast.makeText(appContext, getString(R.string.xoa_thanh_cong, total), Toast.LENGTH_SHORT).show();
                                                previewDialog.dismiss();
                                            } else {
                                                Toast.makeText(appContext, getString(R.string.xoa_that_bai, total), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    };
                                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                    FileShareUtils.deleteFiles(appContext, callback, paths);
                                }

                                @Override
                                public void onCancel() {
                                }

                            };
                            ConfirmDialog.show(appContext, getString(R.string.xoa_mot_video), getString(R.string.btn_co),
                                    getString(R.string.btn_khong),
                                    confirmListener, true);
                            break;
                        default:
                            previewDialog.dismiss();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shared by a new recording without countdown and by a resume. It posts ReadyFlag(true), shows
     * the bubble's timer or hides the overlay per "setting_an_cua_so", sets recordState to 150,
     * registers shake-to-stop when enabled and sets pendingRecordRestart.
     */
    private void startRecording() {
        EventBus.getDefault().post(new ReadyFlag(true));
        boolean hidePopup = settings.getBooleanSetting("setting_an_cua_so");
        if (hidePopup) {
            hideAllViews();
            recordState = 150;
            refreshButtonIcons();
            updateNotification(false);
        } else {
            try {
                // Added back in case the countdown or a hide removed it; a duplicate add is
                // ignored.
                windowManager.addView(floatingWidget, widgetParams);
            } catch (Exception e) {

            }
            floatingWidget.timeText.setVisibility(View.VISIBLE);
            floatingWidget.hideButton.setVisibility(View.GONE);
            floatingWidget.showButton.setVisibility(View.GONE);
            recordState = 150;
            widgetState = STATE_DOCKED;
            Log.d(TAG, "changeButtonIconMenu: ");
            updateNotification(false);
            refreshButtonIcons();
            setupTouchListeners();
        }

        // The shake listener reads the setting captured here, so changing it later does not affect
        // this listener.
        boolean shakeSetting = settings.getBooleanSetting("setting_lac_dien_thoai");
        if (shakeSetting) {
            ShakeDetector.ShakeListener listener = new ShakeDetector.ShakeListener() {
                @Override
                public void onShake() {
                    if (ScreenRecorder.recording && shakeSetting) {
                        stopRecording();
                        FileShareUtils.vibratePattern(appContext);
                    }
                }
            };
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            new ShakeDetector(listener).register(sensorManager);
        }
        // Marks that a segment is now being written, which the stop handler adds to recordedFiles
        // before merging.
        pendingRecordRestart = true;

    }

    /**
     * Sets the record and home buttons on all four edge menus: 150 gives pause and stop, 152
     * resume and stop, and any other state record and home. The menus must exist, so
     * showFloatingWidget must have run.
     */
    private void refreshButtonIcons() {
        Log.d(TAG, "changeButtonIconMenu: " + recordState);
        switch (recordState) {
            case 150:
                leftMenu.recordButton.setImageResource(R.drawable.ic_btn_pause_widget);
                leftMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                topMenu.recordButton.setImageResource(R.drawable.ic_btn_pause_widget);
                topMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                rightMenu.recordButton.setImageResource(R.drawable.ic_btn_pause_widget);
                rightMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                bottomMenu.recordButton.setImageResource(R.drawable.ic_btn_pause_widget);
                bottomMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                break;
            case 152:
                Log.d(TAG, "changeButtonIconMenu: pausweee");
                leftMenu.recordButton.setImageResource(R.drawable.ic_btn_resume_widget);
                leftMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                topMenu.recordButton.setImageResource(R.drawable.ic_btn_resume_widget);
                topMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                rightMenu.recordButton.setImageResource(R.drawable.ic_btn_resume_widget);
                rightMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                bottomMenu.recordButton.setImageResource(R.drawable.ic_btn_resume_widget);
                bottomMenu.homeButton.setImageResource(R.drawable.ic_btn_stop_widget);
                break;
            default:
                leftMenu.recordButton.setImageResource(R.drawable.ic_record);
                leftMenu.homeButton.setImageResource(R.drawable.ic_home);
                topMenu.recordButton.setImageResource(R.drawable.ic_record);
                topMenu.homeButton.setImageResource(R.drawable.ic_home);
                rightMenu.recordButton.setImageResource(R.drawable.ic_record);
                rightMenu.homeButton.setImageResource(R.drawable.ic_home);
                bottomMenu.recordButton.setImageResource(R.drawable.ic_record);
                bottomMenu.homeButton.setImageResource(R.drawable.ic_home);
        }
    }

    /**
     * Counts recording seconds on its own thread and writes them to the bubble's timeText each
     * second until recordState becomes 151. While paused the count holds. Example: after 75
     * counted seconds the bubble shows "01:15".
     */
    private void startTimer() {
        // Held in an array so the thread can change it; it starts from 0 on each call.
        int[] countSecond = {0};

        new Thread() {
            @Override
            public void run() {
                super.run();
                for (; ; ) {
                    // 151, set by stopRecording or a stop report, ends the loop.
                    if (recordState == 151) {
                        break;
                    }
                    String timeText = formatDuration(countSecond[0]);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            floatingWidget.timeText.setText(timeText);
                            floatingWidget.showButton.setVisibility(View.GONE);
                            floatingWidget.hideButton.setVisibility(View.GONE);
                            floatingWidget.timeText.setVisibility(View.VISIBLE);
                        }
                    });
                    try {
                        // Each paused cycle takes about 1000 ms, blank for 400 ms and shown for
                        // 600 ms, without counting.
                        if (recordState == 152) {
                            // blink the time while paused
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    floatingWidget.timeText.setText("");
                                }
                            });
                            sleep(400);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    floatingWidget.timeText.setText(timeText);
                                }
                            });
                            sleep(600);
                        } else {
                            // Only a recording cycle advances the count, one per roughly
                            // one-second sleep.
                            sleep(1000);
                            countSecond[0]++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Formats whole seconds as mm:ss with zero padding; minutes are not wrapped into hours.
     * Examples: 5 gives "00:05", 75 gives "01:15", 3725 gives "62:05". A negative value gives
     * "00:0" followed by the number, such as "00:0-3".
     */
    public static String formatDuration(int seconds) {
        String timeText = "00:00";
        if (seconds < 60) {
            if (seconds < 10) {
                timeText = "00:0" + seconds;
            } else timeText = "00:" + seconds;
        } else {
            int minutes = seconds / 60;
            int secondsInMinute = seconds % 60;
            if (minutes < 10) {
                if (secondsInMinute < 10) {
                    timeText = "0" + minutes + ":0" + secondsInMinute;
                } else {
                    timeText = "0" + minutes + ":" + secondsInMinute;
                }
            } else {
                if (secondsInMinute < 10) {
                    timeText = minutes + ":0" + secondsInMinute;
                } else {
                    timeText = minutes + ":" + secondsInMinute;
                }
            }
        }
        return timeText;
    }


}
