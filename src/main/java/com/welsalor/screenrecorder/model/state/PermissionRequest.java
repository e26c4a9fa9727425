package com.welsalor.screenrecorder.model.state;

/**
 * Sticky request to the overlay service: 160 start recording, 161 stop, 162 clear a pending
 * restart. resume is set when the start resumes a paused recording.
 */
public class PermissionRequest {
    private final int requestCode;
    private final boolean resume;

    public PermissionRequest(int requestCode, boolean resume) {
        this.requestCode = requestCode;
        this.resume = resume;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean getResume() {
        return resume;
    }
}
