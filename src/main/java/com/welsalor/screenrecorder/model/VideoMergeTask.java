/*
 * Joins several MP4 files end to end into one new MP4 on a background thread while a
 * non-cancellable progress dialog is shown. The constructor fixes the output path and builds the
 * dialog, and onPreExecute shows it. doInBackground gathers the audio and video tracks of all
 * inputs, appends each kind into one track and writes the file. The outcome goes out as an
 * EventBus StatusInfo carrying outputPath: failures are posted from the background catch blocks
 * and success from onPostExecute, with the succeeded flag linking the two.
 */
package com.welsalor.screenrecorder.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.StatusInfo;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The task takes a list of paths as its parameter, declares Integer progress and yields a String
 * from doInBackground.
 */
public class VideoMergeTask extends AsyncTask<ArrayList<String>, Integer, String> {

    ProgressDialog progressDialog;
    int outputType;
    Context context;
    String outputPath;
    /**
     * Starts true and is cleared only by the catch blocks in doInBackground; onPostExecute reads
     * it to decide whether to post success and dismiss the dialog.
     */
    boolean succeeded = true;

    /**
     * @param overlay state of overlay
     */
    public VideoMergeTask(Context context, boolean overlay, int outputType) {

        this.context = context;
        this.outputType = outputType;
        progressDialog = new ProgressDialog(context);

        // When overlay is set, the dialog window becomes an overlay type so it can appear over
        // other apps: TYPE_APPLICATION_OVERLAY from API 26 on, TYPE_SYSTEM_ALERT before that.
        if (overlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }

        // Neither back presses nor outside touches dismiss the dialog; only the code below does,
        // on failure or on success.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.xin_doi));

        // Chosen once here, so the failure and success events both carry the same path that
        // doInBackground writes.
        outputPath = AppSettings.createFileName(context, outputType);
        Log.d("00099", "MergeVideo: ");
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    /**
     * @param inputLists List of input video files (full path)
     *
     * @return a new file name of type 162
     */
    @Override
    protected String doInBackground(ArrayList<String>... inputLists) {
        try {
            Log.d("00099", "doInBackground: 0");

            // Only the first list passed to execute is read. Each entry is parsed into a Movie in
            // list order, and that order fixes the order of the joined content.
            Movie[] inMovies = new Movie[inputLists[0].size()];
            for (int i = 0; i < inputLists[0].size(); i++) {
                inMovies[i] = MovieCreator.build(inputLists[0].get(i).toString());
            }

            List<Track> videoTracks = new LinkedList<Track>();
            List<Track> audioTracks = new LinkedList<Track>();

            // Tracks are sorted by MP4 handler type, "soun" for audio and "vide" for video; tracks
            // of any other type are dropped. For two inputs with one audio and one video track
            // each, both lists end up with two tracks, the first input's ahead of the second's.
            for (Movie m : inMovies) {
                for (Track t : m.getTracks()) {
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            }

            Movie result = new Movie();


            // Each kind is added only if present, so inputs without audio give a video-only file;
            // each AppendTrack concatenates its tracks' samples in list order.
            if (audioTracks.size() > 0) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            }
            if (videoTracks.size() > 0) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            }

            Container out = new DefaultMp4Builder().build(result);

            // RandomAccessFile in mode "rw" creates the file if it is missing; the built container
            // is written through its channel.
            FileChannel fc = new RandomAccessFile(String.format(outputPath), "rw").getChannel();
            try {
                out.writeContainer(fc);
            } finally {
                // Closing the channel closes the file too, also when the write fails.
                fc.close();
            }
            Log.d("00099", "doInBackground: 1");
        } catch (FileNotFoundException nfe) {
            Log.d("00099", "doInBackground: 3");

            succeeded = false;
            progressDialog.dismiss();

            // event bus
            if (outputType == AppSettings.TYPE_RECORDER) {
                // Type 161 reports TARGET_SERVICE and every other type reports TARGET_SCREEN. The
                // success event uses the same split.
                EventBus.getDefault().post(new StatusInfo(false, outputPath, StatusInfo.TARGET_SERVICE));
            } else {
                EventBus.getDefault().post(new StatusInfo(false, outputPath, StatusInfo.TARGET_SCREEN));
            }
            nfe.printStackTrace();
        } catch (IOException e) {
            Log.d("00099", "doInBackground: 4");

            succeeded = false;
            progressDialog.dismiss();

            if (outputType == AppSettings.TYPE_RECORDER) {
                EventBus.getDefault().post(new StatusInfo(false, outputPath, StatusInfo.TARGET_SERVICE));
            } else {
                EventBus.getDefault().post(new StatusInfo(false, outputPath, StatusInfo.TARGET_SCREEN));
            }
            e.printStackTrace();
        }
        // Runs after both success and failure, stamping the output file with the current time.
        new File(outputPath).setLastModified(System.currentTimeMillis());
        // The returned name is a fresh editor-type name, not outputPath; onPostExecute does not
        // use its argument.
        return AppSettings.createFileName(context, AppSettings.TYPE_EDITOR);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    /**
     * Called when the task is finished
     */
    @Override
    protected void onPostExecute(String out) {
        super.onPostExecute(out);
        Log.d("00099", "onPostExecute: ");

        // On failure the background code has already dismissed the dialog and posted the failure
        // event, so nothing more happens here.
        if (succeeded) {
            // event bus
            if (outputType == AppSettings.TYPE_RECORDER) {
                Log.d("00099", "onPostExecute:2 ");
                EventBus.getDefault().post(new StatusInfo(true, outputPath, StatusInfo.TARGET_SERVICE));
            } else{
                Log.d("00099", "onPostExecute:3 ");
                EventBus.getDefault().post(new StatusInfo(true, outputPath, StatusInfo.TARGET_SCREEN));
            }
            progressDialog.dismiss();
        }
        Log.d("00099", "onPostExecute:4 ");


    }
}
