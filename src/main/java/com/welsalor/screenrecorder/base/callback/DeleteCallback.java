package com.welsalor.screenrecorder.base.callback;

import java.util.ArrayList;

/**
 * Receives the outcome of a delete together with the number and the paths of the files deleted.
 */
public interface DeleteCallback {
    public void deleteSuccess(boolean success, int deletedCount, ArrayList<String> deletedPaths);
}
