/*
 * A started service that acts on one image URI carried as the intent data. For the share action it
 * hands the URI to FileShareUtils and stops. For the delete action it deletes the file, shows a
 * success or failure toast on the main thread, and then stops. After either of these, and for any
 * other non-null action, it posts LockFlag(true) on EventBus. Binding is not supported.
 */
package com.welsalor.screenrecorder.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.model.state.LockFlag;

import io.nein.chatrecorder.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ServiceHandlingCapture extends Service {

    public static final String ACTION_SHARE_IMAGE = "share_image";
    public static final String ACTION_DELETE_IMAGE = "delete_image";

    Context appContext;

    public ServiceHandlingCapture() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        Log.d("vah", "onStartCommand: " + action);
        // Refreshed on each start; the delete callback reads this field later when it shows its
        // toasts.
        appContext = getApplicationContext();
        if (action != null) {
            if (action.equals(ACTION_SHARE_IMAGE)) {
                List<String> paths = new ArrayList<>();
                Uri uri = intent.getData();
                if (uri != null) {
                    paths.add(uri.toString());
                    Log.d("vah", "onStartCommand: " + paths.get(0));
                    // Replaces the process-wide StrictMode VM policy with one that detects
                    // nothing, so handing a file URI to another app is not flagged.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    FileShareUtils.shareFiles(appContext, FileShareUtils.SHARE_IMAGES, paths, true);
                    // The service stops only when a URI was present; a share action without data
                    // leaves it running.
                    stopSelf();
                }
            }

            // A separate if rather than else-if, but an action can equal at most one of the two
            // constants.
            if (action.equals(ACTION_DELETE_IMAGE)) {
                List<String> availablePaths = new ArrayList<>();

                if (intent.getData() != null) {
                    availablePaths.add(intent.getDataString());

                    // The toast and stopSelf are posted to the main looper whatever thread invokes
                    // the callback, and the service stops only once this callback has run.
                    DeleteCallback deleteCallback = new DeleteCallback() {
                        @Override
                        public void deleteSuccess(boolean success, int count, ArrayList<String> deletedPaths) {
                            // run on ui thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        Toast.makeText(appContext, getString(R.string.xoa_thanh_cong, count), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(appContext, getString(R.string.xoa_that_bai, count), Toast.LENGTH_SHORT).show();
                                    }
                                    stopSelf();
                                }
                            });
                        }
                    };
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    FileShareUtils.deleteFiles(appContext, deleteCallback, availablePaths);
                }
            }
            // Posted for every non-null action, even one that matched neither branch or had no
            // data.
            EventBus.getDefault().post(new LockFlag(true));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static void showMessage(Context context, String mess) {

    }
}
