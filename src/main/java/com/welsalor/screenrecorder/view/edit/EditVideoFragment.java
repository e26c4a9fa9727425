/*
 * Shows EditFragment's shared video list so that one video can be chosen for cutting. The videos
 * field points at EditFragment.videoList itself, so the adapter reflects that list as the scan
 * fills it; each sticky ShownFlag makes it redraw, or builds the adapter if none exists yet.
 * Tapping a video stores its path and, if an interstitial ad is loaded, shows it and opens
 * VideoTrimActivity when the ad closes; otherwise it opens the trim screen at once. The back
 * button calls the listener given by EditFragment.
 */
package com.welsalor.screenrecorder.view.edit;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.model.state.ShownFlag;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.activity.VideoTrimActivity;
import com.welsalor.screenrecorder.view.adapter.VideoAdapter;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditVideoFragment extends BaseFragment implements VideoAdapter.VideoClickListener {
    View rootView;
    Context context;
    /**
     * Replaced by EditFragment.videoList in initView and on each ShownFlag; this empty list only
     * fills the field until then.
     */
    ArrayList<VideoItem> videos = new ArrayList<>();
    /**
     * Path of the last tapped video; openVideoTrim reads it, possibly later from onAdClosed.
     */
    String selectedPath;
    VideoAdapter adapter;
    TextView emptyView;
    RecyclerView videoRecyclerView;
    private EditFragment.onBackPressListener listener;
    private InterstitialAd interstitialAd;
    private ImageView backButton;

    /**
     * Takes the callback that returns to EditFragment's option list.
     */
    public EditVideoFragment(EditFragment.onBackPressListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null)
            context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_edit_pager_edit_video, container, false);
        Log.d("###%", "onCreateView: ");
        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts loading an ad once the view exists so one may be ready by the first tap; context
        // has been set in onCreateView by then.
        loadInterstitialAd();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }

    /**
     * Sticky, so the latest ShownFlag posted before this fragment started is delivered when it
     * registers in onStart. Removing it afterwards means a subscriber that registers later does
     * not get this post.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpdateListEvent(ShownFlag s) {
        if (s != null) {
            Log.d("###%", "checkUpdateListVideo: ");
            // Read again from the static field because EditFragment replaces the list with a new
            // one each time its view is set up.
            videos = EditFragment.videoList;
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            // The adapter is created here only when initView found the list empty and skipped
            // creating it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                Log.d("###%", "checkUpdateListVideo:  newwwww");
                adapter = new VideoAdapter(context, videos, false);
                adapter.setListener(this);
                videoRecyclerView.setLayoutManager(new LinearLayoutManager(context));
                videoRecyclerView.setAdapter(adapter);
                videoRecyclerView.scrollToPosition(0);
            }
            EventBus.getDefault().removeStickyEvent(s);
            updateEmptyView();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        updateEmptyView();
    }

    @Override
    protected void initView() {
        backButton = rootView.findViewById(R.id.btnBack);
        backButton.setOnClickListener(this::onBackClick);
        videoRecyclerView = rootView.findViewById(R.id.rcvEditVideo);
        emptyView = rootView.findViewById(R.id.tvEmptyFrmEditVideo);
        // Same list object as EditFragment.videoList, so later scans show up through this
        // reference.
        videos = EditFragment.videoList;
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            adapter = new VideoAdapter(context, videos, false);
            adapter.setListener(this);
            videoRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            videoRecyclerView.setAdapter(adapter);
            videoRecyclerView.scrollToPosition(0);

        }
        updateEmptyView();
    }

    private void onBackClick(View view) {
        listener.onBackPress();
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onVideoClick(int position, String path) {
        selectedPath = path;
        // With an ad ready, the trim screen waits for onAdClosed; otherwise a new ad load starts
        // and the trim screen opens right away.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitialAd();
            openVideoTrim();
        }

    }

    private void updateEmptyView() {
        if (videos == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the length in milliseconds as MediaPlayer reports it, or 0 when MediaPlayer.create
     * returns null for a source it cannot open; that null surfaces as the NullPointerException
     * caught here.
     */
    public int getVideoDuration(Uri path) {
        MediaPlayer mp = MediaPlayer.create(context, path);
        int duration = 0;
        try {
            duration = mp.getDuration();
            mp.release();
        } catch (NullPointerException e) {
        }
        return duration;
    }

    /**
     * Each call makes a new InterstitialAd and drops the old one; the listener below calls this
     * again after each close or failed load.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private AdListener createAdListener() {
        return new AdListener() {
            private void reloadAd() {
                loadInterstitialAd();
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Retries one second after every failed load, while the fragment is still added.
                new Handler().postDelayed(() -> {
                    if (isAdded()) {
                        reloadAd();
                    }
                }, 1000);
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
                // Opens the trim screen only after the user closes the ad, then starts loading the
                // next ad.
                openVideoTrim();
                loadInterstitialAd();

            }
        };
    }

    /**
     * Passes the path as "video" and the duration in milliseconds as "info"; selectedPath must
     * already be set, which onVideoClick does first.
     */
    private void openVideoTrim() {
        Intent intent = new Intent(context, VideoTrimActivity.class);
        intent.putExtra("video", selectedPath);
        intent.putExtra("info", getVideoDuration(Uri.parse(selectedPath)));
        startActivity(intent);
    }
}
