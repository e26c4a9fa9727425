/*
 * A started service that drives one static ScreenRecorder from start intents and EventBus events.
 * Each start command creates the recorder if none exists and calls beginRecording, passing true
 * only when the intent action is the string "True". Events arrive only between the registration in
 * onCreate and the unregistration in onDestroy. A ReadyFlag with a true ready value starts
 * recording, a ModelHolder requests an image capture, a ConnectionFlag takes the service out of
 * the foreground, and sticky PermissionResult codes stop the recorder. On Lollipop and later,
 * stopping nulls the static field, so the next start command builds a fresh recorder.
 */
package com.welsalor.screenrecorder.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ModelHolder;
import com.welsalor.screenrecorder.model.state.ReadyFlag;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.ConnectionFlag;
import com.welsalor.screenrecorder.model.state.PermissionResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ServiceRecoder extends Service {

    private static final int NOTIFICATION_ID = 10;
    private static final String NOTIFICATION_TAG = "Notification";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_PLAY = "action_play";

    public static final int CODE_RECORD = 160;
    public static final int CODE_STOP = 161;
    public static final int CODE_PAUSE = 162;

    /**
     * Static, so every instance of this service shares it, and it outlives a destroyed instance
     * until stopRecording clears it.
     */
    static ScreenRecorder recorder;
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    RemoteViews remoteViews;
    Context appContext;
    boolean recording = false;
    boolean paused = false;


    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here is what triggers delivery of any pending sticky PermissionResult to
        // onRecorderCommand.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        appContext = getApplicationContext();
        Log.d("checkStopRecoder", "checkStopRecoder: 444444444440");
        // Every branch reduces to the same two steps: make sure a recorder exists, then call
        // beginRecording with true only for the action "True"; a null intent counts as false.
        if (intent != null) {
            // equals is called on the literal, so a null action simply yields false.
            if ("True".equals(intent.getAction())) {
                if (recorder != null) {
                    recorder.beginRecording(true);
                } else {
                    recorder = new ScreenRecorder(appContext);
                    recorder.beginRecording(true);
                }
            } else if (recorder != null) {
                recorder.beginRecording(false);
            } else {
                recorder = new ScreenRecorder(appContext);
                recorder.beginRecording(false);
            }
        } else {
            if (recorder != null)
                recorder.beginRecording(false);
            else {
                recorder = new ScreenRecorder(appContext);
                recorder.beginRecording(false);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Does nothing below Lollipop. Otherwise it stops only while the static
     * ScreenRecorder.recording flag is set, but clears the recorder either way, so a recorder must
     * exist whenever that flag is true.
     */
    private void stopRecording(boolean save) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.d("TranferStopRecoder", "stopRecoder: ");
            if (ScreenRecorder.recording) {
                recorder.stopRecording(save);
            }
            recorder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStopNotification(ConnectionFlag flag) {
        if (flag != null) {
            // Any non-null ConnectionFlag removes the foreground notification; the flag's contents
            // are ignored and the service keeps running.
            stopForeground(true);
        }

    }

    /**
     * Sticky, so a result posted before this service registered is delivered on register. With a
     * recorder, 151 stops without saving and 152 stops and saves. Each of those events is then
     * removed so a later registration does not replay it; other codes stay sticky. Without a
     * recorder, 150 clears the recording flag, and 151 asks again through a sticky
     * PermissionRequest with CODE_STOP.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRecorderCommand(PermissionResult flag) {
        Log.d("checkStopRecoder", "checkStopRecoder: 0000000000000");
        if (flag != null) {
            int resultCode = flag.getRecordState();
            if (recorder != null) {
                switch (resultCode) {
                    case 151:
                        if (recorder != null) {
                            stopRecording(false);
                        }
                        EventBus.getDefault().removeStickyEvent(flag);
                        break;
                    case 152:
                        if (recorder != null) {
                            stopRecording(true);
                        }
                        EventBus.getDefault().removeStickyEvent(flag);
                        break;
                    default:
                        break;
                }
            } else {
                if (resultCode == 150) {
                    recording = false;
                }
                if (resultCode == 151) {
                    // Posted sticky, so a subscriber that registers after this still receives the
                    // stop request.
                    EventBus.getDefault().postSticky(new PermissionRequest(CODE_STOP, false));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStartEvent(ReadyFlag flag) {
        if (flag != null) {
            // A false ready value is ignored; a true one requires a recorder to exist already.
            if (flag.getReady()) {
                recorder.startRecording();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClickCapture(ModelHolder capture) {
        Log.d("3333333", "checkClickCapture: ");
        // Only the event is null-checked; a recorder must already exist.
        if (capture != null) {
            // The holder's callback is passed straight to captureImage.
            recorder.captureImage(capture.getCallback());
        }
    }


}
