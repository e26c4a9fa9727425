package com.welsalor.screenrecorder.ads;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.welsalor.screenrecorder.base.BaseActivity;

/**
 * Base of the home screen. While initOnCreate is true, onCreate calls initViews; a subclass that
 * sets its own content view clears the flag before super.onCreate and calls initViews itself.
 */
public abstract class MyBaseMainActivity extends BaseActivity {

    protected boolean initOnCreate = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initOnCreate) {
            initViews();
        }
    }
}
