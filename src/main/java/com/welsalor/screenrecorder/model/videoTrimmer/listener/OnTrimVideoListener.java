package com.welsalor.screenrecorder.model.videoTrimmer.listener;

import android.net.Uri;

/**
 * Outcome of a trim started from HgLVideoTrimmer. Success and error arrive on the main thread.
 */
public interface OnTrimVideoListener {

    void onTrimProgress();

    void onTrimSuccess(Uri uri);

    void onTrimCancelled();

    void onTrimError(String error);
}
