package com.welsalor.screenrecorder.model.state;

/**
 * A menu button press. action is "action_capture", "action_eye", "action_reecord" or
 * "action_home".
 */
public class ActionKey {
    public final String action;

    public ActionKey(String action) {
        this.action = action;
    }
}
