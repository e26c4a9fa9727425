/*
 * Shows a full-screen splash while an interstitial ad loads, then opens HomeActivity. The ad
 * listener drives the exit: a loaded ad is shown at once and home opens when it closes, while a
 * load failure opens home directly. openHome calls finishAffinity, so the splash and any
 * activities below it in the task are dropped, leaving HomeActivity alone.
 */
package com.welsalor.screenrecorder.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.nein.chatrecorder.R;

public class SplashActivity extends AppCompatActivity {

    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        hideSystemUi();
        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_id));
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private AdListener createAdListener() {
        // Only loading, failing and closing matter. Opened, clicked and left-application events
        // are no-ops.
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                openHome();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                openHome();
            }
        };
    }

    /**
     * A splash that is gone, left with Back or rebuilt by a rotation, no longer hears its ad: it
     * neither shows the ad nor opens home.
     */
    @Override
    protected void onDestroy() {
        interstitialAd.setAdListener(null);
        super.onDestroy();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finishAffinity();
    }

    /**
     * Sticky immersive mode lets a swipe reveal the bars briefly before they hide again. The
     * layout flags keep the content sized as if the bars were absent, so it does not jump when
     * they appear.
     */
    private void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
}
