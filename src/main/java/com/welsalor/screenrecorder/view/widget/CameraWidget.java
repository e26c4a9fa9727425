/*
 * Floating camera preview with controls that appear on a tap and hide themselves. The constructor
 * checks that the device reports a camera, opens one and puts a CameraPreview in the texture
 * container. It passes itself as the StringCallback, whose onError marks the camera unavailable.
 * With no camera, it only shows a toast and sets the unavailable flag. A background thread from
 * startHideTimer hides the controls 4 seconds after the last touch while active is true; the close
 * button and onError end that loop by clearing active.
 */
package com.welsalor.screenrecorder.view.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsalor.screenrecorder.base.callback.StringCallback;
import com.welsalor.screenrecorder.model.CameraPreview;
import com.welsalor.screenrecorder.model.state.SelectionFlag;
import com.welsalor.screenrecorder.model.state.VisibilityFlag;

import io.nein.chatrecorder.R;

import org.greenrobot.eventbus.EventBus;

public class CameraWidget extends RelativeLayout implements StringCallback {
    View rootView;
    Context context;
    FrameLayout textureContainer;
    RelativeLayout controlsLayout;
    ImageView closeButton;
    ImageView rotateButton;
    ImageView zoomButton;
    public RelativeLayout frameLayout;



    private Camera camera;
    private CameraPreview preview;

    boolean controlsShown = false;
    /**
     * Read by the hide-timer thread, hence volatile; that thread's loop runs only while this is
     * true.
     */
    volatile boolean active = false;
    /**
     * Time in milliseconds of the last tap that showed or refreshed the controls; 0 means no
     * countdown is running.
     */
    volatile long lastTouchTime = 0;
    /**
     * Camera index, toggled between 0 and 1 by switchCamera; starts at 1, or at 0 on a device with
     * only one camera.
     */
    int cameraId = 1;
    /**
     * While set, a tap on the preview does not hide the controls; only the hide timer clears it.
     */
    boolean controlsPinned = false;
    /**
     * Set when no camera exists or onError runs; releaseCamera then does nothing.
     */
    boolean cameraUnavailable = false;

    public CameraWidget(Context context) {
        super(context);
        this.context = context;
        // Without a camera nothing is inflated, so the view fields stay null and only the toast
        // branch below runs.
        if (getCameraCount(context) > 0) {
            rootView = LayoutInflater.from(context).inflate(R.layout.widget_camera, this);

            textureContainer = rootView.findViewById(R.id.viewTextureCamera);
            controlsLayout = rootView.findViewById(R.id.viewControlerCamera);
            closeButton = rootView.findViewById(R.id.btnCloseCamera);
            rotateButton = rootView.findViewById(R.id.btnXoayCamera);
            zoomButton = rootView.findViewById(R.id.btnZoomCamera);
            // Controls start hidden; the first tap on the preview shows them.
            controlsLayout.setVisibility(GONE);
            if (getCameraCount(context) == 1) {
                cameraId = 0;
            }
            camera = openCamera(cameraId);
            preview = new CameraPreview(context, camera, this);
            textureContainer.addView(preview);

            OnClickListener buttonListener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.viewTextureCamera:
                            // A tap shows hidden controls and starts the 4-second countdown; a
                            // second tap hides them unless showControls has pinned them.
                            if (!controlsShown) {
                                controlsLayout.setVisibility(VISIBLE);
                                lastTouchTime = System.currentTimeMillis();
                                controlsShown = true;
                            } else if (!controlsPinned) {
                                controlsLayout.setVisibility(GONE);
                                lastTouchTime = 0;
                                controlsShown = false;
                            }
                            break;
                        case R.id.btnCloseCamera:
                            // Ends the hide-timer loop and posts a VisibilityFlag so a subscriber
                            // can react to the close.
                            active = false;
                            EventBus.getDefault().post(new VisibilityFlag(true));
                            break;
                        case R.id.btnXoayCamera:
                            switchCamera();
                            // Resets the countdown so the controls stay up for another 4 seconds
                            // after a switch.
                            lastTouchTime = System.currentTimeMillis();
                            controlsShown = true;
                            break;
                    }
                }
            };

            closeButton.setOnClickListener(buttonListener);
            rotateButton.setOnClickListener(buttonListener);
            textureContainer.setOnClickListener(buttonListener);


            frameLayout = rootView.findViewById(R.id.frameViewCamera);

            // Set before startHideTimer so the thread's loop condition holds from its first check.
            active = true;
            startHideTimer();
        } else {
            // Posted to the main looper so the toast is shown from the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.error_open_camera), Toast.LENGTH_SHORT).show();
                }
            });
            cameraUnavailable = true;
        }
    }

    /**
     * Opens the camera with the given index and rotates its preview 90 degrees. If opening throws,
     * the trace is printed and null is returned. If only setDisplayOrientation throws, the opened
     * camera is still returned.
     */
    public static Camera openCamera(int id) {
        Camera c = null;
        try {
            c = Camera.open(id);
            c.setDisplayOrientation(90);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }


    /**
     * Shows the controls and pins them against a hiding tap; the hide timer still hides them after
     * 4 seconds and clears the pin.
     */
    public void showControls() {
        controlsLayout.setVisibility(VISIBLE);
        lastTouchTime = System.currentTimeMillis();
        controlsShown = true;
        controlsPinned = true;
    }

    /**
     * Stops the preview, frees the camera and drops the reference; skipped when the camera was
     * never available or reported an error.
     */
    public void releaseCamera() {
        if (!cameraUnavailable) {
            camera.stopPreview();
            camera.release();     // release the camera for other applications
            camera = null;
        }
    }

    /**
     * Example: index 0 with two cameras becomes 1, and index 1 becomes 0. The old camera is
     * released before the new one is opened, and the container is emptied so it holds only the new
     * preview.
     */
    private void switchCamera() {
        // A single camera is reopened; there is no index 1 to switch to.
        if (cameraId == 0 && Camera.getNumberOfCameras() > 1) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }

        releaseCamera();
        camera = openCamera(cameraId);
        preview = new CameraPreview(context, camera, this);
        textureContainer.removeAllViews();
        textureContainer.addView(preview);
    }

    /**
     * Returns 0 when the package manager lacks FEATURE_CAMERA; otherwise returns the count from
     * the Camera API.
     */
    private int getCameraCount(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return Camera.getNumberOfCameras();
        }
        return 0;
    }

    // hides the controls once they have been shown for more than 4 seconds
    private void startHideTimer() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Checks in a loop: once controls are shown and more than 4000 ms have passed
                // since lastTouchTime, it posts a task to the UI thread that hides them and resets
                // the flags. Until that task runs, later passes may post it again.
                while (active) {
                    if (lastTouchTime != 0 && controlsShown) {
                        if (System.currentTimeMillis() - lastTouchTime > 4000) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    controlsLayout.setVisibility(GONE);
                                    lastTouchTime = 0;
                                    controlsShown = false;
                                    controlsPinned = false;
                                }
                            });

                        }
                    }
                }
            }
        }.start();
    }

    @Override
    public void onError(String error) {
        // Marks the camera unavailable so releaseCamera skips it, ends the hide-timer loop and
        // posts a SelectionFlag for subscribers.
        cameraUnavailable = true;
        active = false;
        EventBus.getDefault().post(new SelectionFlag(true));
    }
}
