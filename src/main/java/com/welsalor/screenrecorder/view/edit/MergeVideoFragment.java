/*
 * Lets the user tick several videos from EditFragment's shared list and then merge, share or
 * delete the ticked ones. Ticks live on the VideoItem objects; onVideoClick mirrors each toggle
 * into selectedPaths and selectedCount, which drive the count label and whether the control bar
 * shows. Continue starts a VideoMergeTask when at least two paths are ticked, and
 * onMergeResultEvent handles StatusInfo events aimed at the screen: on success it clears the ticks
 * and posts a sticky MuteFlag that EditFragment handles. Delete asks for confirmation, deletes
 * through FileShareUtils and drops the matching items from the shared list. Interstitial ads are
 * shown after a successful delete or merge.
 */
package com.welsalor.screenrecorder.view.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.model.VideoMergeTask;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.model.state.ShownFlag;
import com.welsalor.screenrecorder.model.state.StatusInfo;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.adapter.VideoAdapter;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MergeVideoFragment extends BaseFragment implements VideoAdapter.VideoClickListener {

    private ArrayList<VideoItem> videos;
    /**
     * Ticked paths in the order they were ticked; handed to share, delete and merge as they are.
     */
    private ArrayList<String> selectedPaths;
    private View rootView;
    private Context context;
    private VideoAdapter adapter;
    /**
     * Counter kept in step with selectedPaths by onVideoClick and reset to 0 wherever the
     * selection is cleared; it sets the count text and whether the control bar shows.
     */
    private int selectedCount = 0;
    private TextView emptyView;
    private TextView selectedCountText;
    private RecyclerView recyclerView;
    private RelativeLayout controlLayout;
    private EditFragment.onBackPressListener listener;
    private InterstitialAd interstitialAd;


    public MergeVideoFragment(EditFragment.onBackPressListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null)
            context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_edit_pager_merge_video, container, false);
        return rootView;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadInterstitialAd();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Unticks every item and empties the selection, so the items, the path list, the
            // counter and the bar agree again.
            case R.id.btnReSelectVideoMergerVideo:
                for (VideoItem videoItem : videos) {
                    videoItem.setChecked(false);
                }
                selectedPaths.clear();
                selectedCount = 0;
                controlLayout.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.btnShareSelectVideoMergerVideo:
                // Resets the VM policy to one with no checks, as before each FileShareUtils call
                // here, then shares the ticked paths.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, selectedPaths, false);
                break;
            case R.id.btnDeleteSelectVideoMergerVideo:
                // Nothing is deleted until the user confirms in the dialog.
                ConfirmDialog.ConfirmListener confirmListener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The outcome comes back through onDeleteResult with a success flag, a
                        // count and the list of deleted paths.
                        DeleteCallback callback = this::onDeleteResult;
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        FileShareUtils.deleteFiles(context, callback, selectedPaths);
                    }

                    // On success it removes the deleted items from the list, clears the selection
                    // and ticks, hides the bar, shows a toast with count and shows an ad if one is
                    // ready. On failure only a toast is shown, with count minus deleted.size() as
                    // its number; for example count 3 with one deleted path gives 2.
                    private void onDeleteResult(boolean result, int count, ArrayList<String> deleted) {
                        if (result) {
                            int remaining = count;
                            // Each pass removes the list items whose path appears in deleted and
                            // lowers remaining by one for each removal. Removing index i shifts the
                            // next item into i, and that item is only checked on a later pass of
                            // the outer loop.
                            do {
                                for (int i = 0; i < videos.size(); i++) {
                                    for (String s : deleted) {
                                        if (videos.get(i).getPath().equals(s)) {
                                            // videos is EditFragment's shared list, so this also
                                            // removes the entry from the cut screen's list.
                                            videos.remove(i);
                                            remaining--;
                                            break;
                                        }
                                    }

                                }
                            } while (remaining > 0);
                            // count is always deleted.size() here, so this gives 0.
                            selectedCount = count - deleted.size();
                            selectedPaths.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            // The remaining items are unticked as well, matching the cleared
                            // selection.
                            for (int i = 0; i < videos.size(); i++) {
                                videos.get(i).setChecked(false);
                            }
                            controlLayout.setVisibility(View.GONE);
                            Toast.makeText(context, context.getString(R.string.xoa_thanh_cong, count), Toast.LENGTH_SHORT).show();
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                loadInterstitialAd();
                            }
                        } else {
                            Toast.makeText(context, context.getString(R.string.xoa_that_bai, count - deleted.size()), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                };
                // Uses a singular message for one path and a message with the number for any other
                // count.
                String message = selectedPaths.size() == 1 ? getString(R.string.xoa_mot_video) : getString(R.string.xoa_video, selectedPaths.size());
                ConfirmDialog.show(context, message,
                        getString(R.string.btn_co), getString(R.string.btn_khong), confirmListener, false);
                break;
            case R.id.btnContinuesMergerVideo:
                // Merging needs at least two ticked paths; with fewer only a notice is shown and
                // no task starts.
                if (selectedPaths.size() < 2) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setTitle(getString(R.string.thong_bao));
                    alertBuilder.setMessage(getString(R.string.nhac_chon_2_video));
                    alertBuilder.setNegativeButton(getString(R.string.dong_y), null);
                    alertBuilder.show();
                } else {
                    Log.d("00099", "onClick: ");
                    // Passes TYPE_EDITOR, the same folder type EditFragment scans second.
                    VideoMergeTask task = new VideoMergeTask(context, false, AppSettings.TYPE_EDITOR);
                    // execute takes a varargs array, so the single path list is wrapped in a
                    // one-element array.
                    task.execute(new ArrayList[]{selectedPaths});
                }
                break;
            default:
        }
    }

    /**
     * This subscription is not sticky, so a result posted while the fragment is stopped is never
     * delivered. Only TARGET_SCREEN is acted on, and isSuccess true at that point is treated as
     * success.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMergeResultEvent(StatusInfo s) {
        if (s != null) {
            if (s.getTarget() == StatusInfo.TARGET_SCREEN) {
                if (s.isSuccess()) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        loadInterstitialAd();
                    }
                    Toast.makeText(context, getString(R.string.merge_success), Toast.LENGTH_LONG).show();
                    for (VideoItem videoItem : videos) {
                        videoItem.setChecked(false);
                    }
                    selectedPaths.clear();
                    selectedCount = 0;
                    controlLayout.setVisibility(View.GONE);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    Log.d("00099", "checkMergeVideo: ");
                    // Posted sticky so EditFragment's onReloadEvent gets it now or on its next
                    // registration, and rescans when getRescan is true.
                    EventBus.getDefault().postSticky(new MuteFlag(true));
                } else {
                    Toast.makeText(context, getString(R.string.merge_error), Toast.LENGTH_LONG).show();
                }
            }
        }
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
     * Keeps the list reference set in initView and redraws it; the sticky event is removed after
     * use, so it is handled once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onUpdateListEvent(ShownFlag s) {
        if (s != null) {
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new VideoAdapter(context, videos, true);
                adapter.setListener(this);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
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
        controlLayout = rootView.findViewById(R.id.layouControMergerVideo);
        selectedCountText = rootView.findViewById(R.id.tvCountVideoSelectMergerVideo);
        ImageView backButton = rootView.findViewById(R.id.btnBack);
        ImageView reSelectButton = rootView.findViewById(R.id.btnReSelectVideoMergerVideo);
        ImageView shareButton = rootView.findViewById(R.id.btnShareSelectVideoMergerVideo);
        ImageView deleteButton = rootView.findViewById(R.id.btnDeleteSelectVideoMergerVideo);
        RelativeLayout continueLayout = rootView.findViewById(R.id.btnContinuesMergerVideo);
        recyclerView = rootView.findViewById(R.id.rcvMergeVideo);
        emptyView = rootView.findViewById(R.id.tvEmptyMergeVideo);
        backButton.setOnClickListener(this::onBackClick);
        reSelectButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        continueLayout.setOnClickListener(this);
        controlLayout.setVisibility(View.GONE);
        // Same list object as EditFragment.videoList, so rescans and deletes show up here without
        // copying.
        videos = EditFragment.videoList;
        selectedPaths = new ArrayList<>();
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        adapter = new VideoAdapter(context, videos, true);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        updateEmptyView();
    }

    private void onBackClick(View view) {
        listener.onBackPress();

    }

    /**
     * Reads the item's checked state as it stands when the callback runs: checked adds the path
     * and raises the count, unchecked removes it and lowers the count. For example, ticking two
     * videos and then unticking one leaves a count of 1 and the bar visible.
     */
    @Override
    public void onVideoClick(int position, String path) {
        if (videos.get(position).isChecked()) {
            selectedPaths.add(path);
            selectedCount++;
        } else {
            selectedPaths.remove(path);
            selectedCount--;
        }
        selectedCountText.setText(getString(R.string.so_luong_da_chon_video, selectedCount));
        if (selectedCount > 0) {
            controlLayout.setVisibility(View.VISIBLE);
        } else {
            controlLayout.setVisibility(View.GONE);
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
     * Each call makes a new InterstitialAd and drops the old one; failed loads retry through the
     * listener below.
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
                // Same one-second retry after every failed load, while the fragment is still added.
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
                // Closing an ad here only starts the next load; no screen waits on it, unlike the
                // cut screen.
                loadInterstitialAd();

            }
        };
    }

}
