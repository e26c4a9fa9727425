/*
 * Records the screen to an MPEG-4 file and saves PNG screenshots through a MediaProjection.
 * beginRecording reads the audio setting and calls checkPermissionsAndStart, which sends missing
 * runtime permissions to ActivityRequestPermission and resumes in onPermissionResult.
 * createMediaProjection then gets the projection, either from a stored consent intent or by
 * prompting, and posts a sticky PermissionRequest event. startRecording needs that projection: it
 * configures the MediaRecorder and attaches two virtual displays, one feeding the recorder and one
 * feeding the ImageReader that captureImage reads. stopRecording tears down the recorder, displays
 * and projection and posts the result.
 */
package com.welsalor.screenrecorder.model.recorder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.callback.ActivityResultCallback;
import com.welsalor.screenrecorder.base.callback.RequestResultCallback;
import com.welsalor.screenrecorder.base.callback.ScreenshotCallback;
import com.welsalor.screenrecorder.model.state.ActivityResult;
import com.welsalor.screenrecorder.model.state.ConnectionFlag;
import com.welsalor.screenrecorder.model.state.PermissionRequest;
import com.welsalor.screenrecorder.model.state.PlaylistEntry;
import com.welsalor.screenrecorder.model.state.TextItem;
import com.welsalor.screenrecorder.service.ServiceRecoder;
import com.welsalor.screenrecorder.view.activity.ActivityRequestPermission;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements RequestResultCallback so that it can travel inside the PlaylistEntry event to the
 * permission activity and be called back in onPermissionResult.
 */
@RequiresApi(api = 21)
public class ScreenRecorder implements RequestResultCallback {
    public static String TAG = "RecoderScreen";
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Static, so every instance shares it. createMediaProjection sets it and stopRecording stops
     * and nulls it; postCaptureResult treats null as a failed start.
     */
    public static MediaProjection projection;
    WindowManager windowManager;
    private static final int DEFAULT_VALUE = 1;
    private static final SparseIntArray rotationDegrees = new SparseIntArray();
    /**
     * Set true only after mediaRecorder.start() returns. While it is false, stopRecording skips
     * all teardown.
     */
    public static boolean recording = false;
    private MediaProjectionManager projectionManager;
    private VirtualDisplay virtualDisplay;
    private VirtualDisplay mirrorDisplay;
    private ImageReader imageReader;
    private Context context;
    private AppSettings settings;
    boolean recordAudio;
    /**
     * Static but assigned in the constructor, so each new instance replaces the recorder that
     * every instance uses.
     */
    private static MediaRecorder mediaRecorder;
    /**
     * Cached screen-capture consent result. While it is non-null, createMediaProjection builds a
     * projection from it without showing the system prompt.
     */
    static Intent projectionIntent = null;
    /**
     * Rewritten by configureRecorder at every recording start with a freshly generated file name.
     */
    public static String outputPath = "";
    /**
     * The resume flag of a start that waits for the permission prompt, for onPermissionResult.
     */
    private boolean pendingResume;

    static {
        rotationDegrees.append(0, 90);
        rotationDegrees.append(1, 0);
        rotationDegrees.append(2, 270);
        rotationDegrees.append(3, 180);
    }

