// Stand-in for the OneSignal push SDK's OneSignal: startInit returns a builder whose settings are
// taken and dropped; init() registers with no push service.
package com.onesignal;

import android.content.Context;

public final class OneSignal {

    private OneSignal() {
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
        }
    }
}
