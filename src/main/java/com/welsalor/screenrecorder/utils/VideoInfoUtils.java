package com.welsalor.screenrecorder.utils;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads video properties from a file's metadata.
 */
public class VideoInfoUtils {

    /**
     * Returns "width x height" as stored in the video's metadata, e.g. "1280 x 720", or an empty
     * string when the file cannot be read or has no video size.
     */
    public static String getResolution(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width == null || height == null) {
                return "";
            }
            return width + " x " + height;
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
