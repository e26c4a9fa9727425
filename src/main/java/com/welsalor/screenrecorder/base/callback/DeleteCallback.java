package com.welsalor.screenrecorder.base.callback;

import java.util.ArrayList;

/**
 * Receives the outcome of a delete together with the selected entries it applied to.
 */
public interface DeleteCallback {
    public void deleteSuccess(boolean success, int holder, ArrayList<String>selected);
}
