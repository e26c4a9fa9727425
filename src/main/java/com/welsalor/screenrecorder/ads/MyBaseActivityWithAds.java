package com.welsalor.screenrecorder.ads;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import io.nein.chatrecorder.R;

/**
 * Base of BaseActivity: every activity built on it loads AdManager's interstitial when created.
 */
public abstract class MyBaseActivityWithAds extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.loadInterstitial(this, getString(R.string.interstitial_id));
    }
}
