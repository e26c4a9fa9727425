package com.welsalor.screenrecorder.model.state;

import com.welsalor.screenrecorder.base.callback.RequestResultCallback;

import java.util.ArrayList;

/**
 * Sticky permission request for the permission activity: the request code, the missing
 * permissions and the callback that gets the result.
 */
public class PlaylistEntry {
    private final int requestCode;
    private final ArrayList<String> permissions;
    private final RequestResultCallback callback;

    public PlaylistEntry(int requestCode, ArrayList<String> permissions, RequestResultCallback callback) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.callback = callback;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public RequestResultCallback getCallback() {
        return callback;
    }
}
