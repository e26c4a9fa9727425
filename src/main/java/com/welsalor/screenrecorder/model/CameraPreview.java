/*
 * Shows a live camera preview on a surface. The constructor registers the view for surface
 * callbacks, surfaceCreated attaches the camera and starts previewing, and surfaceChanged stops
 * the preview and restarts it on the same holder. Each failure shows a short toast on the main
 * thread and also passes the error text to the StringCallback.
 */
package com.welsalor.screenrecorder.model;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.welsalor.screenrecorder.base.callback.StringCallback;

import io.nein.chatrecorder.R;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    Context context;

    StringCallback errorCallback;
    public CameraPreview(Context context, Camera camera, StringCallback errorCallback) {
        super(context);
        this.context = context;
        this.errorCallback = errorCallback;
        // With a null camera the constructor returns before fetching the holder or registering
        // callbacks, so no surface events reach this view and both holder and camera stay null.
        if (camera == null) {
            showCameraError();
            errorCallback.onError("NULLLLL");
            return;
        }
        this.camera = camera;

        holder = getHolder();
        holder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored from API 11 on, where the type is
        // set automatically.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    private void showCameraError(){
        // Posting to the main looper lets the toast be raised from callbacks running on any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, context.getString(R.string.error_open_camera), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            showCameraError();
            errorCallback.onError(e.toString());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.holder.getSurface() == null){
            return;
        }

        // A failed stop is reported but does not prevent the restart below from being attempted.
        try {
            camera.stopPreview();
        } catch (Exception e){
            showCameraError();
            errorCallback.onError(e.toString());
        }

        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e){
            showCameraError();
            errorCallback.onError(e.toString());
        }
    }
}
