package com.welsalor.screenrecorder.model.state;

/**
 * Sticky request to the overlay service: 160 start recording, 161 stop, 162 clear a pending
 * restart. granted is the capture flag of the start request.
 */
public class PermissionRequest {
    private final int requestCode;
    private final boolean granted;

    public PermissionRequest(int requestCode, boolean granted) {
        this.requestCode = requestCode;
        this.granted = granted;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public boolean getGranted() {
        return granted;
    }
}
