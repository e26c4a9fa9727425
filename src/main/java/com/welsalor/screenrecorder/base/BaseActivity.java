/*
 * Base activity that asks for storage, recording, overlay and screen-capture access. It reports
 * each outcome to one ActivityResultCallback as a RESULT_ type, an accepted flag and an optional
 * intent. Each prompt that hands off to system UI first posts HiddenFlag(true) on the default
 * EventBus, and onRequestPermissionsResult and onActivityResult post HiddenFlag(false) when
 * control returns. A caller sets the callback with setCallback, calls a request method, and reads
 * the answer in onResult rather than from a return value. A granted capture intent is also cloned
 * into ScreenCapturer and ScreenRecorder, and subclasses supply initViews and onClick.
 */
package com.welsalor.screenrecorder.base;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.welsalor.screenrecorder.ads.MyBaseActivityWithAds;
import com.welsalor.screenrecorder.model.capture.ScreenCapturer;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.HiddenFlag;

import io.nein.chatrecorder.R;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseActivity extends MyBaseActivityWithAds implements View.OnClickListener {
    /**
     * REQUEST_ codes are passed to the system and come back in the result methods. RESULT_ values
     * are the types handed to the callback.
     */
    public static final int REQUEST_RECORD_PERMISSIONS = 102;
    public static final int REQUEST_OVERLAY = 123;
    public static final int REQUEST_CAPTURE = 141;
    public static final int REQUEST_STORAGE_PERMISSION = 101;

    public static final int RESULT_RECORD_PERMISSION = 80;
    public static final int RESULT_OVERLAY = 81;
    public static final int RESULT_CAPTURE = 82;
    public static final int RESULT_STORAGE = 83;

    /**
     * Only the capture result checks this for null. Every other reporting path calls it directly,
     * so it must be set before any request method runs.
     */
    BaseActivity.ActivityResultCallback callback;
    /**
     * Holds the tab passed to requestStoragePermission, and stays -10 until that method is called.
     */
    protected int pendingTab = -10;

    public void setCallback(BaseActivity.ActivityResultCallback callback) {
        this.callback = callback;
    }

    static MediaProjectionManager projectionManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract void initViews();

    /**
     * Does nothing below API 23, or when read storage, audio and camera are all held, and in those
     * cases reports nothing. Otherwise the dialog's positive button requests the permissions and
     * its negative button reports RESULT_RECORD_PERMISSION as denied.
     */
    protected void showPermissionRationale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.thong_bao));
                builder.setMessage(getString(R.string.yeu_cau_quyen_lan_dau));
                builder.setPositiveButton(getString(R.string.dong_y), this::requestAllPermissions);
                builder.setNegativeButton(getString(R.string.huy), this::onRecordPermissionDenied);
                builder.show();

            }
        }
    }

    /**
     * Asks for write storage as well, but onRequestPermissionsResult judges the outcome on read
     * storage, audio and camera only. The HiddenFlag(true) posted here is matched by the false
     * posted there.
     */
    private void requestAllPermissions(DialogInterface dialog, int which) {
        EventBus.getDefault().post(new HiddenFlag(true));
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, REQUEST_RECORD_PERMISSIONS);

    }

    private void onRecordPermissionDenied(DialogInterface dialog, int which) {
        callback.onResult(RESULT_RECORD_PERMISSION, false, null);
    }

    /**
     * Below API 23 permissions are granted at install time, so true is returned without checking.
     */
    protected boolean hasRecordPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Checks read storage only; write storage is not looked at.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * On API 23 and up without overlay access, the overlay explanation is shown instead. Once
     * overlay access is held it is reported as granted, as after asking; below API 23 it moves on
     * to the record-permission rationale.
     */
    protected void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_permisstion_draw);
                // The width is set on the window attributes before show so that the dialog spans
                // the screen.
                dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;
                dialog.setCanceledOnTouchOutside(false);
                TextView btnDongYDraw = dialog.findViewById(R.id.btnDongYDraw);
                TextView btnHuyDraw = dialog.findViewById(R.id.btnHuyDraw);
                btnDongYDraw.setOnClickListener((view) -> openOverlaySettings(dialog, view));
                btnHuyDraw.setOnClickListener((view) -> onOverlayDismissed(dialog, view));
                // Showing a dialog on a finishing activity can fail with a bad window token, so
                // the dialog is skipped, and then no result is reported.
                if (!isFinishing()) {
                    dialog.show();
                }

            } else {
                callback.onResult(RESULT_OVERLAY, true, null);
            }
        } else {
            showPermissionRationale(this);
        }
    }

    /**
     * Opens the settings screen for this app through a URI built from the packaged string resource
     * and the package name. Its outcome is read in onActivityResult under REQUEST_OVERLAY.
     */
    private void openOverlaySettings(Dialog dialog, View view) {
        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse(getString(R.string.packaged, getPackageName()))), REQUEST_OVERLAY);
        dialog.dismiss();
    }

    private void onOverlayDismissed(Dialog dialog, View view) {
        dialog.dismiss();
        callback.onResult(RESULT_OVERLAY, false, null);
    }

    /**
     * Shows the prompt on any API level, but the positive button's requestPermissions call needs
     * API 23. onRequestPermissionsResult reports the storage outcome only on API 23 and up.
     */
    protected void requestStoragePermission(int pendingTab) {
        // The caller's tab is kept in pendingTab before the prompt is shown.
        this.pendingTab = pendingTab;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.thong_bao));
        builder.setMessage(getString(R.string.yeu_cau_nhac_lai_doc_ghi_file));
        builder.setPositiveButton(getString(R.string.dong_y), new DialogInterface.OnClickListener() {
            @RequiresApi(api = 23)
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new HiddenFlag(true));
                BaseActivity.this.requestPermissions(new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
            }
        });
        // Refusing in this dialog reports RESULT_STORAGE as denied without asking the system.
        builder.setNegativeButton(getString(R.string.huy), this::onStorageDenied);
        if (!isFinishing()) {
            builder.show();
        }
    }

    private void onStorageDenied(DialogInterface dialog, int which) {
        callback.onResult(RESULT_STORAGE, false, null);
    }

    /**
     * showConfirmation true first shows an in-app confirmation, and the system capture prompt
     * opens only after its button is tapped. showConfirmation false opens the system prompt at
     * once.
     */
    protected void requestScreenCapture(MediaProjectionManager projectionManager, Intent intent, boolean showConfirmation) {
        if (showConfirmation == true) {
            Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_confirm_capture);
            dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

            ImageView imgCfCapture = dialog.findViewById(R.id.imgCfCapture);

            TextView btnYesCfCapture = dialog.findViewById(R.id.btnYesCfCapture);
            btnYesCfCapture.setOnClickListener((view) -> startScreenCapture(dialog, intent, view));

            // The explanatory image follows the device's default language: vi gets one drawable
            // and every other language gets the other.
            String currentLanguage = Locale.getDefault().getLanguage();
            Log.d("âs", "showRequestCapture: " + currentLanguage);
            if (currentLanguage.equals("vi")) {
                imgCfCapture.setImageResource(R.drawable.img_capture_agian_vi);
            } else {
                imgCfCapture.setImageResource(R.drawable.img_capture_agian_en);
            }
            // This dialog can be cancelled by an outside touch or by Back, and either one reports
            // RESULT_CAPTURE as denied through onCaptureDenied.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(this::onCaptureDenied);
            if (!isFinishing()) {
                dialog.show();
            }
        } else {
            EventBus.getDefault().post(new HiddenFlag(true));
            // The system's answer arrives in onActivityResult under REQUEST_CAPTURE.
            startActivityForResult(intent, REQUEST_CAPTURE);
            Log.d("##%", "onClick:2222 ");
        }


    }

    private void startScreenCapture(Dialog dialog, Intent intent, View view) {
        // dismiss does not fire the cancel listener, so continuing from here does not also report
        // a denial.
        dialog.dismiss();
        EventBus.getDefault().post(new HiddenFlag(true));
        Log.d("ooooooooooooooooo", "onClick: ");
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    private void onCaptureDenied(DialogInterface dialog) {
        callback.onResult(RESULT_CAPTURE, false, null);
    }

    /**
     * HiddenFlag(false) is posted for every request code. Outcomes are judged by checking the
     * permissions again rather than reading grantResults, so a permission held from earlier counts
     * as granted. Below API 23, or for any other request code, no callback is made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EventBus.getDefault().post(new HiddenFlag(false));

        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                    PackageManager.PERMISSION_GRANTED) {
                       callback.onResult(RESULT_STORAGE, true, null);

                    } else {
                         callback.onResult(RESULT_STORAGE, false, null);
                    }
                }
                break;
            }
            case REQUEST_RECORD_PERMISSIONS: {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        callback.onResult(RESULT_RECORD_PERMISSION, true, null);
                    } else {
                        callback.onResult(RESULT_RECORD_PERMISSION, false, null);
                    }
                }
                break;
            }
        }
    }

    /**
     * HiddenFlag(false) is posted for every returning request, including ones a subclass starts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        EventBus.getDefault().post(new HiddenFlag(false));

        // Overlay access is judged by canDrawOverlays, not by resultCode, and a denial also shows
        // a long toast.
        if (requestCode == REQUEST_OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Toast.makeText(this, getString(R.string.toast_draw), Toast.LENGTH_LONG).show();
                callback.onResult(RESULT_OVERLAY, false, intent);
            } else {
                callback.onResult(RESULT_OVERLAY, true, intent);

            }
        }
        if (requestCode == REQUEST_CAPTURE && callback != null) {
            // Capture counts as granted only with RESULT_OK and a non-null intent.
            if (resultCode == RESULT_OK && intent != null) {

              callback.onResult(RESULT_CAPTURE, true, intent);


                // The callback runs before these clones are stored, so any code it runs
                // synchronously still sees the holders' earlier intents. Each holder gets its own
                // copy, separate from the intent passed to the callback.
                ScreenCapturer.setResultData((Intent) intent.clone());
                ScreenRecorder.setProjectionIntent((Intent) intent.clone());

            } else {
                callback.onResult(RESULT_CAPTURE, false, intent);
            }
        }
    }


    /**
     * type is one of the RESULT_ values. intent is the returned data for overlay and capture
     * results, and null for the others.
     */
    public interface ActivityResultCallback {
        void onResult(int type, boolean accept, Intent intent);
    }


    /**
     * The activity is its own click listener, and each subclass dispatches clicks by view.
     */
    @Override
    public abstract void onClick(View v);
}
