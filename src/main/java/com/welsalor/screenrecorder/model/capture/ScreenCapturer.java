/*
 * Takes one screenshot of the default display through MediaProjection and saves it as a PNG. After
 * the constructor reads the display size and builds an ImageReader, startCapture gets a
 * projection, either an existing one or through requestProjection. requestProjection uses the
 * static grant intent, a grant saved in AppSettings, the recorder's projection while recording, or
 * a permission activity whose result arrives through a sticky EventBus ActivityResult.
 * createVirtualDisplay mirrors the screen into the reader and schedules acquireImage, which
 * retries until a frame arrives. saveImage then writes the file, reports through
 * ScreenshotCallback, and tears down the display and projection.
 */
package com.welsalor.screenrecorder.model.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.callback.ActivityResultCallback;
import com.welsalor.screenrecorder.base.callback.RequestResultCallback;
import com.welsalor.screenrecorder.base.callback.ScreenshotCallback;
import com.welsalor.screenrecorder.model.recorder.ScreenRecorder;
import com.welsalor.screenrecorder.model.state.ActivityResult;
import com.welsalor.screenrecorder.view.activity.ActivityRequestPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class ScreenCapturer {

    public static String TAG = "CaptureScreen";

    /**
     * Read once from the default display in the constructor; the reader and the virtual display
     * both use these values, so frames match the reader's size.
     */
    private int screenWidth, screenHeight, densityDpi;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;
    ScreenshotCallback callback;
    Context context;

    public ScreenCapturer(Context context, ScreenshotCallback callback) {
        this.callback = callback;
        this.context = context;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        densityDpi = dm.densityDpi;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        createImageReader();
    }

    /**
     * Waits 5 ms and then calls startCapture again. The projection is still set at that point, so
     * the call goes to createVirtualDisplay, which reuses the display and waits another 200 ms,
     * about 205 ms per retry.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void retryCaptureLater() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> restartCapture(), 5L);
    }

    private void restartCapture() {
        startCapture();
    }

    //create ImageReader with PixelFormat.RGBA_8888 (4 bytes/pixel), holding at most one image
    private void createImageReader() {
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 1);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void startCapture() {
        // mediaProjection is set only between obtaining a projection and the end of a save, which
        // clears it.
        if (mediaProjection != null) {
            createVirtualDisplay();
        } else
            requestProjection();
    }

    /**
     * Static, so the grant result carries across instances; it is set by setResultData or by the
     * permission callback below and is never cleared in this class.
     */
    private static Intent projectionIntent;

    public static void setResultData(Intent data) {
        Log.d("cbf", "setResultData: ");
        projectionIntent = data;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void requestProjection() {


        // With no grant held in memory, a grant saved by AppSettings is tried first; it is kept as
        // the static intent and a copy is handed to getMediaProjection.
        if (projectionIntent == null) {
            Intent savedIntent = AppSettings.getIntentCapture(context);
            if (savedIntent != null) {
                Log.d(TAG, "khacs nulll: "+" true");
                projectionIntent = savedIntent;
                mediaProjection = getProjectionManager().
                        getMediaProjection(Activity.RESULT_OK, (Intent) savedIntent.clone());
                createVirtualDisplay();
            } else {
                Log.d(TAG, "khacs nulll: "+" false");

                // Without any stored grant, the system capture intent is packed into a sticky
                // ActivityResult together with a callback; posting it sticky lets a subscriber
                // that registers after the post still receive it.
                Intent captureIntent = getProjectionManager().createScreenCaptureIntent();
                ActivityResultCallback callback = new ActivityResultCallback() {
                    @Override
                    public void onActivityResult(boolean granted, int requestCode, Intent resultData) {
                        // On denial nothing happens: no projection is made and no screenshot
                        // result is reported.
                        if (granted) {

                            projectionIntent = resultData;

                            mediaProjection = getProjectionManager().
                                    getMediaProjection(Activity.RESULT_OK, (Intent) resultData.clone());

                            createVirtualDisplay();
                        }
                    }
                };

                Intent intent = new Intent(context, ActivityRequestPermission.class);
                // NEW_TASK is required to start an activity from a context that is not an
                // activity; CLEAR_TASK makes the permission activity the only one in its task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);

                EventBus.getDefault().postSticky(new ActivityResult(captureIntent, RequestResultCallback.REQUEST_CODE_SCREEN_CAPTURE, callback));
            }
        } else {

            // While the recorder is running, its projection is borrowed instead of creating a
            // second one from the same grant; saveImage later leaves that projection running.
            if (ScreenRecorder.recording) {

                mediaProjection = ScreenRecorder.projection;
                createVirtualDisplay();

            }else {
                mediaProjection = getProjectionManager().
                        getMediaProjection(Activity.RESULT_OK, projectionIntent);
                createVirtualDisplay();

            }

        }


    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaProjectionManager getProjectionManager() {
        return (MediaProjectionManager) context.
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createVirtualDisplay() {

        // The name gets a random suffix from 0 to 999, for example screen-mirror417.
        String name = "screen-mirror";
        int rand = new Random().nextInt(1000);

        // An instance keeps one virtual display until a save releases it; later calls reuse it and
        // just schedule another acquire.
        if (virtualDisplay==null){
            // AUTO_MIRROR shows the default display's content, and frames go to the reader's
            // surface with no display callback or handler.
            virtualDisplay = mediaProjection.createVirtualDisplay(name + rand, screenWidth, screenHeight, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        }


        // The 200 ms delay gives the new display time to push a first frame into the reader before
        // acquireImage checks it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                acquireImage();

            }
        }, 200);

    }



    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void acquireImage() {

        // acquireLatestImage returns null when no new frame is queued, which starts the retry
        // loop.
        Image image = imageReader.acquireLatestImage();
        if (null == image) {

            retryCaptureLater();

        } else {

            saveImage(image);
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void saveImage(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        final Image.Plane[] planes = image.getPlanes();
        final ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Rows in the buffer may be longer than width pixels. For width 1080, pixelStride 4 and
        // rowStride 4352, rowPadding is 4352 - 4320 = 32 bytes, so the bitmap is 1080 + 8 = 1088
        // pixels wide, each buffer row fills one bitmap row, and the crop below cuts it back to
        // 1080.
        int rowPadding = rowStride - pixelStride * width;
        // create bitmap
        Bitmap bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(buffer);
        // save bitmap to picture
        bmp = Bitmap.createBitmap(bmp, 0, 0, width, height);
        // Closing frees the reader's single image slot; the pixels have already been copied into
        // bmp.
        image.close();
        if (bmp != null) {
            try {
                String path = AppSettings.createFileName(context, AppSettings.TYPE_SCREENSHOT);

                Log.d("sfas", "save: " + path);

                File fileImage = new File(path);
                // If a file already exists at the path, the stream below overwrites it.
                if (!fileImage.exists()) {
                    fileImage.createNewFile();
                }
                // try-with-resources closes the stream even when compress or flush throws.
                try (FileOutputStream out = new FileOutputStream(fileImage)) {
                    // PNG is a lossless format, the compression factor (100) is ignored
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

                    out.flush();
                }

                // The media scanner broadcast makes the new image visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(fileImage));
                context.sendBroadcast(intent);

                // Reported only after the file is written and scanned; either exception reports
                // false with a null path instead.
                callback.onScreenshotResult(true, path);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
//Screenshot could not saved
                callback.onScreenshotResult(false, null);

            } catch (IOException e) {
                callback.onScreenshotResult(false, null);
                e.printStackTrace();

            }
            // The display is released and the projection stopped after every save attempt, so the
            // next capture builds both anew from the stored grant or from the recorder. The
            // recorder's projection, borrowed while recording, keeps running for the recording.
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (mediaProjection != null) {
                if (mediaProjection != ScreenRecorder.projection) {
                    mediaProjection.stop();
                }
               mediaProjection = null;
            }
        }
    }

}