    public ScreenRecorder(Context context) {
        this.context = context;
        settings = new AppSettings(context);
        // Runs after settings is created because it reads a setting.
        loadScreenSize();
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mediaRecorder = new MediaRecorder();

        // On a recorder error, the setting is turned on so that later loadScreenSize calls drop
        // one pixel row. The current height shrinks at once. ConnectionFlag(true) is posted
        // immediately, and the error text is posted from a background thread about one second
        // later.
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                settings.putBooleanSetting("setting_custom_tai_tho", true);
                screenHeight--;
                EventBus.getDefault().post(new ConnectionFlag(true));

                new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new TextItem("Error recoder: "+what + "_" + extra));
                    }
                }.start();
            }
        });

    }

    /**
     * On API 23 and up, it lists WRITE_EXTERNAL_STORAGE if not granted, and RECORD_AUDIO only when
     * audio is on and not granted. An empty list goes straight to createMediaProjection. Example:
     * audio off and storage granted gives an empty list, so no prompt is shown. Below API 23,
     * runtime checks are skipped entirely.
     */
    public void checkPermissionsAndStart(boolean resume) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();

            if (recordAudio && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.isEmpty()) {
                createMediaProjection(resume);
            } else {
                pendingResume = resume;
                // Sticky, so ActivityRequestPermission, started on the next lines, still receives
                // the request list and this callback after it registers.
                EventBus.getDefault().postSticky(new PlaylistEntry(REQUEST_CODE_PERMISSION, permissions, this));
                Intent permissionIntent = new Intent(context, ActivityRequestPermission.class);
                // NEW_TASK is required because the context may not be an Activity. CLEAR_TASK
                // starts that task fresh.
                permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(permissionIntent);
            }
        } else {
            createMediaProjection(resume);

        }
    }

    /**
     * Lets a caller supply a stored consent result so that later starts skip the capture prompt.
     */
    public static void setProjectionIntent(Intent intent) {
        projectionIntent = intent;
    }

    /**
     * With no projection, code 161 and false are posted on the caller's thread. Otherwise code 160
     * with resume is posted from a new thread. Both posts are sticky, so a subscriber that
     * registers later still gets them.
     */
    private void postCaptureResult(boolean resume) {
        if (projection == null) {
            EventBus.getDefault().postSticky(new PermissionRequest(ServiceRecoder.CODE_STOP, false));
            return;
        }

        new Thread() {
            @Override
            public void run() {
                super.run();
                EventBus.getDefault().postSticky(new PermissionRequest(ServiceRecoder.CODE_RECORD, resume));
            }
        }.start();

    }

    /**
     * The order matters. configureRecorder prepares the recorder, and only a prepared recorder
     * with a SURFACE source yields the surface that createVirtualDisplay needs. Only then can
     * start() run. Any exception is printed and recording stays false.
     */
    public void startRecording() {
        try {
            configureRecorder();
            createVirtualDisplay();
            Log.d(TAG, "run: ");
            mediaRecorder.start();
            Log.d(TAG, "run: àasfasfasfasfasf");
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no cached intent, it posts the system capture intent as a sticky ActivityResult with
     * request code 130 and opens ActivityRequestPermission. On OK, the result is cached and a
     * projection is made from a clone of it. On refusal only a toast is shown and no event is
     * posted. With a cached intent, the projection is made directly; if that throws, it is only
     * logged and no event is posted.
     */
    private void createMediaProjection(boolean resume) {
        Log.d("##%", "createMediaProject: ");
        if (projectionIntent == null) {

            Log.d(TAG, "createMediaProject: nulllllll");
            Intent intent = projectionManager.createScreenCaptureIntent();
            ActivityResultCallback activityResultCallback = new ActivityResultCallback() {
                @Override
                public void onActivityResult(boolean isOk, int requestCode, Intent data) {
                    if (isOk) {
                        Log.d(TAG, "onRespontCapture: ");
                        projectionIntent = data;

                        // A clone is handed to getMediaProjection, so the cached intent object is
                        // not itself passed on.
                        projection = projectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) projectionIntent.clone());
                        Log.d("recoder", "onRespontCapture: ");
                        postCaptureResult(resume);
                    } else {
                        Toast.makeText(context, context.getString(R.string.not_enable_capture), Toast.LENGTH_LONG).show();

                    }
                }
            };
            EventBus.getDefault().postSticky(new ActivityResult(intent, 130, activityResultCallback));
            Intent permissionIntent = new Intent(context, ActivityRequestPermission.class);
            permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(permissionIntent);
        } else {
            try {
                projection = projectionManager.getMediaProjection(Activity.RESULT_OK, projectionIntent);
                postCaptureResult(resume);
            } catch (Exception e) {
                Log.e("devlog", "crash: " + e.getMessage());
            }
        }

    }

    public void beginRecording(boolean resume) {
        Log.d("checkStopRecoder", "startRecord: ");
        // Read fresh on every start, because it decides whether RECORD_AUDIO is requested and
        // whether configureRecorder sets an audio source.
        recordAudio = settings.getBooleanSetting("setting_ghi_am");

        checkPermissionsAndStart(resume);
    }

    /**
     * Errors and exceptions from stop() are caught, so the teardown below always runs. The
     * projection is then stopped and nulled, so the next start must obtain a new one. save true
     * posts CODE_PAUSE and false posts CODE_STOP. recording ends up false in every case.
     */
    public void stopRecording(boolean save) {
        if (isRecording()) {
            try {
                Log.d(TAG, "So far so good, but if you don't see this just pull your hair ...");
                mediaRecorder.stop();
                Log.d(TAG, "Media recorder stopped.");
            } catch (Error exp) {
                Log.d(TAG, "So there was an error ...");
                exp.printStackTrace();
                Log.d(TAG, "Did you get what that error was?");
            } catch (Exception exp) {
                Log.d(TAG, "So there was some kind of an exception.");
                exp.printStackTrace();
                Log.d(TAG, "Did you get what the exception was?");
            } finally {
                Log.d(TAG, "Leaving the black hole.");

            }

            // reset() returns the recorder to its initial state so that configureRecorder can set
            // it up again on the next start.
            mediaRecorder.reset();
            virtualDisplay.release();
            mirrorDisplay.release();
            projection.stop();
            projection = null;

            if (save){
                EventBus.getDefault().postSticky(new PermissionRequest(ServiceRecoder.CODE_PAUSE,save));
            }else {
                EventBus.getDefault().postSticky(new PermissionRequest(ServiceRecoder.CODE_STOP,save));
            }

        }
        recording = false;
    }

    public void loadScreenSize() {
        Point size = new Point();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        // Example: with a display size of 1080x2340 and the setting below turned on, the recording
        // is 1080x2339.
        screenWidth = size.x;
        screenHeight = size.y;
        // with the custom notch setting on, record one pixel row less
        if (settings.getBooleanSetting("setting_custom_tai_tho")) {
            screenHeight--;
        }
    }



    /**
     * createImageReader runs first because its surface is needed for the second display. Density
     * comes from the resolution setting with every "p" removed, so "720p" gives 720. A non-numeric
     * value throws NumberFormatException before the try. Both displays use the same size, one
     * rendering into the recorder and one into the ImageReader.
     */
    public void createVirtualDisplay() {
        int densityDpi;
        createImageReader();
        densityDpi = Integer.valueOf(settings.getStringSetting("setting_do_phan_giai").replaceAll("p", "").trim());
        try {
            Log.d(TAG, "createVirturalDisplay: 1234321");
            virtualDisplay = projection.createVirtualDisplay(TAG, screenWidth,
                    screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    mediaRecorder.getSurface(), null, null);
            mirrorDisplay = projection.createVirtualDisplay(TAG, screenWidth,
                    screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(), null, null);
            Log.d(TAG, "createVirturalDisplay: gdasgshgryreywey");
        } catch (Exception e) {
            Log.d(TAG, "createVirturalDisplay: ");
            // startRecording catches it and leaves recording false, as for any other failure.
            throw e;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * MediaRecorder requires this order: sources, then output format, then output file, encoders,
     * size, bit rate and frame rate, then prepare(). The audio source and audio encoder are set
     * only when recordAudio is true.
     */
    public void configureRecorder() {
        if (recordAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        }

        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

        // An empty file is created if missing. An IOException from createNewFile is ignored, and
        // setOutputFile still receives the path.
        outputPath = AppSettings.createFileName(context, AppSettings.TYPE_RECORDER);
        File file = new File(outputPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
            }
        }
        mediaRecorder.setOutputFile(outputPath);


        if (recordAudio) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoSize(screenWidth, screenHeight);


        // When the quality setting is not the automatic entry, its first space-separated token is
        // read as megabits. Example: "8 Mbps" gives 8 × 1024 × 1024 = 8388608 bps. The automatic
        // entry keeps 3, which gives 3145728 bps.
        String stringQuality = settings.getStringSetting("setting_chat_luong");
        int bitRate = 3;

        if (!stringQuality.equals(context.getString(R.string.tu_dong))) {
            bitRate = Integer.valueOf(stringQuality.trim().split(" ")[0].trim());
        }

        mediaRecorder.setVideoEncodingBitRate(bitRate * 1024 * 1024);
        int frameRate = 30;

        String stringFps = settings.getStringSetting("setting_fps");
        // The fps setting is used only when it is not the automatic entry and the quality string
        // does not contain both "Tự" and "Au". Example: "60p" gives 60. Otherwise the rate stays
        // at 30.
        if (!stringFps.equals(context.getString(R.string.tu_dong)) && (!stringQuality.contains("Tự") || !stringQuality.contains("Au"))) {
            frameRate = Integer.valueOf(stringFps.replaceAll("p", "").trim());
        }
        mediaRecorder.setVideoFrameRate(frameRate);

        // A failed prepare is only printed. startRecording continues and will fail at a later
        // step.
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "initMediaRecoder: " + frameRate + "___" + bitRate);
    }

    public boolean isRecording() {
        return recording;
    }


    /**
     * Both arguments are ignored. The same permissions as checkPermissionsAndStart are checked
     * again. If all are granted, the start resumes with the saved pendingResume flag; otherwise a
     * toast is shown. Below API 23 nothing happens.
     */
    @Override
    public void onPermissionResult(boolean result, int requestType) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d("##%", "onRequestPermissionsResult:eeeee " + result);

            boolean allGranted = true;
            if (recordAudio && context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }

            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }

            if (allGranted) {
                Log.d(TAG, "onSuccsee: ");
                createMediaProjection(pendingResume);

            } else {

                Toast.makeText(context, context.getString(R.string.not_enable_capture), Toast.LENGTH_LONG).show();

            }
        }
    }

    private void createImageReader() {
        // Holds at most one image, so saveBitmap must close each frame before the reader can
        // deliver another. RGBA_8888 matches the byte layout that ARGB_8888 bitmaps copy from a
        // buffer.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);

    }

    public void captureImage(ScreenshotCallback screenshotCallback) {
        Log.d(TAG, "captureImage:3333333 ");

        // Returns null when no new frame has arrived. In that case the callback is never called.
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            saveBitmap(image, screenshotCallback);

            Log.d(TAG, "captureImage: true");
        }
        Log.d(TAG, "captureImage: 333333332523523523532");
    }

    private void saveBitmap(Image image, ScreenshotCallback screenshotCallback) {
        String filePath;
        Bitmap bitmap = null;
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Each row may be padded past the visible pixels. Example: width 1080, pixelStride 4 and
        // rowStride 4352 give rowPadding 32. The bitmap is then 1088 pixels wide, and the next
        // crop trims it back to 1080.
        int rowPadding = rowStride - pixelStride * width;
        bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        image.close();

        if (bitmap != null) {
            try {
                File fileImage;
                filePath = AppSettings.createFileName(context, AppSettings.TYPE_SCREENSHOT);

                Log.d("sfas", "save: " + filePath);
                fileImage = new File(filePath);
                if (!fileImage.exists()) {
                    fileImage.createNewFile();
                }
                try (FileOutputStream out = new FileOutputStream(fileImage)) {
                    // PNG is lossless, so the quality value of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                }

                // The media scanner broadcast makes the new file visible to gallery apps. The
                // callback then receives true and the path. On an I/O failure it receives false
                // and null instead.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(Uri.fromFile(fileImage));
                context.sendBroadcast(mediaScanIntent);
                screenshotCallback.onScreenshotResult(true, filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                screenshotCallback.onScreenshotResult(false, null);
            } catch (IOException e) {
                screenshotCallback.onScreenshotResult(false, null);
                e.printStackTrace();
            }
        }
    }

}
