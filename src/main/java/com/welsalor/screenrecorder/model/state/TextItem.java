package com.welsalor.screenrecorder.model.state;

/**
 * A recorder error; its text is not read, the event alone makes the service start afresh.
 */
public class TextItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }
}
