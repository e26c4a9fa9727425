package com.welsalor.screenrecorder.util;

import android.content.Context;

import com.welsalor.screenrecorder.base.AppSettings;

/**
 * Remembers, in the app's preferences file, that the disclaimer has been shown.
 */
public class DisclaimerHelper {

    private static final String KEY_DISCLAIMER_ACCEPTED = "disclaimer_accepted";

    public static boolean isAccepted(Context context) {
        return new AppSettings(context).getBooleanSetting(KEY_DISCLAIMER_ACCEPTED);
    }

    public static void markAccepted(Context context) {
        new AppSettings(context).putBooleanSetting(KEY_DISCLAIMER_ACCEPTED, true);
    }
}
