/*
 * Lists edited videos from the shared LibraryVideoFragment.editedVideos and runs the same
 * selection and delete flow as the all-videos tab under tag 202. Row clicks and long presses
 * update selectedCount, rebuild selectedPaths and post a PageCursor, while PagedList events from
 * the parent remove or uncheck rows by path. A click with nothing selected posts a sticky
 * SourceCount bound to removeItem and opens the player through AdManager via openVideo. EventBus
 * registration spans onStart to onStop, and an interstitial ad is reloaded after each close or
 * failed load.
 */
package com.welsalor.screenrecorder.view.library2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welsalor.screenrecorder.ads.AdManager;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.ReloadCallback;
import com.welsalor.screenrecorder.model.state.CommandItem;
import com.welsalor.screenrecorder.model.state.PageCursor;
import com.welsalor.screenrecorder.model.state.PagedList;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.ConfirmDialog.ConfirmListener;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.activity.ActivityPlayVideo;
import com.welsalor.screenrecorder.view.adapter.VideoListAdapter;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Tab listing edited videos. It shares LibraryVideoFragment.editedVideos, receives bulk actions
 * and posts its own selection and delete events under tag 202.
 */
public class EditedVideosFragment extends BaseFragment implements VideoListAdapter.VideoActionListener{
    /**
     * Inflated in onCreateView; initView finds the list and the empty label through it.
     */
    View rootView ;
    private RecyclerView recyclerView ;
    private VideoListAdapter adapter ;
    /**
     * Refers to the shared edited list, so removals here edit that list directly.
     */
    private ArrayList<VideoItem> videos ;
    /**
     * Replaced by each loadInterstitialAd call; the delete callback shows it only once it has
     * loaded.
     */
    private InterstitialAd interstitialAd;
    /**
     * Moved by one per row event; selectedPaths is rebuilt from the checked rows while it stays
     * above zero.
     */
    private int selectedCount = 0;
    private ArrayList<String> selectedPaths = new ArrayList<>();
    /**
     * Set from the container in onCreateView and left unchanged when the container is null; ads,
     * toasts and dialogs depend on it.
     */
    Context context ;
    /**
     * Assigned in initView, so updateEmptyView cannot run before initView has set it.
     */
    TextView emptyView ;
    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register in onStart, so PagedList events reach this tab only while it is
        // started.
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            this.context = container.getContext();
        }
        rootView = inflater.inflate(R.layout.fragment_library_video_pager_edited, container, false);
        return rootView ;
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads the first interstitial once the view exists, using the context captured in
        // onCreateView.
        loadInterstitialAd();
    }
    @Override
    protected void initView() {
        recyclerView = rootView.findViewById(R.id.rcvVideoEdit);
        emptyView = rootView.findViewById(R.id.tvEmptyEditVideo);
        emptyView.setVisibility(View.GONE);
        // Takes the shared list only the first time, so a repeated initView keeps the current
        // reference.
        if (videos == null) {
            videos = LibraryVideoFragment.editedVideos;
        }
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        this.adapter = new VideoListAdapter(context, videos, 2);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(adapter);
        // Makes this fragment the adapter's listener, so row clicks, selections and share or
        // delete actions come back to the methods below.
        adapter.setListener(this);
        recyclerView.scrollToPosition(0);


    }

    /**
     * With tab 202, action 206 removes rows whose path is listed, and 207 unchecks them and
     * lowers selectedCount. The refresh below runs for every event, not only for 202.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectionEvent(PagedList event) {
        if (event != null) {
            if (event.getTab() == 202) {
                // With rows [a, b, c] and items [a, c], action 206 removes a at i = 0, i drops to
                // -1 and returns to 0 at b, then c is removed at i = 1, leaving [b].
                for (int i = 0; i < videos.size(); i++) {
                    // A null item list skips every row, leaving only the refresh below.
                    if (event.getItems()==null) continue;
                    for (String item : event.getItems()) {
                        if (videos.get(i).getPath().equals(item)) {
                            switch (event.getAction()) {
                                case 206:
                                    // The next row moves up into i, so i is checked again.
                                    videos.remove(i--);
                                    break;
                                case 207:
                                    videos.get(i).setChecked(false);
                                    // Each matched row lowers the count by one; with a count of 2
                                    // and both listed paths matching, it ends at 0.
                                    selectedCount--;
                                    break;
                            }
                            break;
                        }
                    }
                }
            }
            // Points the field back at the shared list whatever tab the event named, before
            // refreshing.
            videos = LibraryVideoFragment.editedVideos;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new VideoListAdapter(context, videos, 0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                adapter.setListener(this);
                recyclerView.scrollToPosition(0);
            }
            // Refreshes the label after every non-null event, including one for another tab.
            updateEmptyView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the label on each resume, since the shared list can change while this tab is
        // not in front.
        updateEmptyView();
    }

    @Override
    public void onDeleteVideo(int action, int position, String path, int mode) {
        // The share and delete helpers take a list, so the single path is wrapped.
        final ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        switch (action) {
            case ACTION_SHARE:
                // An empty VmPolicy builder turns off all VM policy checks before the share helper
                // runs; the delete branch does the same before deleting.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, paths, false);
                break;
            case ACTION_DELETE:
                ConfirmListener confirmListener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        // The callback gets success, the deleted count and the deleted paths; only
                        // the first two are used.
                        FileShareUtils.deleteFiles(context, (success, deletedCount, deletedPaths) -> {
                            if (success) {
                                // The row at the captured position is still in the list, since
                                // nothing here removes it, so its checked flag tells whether the
                                // selection shrinks; deleting one of three checked rows posts
                                // PageCursor(202, true, 2, ...).
                                if (videos.get(position).isChecked()){
                                    selectedCount--;
                                    selectedPaths.remove(path);
                                    if (selectedCount>0) {
                                        EventBus.getDefault().post(new PageCursor(202, true, selectedCount, selectedPaths));
                                        adapter.selectionMode=true;
                                    } else {
                                        EventBus.getDefault().post(new PageCursor(202, false, 0, null));
                                        adapter.selectionMode=false;
                                    }

                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                } else {
                                    adapter = new VideoListAdapter(context, videos, 0);
                                    recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                    recyclerView.setAdapter(adapter);
                                    adapter.setListener(EditedVideosFragment.this);
                                    recyclerView.scrollToPosition(0);
                                }
                                // Posts the deleted path under tag 202, reading it from the same
                                // position.
                                EventBus.getDefault().post(new CommandItem(202, videos.get(position).getPath()));

                            }
                            // The toast tells whether the delete succeeded.
                            Toast.makeText(context, context.getString(success ? R.string.xoa_thanh_cong : R.string.xoa_that_bai, deletedCount), Toast.LENGTH_SHORT).show();
                            // Whenever the delete callback runs, success or not, a loaded ad is
                            // shown; otherwise a new load starts.
                            if (interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                loadInterstitialAd();
                            }

                        }, paths);
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                // Nothing is deleted until the user confirms in this dialog; onCancel ignores a
                // refusal.
                ConfirmDialog.show(context,
                                getString(R.string.xoa_mot_video),
                                getString(R.string.btn_co),
                                getString(R.string.btn_khong),
                                confirmListener, false);
                break;
        }
    }


    @Override
    public void onVideoClicked(int position, String path, int mode) {
        Log.d("rtrt", "clickItem: ");
        // A checked row counts up, an unchecked row counts down while a selection exists, and only
        // an unchecked row at count zero plays the video.
        if (videos.get(position).isChecked()) {
            selectedCount++;
        }
        else {
        if(selectedCount>0) {
            selectedCount--;
            }
        else{
        // Single-clicked --> Play Video
            ReloadCallback reloadCallback = this::removeItem;
            // The sticky SourceCount stays on the bus for later subscribers and carries
            // removeItem, so the receiver can drop this row by position.
            EventBus.getDefault().postSticky(new SourceCount(reloadCallback, position));
            // The player opens only when AdManager calls back; openVideo ignores the extra and
            // count values.
            AdManager.show((extra, count) -> openVideo(path, extra, count));


            }
        }
        // Rebuilds selectedPaths from every checked row; after a playback click the count is 0, so
        // PageCursor(202, false, 0, null) is posted and selection mode is turned off.
        if (selectedCount > 0) {
            selectedPaths.clear();
            for (VideoItem item : videos) {
                if (item.isChecked()) {
                    selectedPaths.add(item.getPath());
                }
            }
            EventBus.getDefault().post(new PageCursor(202, true, selectedCount, selectedPaths));
            adapter.selectionMode=true;
        } else {
            EventBus.getDefault().post(new PageCursor(202, false, 0, null));
            adapter.selectionMode=false;
        }




    }

    /**
     * Removes the row at index from the shared list and refreshes the adapter; a null list or an
     * index at or past the end is ignored.
     */
    private void removeItem(int index) {
        if (videos != null && index < videos.size()) {
            videos.remove(index);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new VideoListAdapter(context, videos, 0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                adapter.setListener(this);
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * The file path travels as the intent's action string; extra and count exist only to match the
     * AdManager callback.
     */
    private void openVideo(String path, Object extra, int count) {
        Intent intent = new Intent(context, ActivityPlayVideo.class);
        intent.setAction(path);
        startActivity(intent);
    }

    @Override
    public void onVideoSelected(int position, String path, int mode) {
        // Same bookkeeping as onVideoClicked without playback, so an unchecked row at count zero
        // leaves the count at zero.
        if(videos.get(position).isChecked()) {
            selectedCount++;
        }
        else{
            if(selectedCount>0) {
                selectedCount--;
            }
        }
        if (selectedCount > 0) {
            selectedPaths.clear();
            for (VideoItem item : videos) {
                if (item.isChecked()) {
                    selectedPaths.add(item.getPath());
                    Log.d("888#", "longClick: " + item.getPath());
                }
            }
            EventBus.getDefault().post(new PageCursor(202, true, selectedCount, selectedPaths));
            adapter.selectionMode = true;
        } else {
            EventBus.getDefault().post(new PageCursor(202, false, 0, null));
            adapter.selectionMode = false;
        }

    }

    @Override
    public void onShareVideo(int position, String path, int mode) {
    }
    @Override
    public void onClick(View v) {
    }

    /**
     * Null and empty lists both show the label.
     */
    private void updateEmptyView() {
        if (videos == null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            }
            else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Each call builds a fresh InterstitialAd and starts loading it; context must be non-null.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id)); // Sử dụng ID quảng cáo xen kẽ của bạn
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Failure and close both lead back to loadInterstitialAd, so a new load starts after each
     * shown or failed ad.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                // Quảng cáo đã được tải xong, không cần xử lý ở đây
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Đã xảy ra lỗi khi tải quảng cáo, thử tải lại sau một khoảng thời gian
                new Handler().postDelayed(() -> {
                    // The delayed retry is skipped once the fragment is no longer added, as
                    // loading needs the context.
                    if (isAdded()) {
                        reloadAd();
                    }
                }, 1000); // Đợi 1 giây rồi thử tải lại
            }

            @Override
            public void onAdOpened() {
                // Quảng cáo đang mở, không cần xử lý ở đây
            }

            @Override
            public void onAdLeftApplication() {
                // Người dùng đã rời khỏi ứng dụng, không cần xử lý ở đây
            }

            @Override
            public void onAdClosed() {
                // Người dùng đã đóng quảng cáo, thực hiện các hành động sau khi đóng quảng cáo ở đây
                reloadAd();
            }

            @Override
            public void onAdClicked() {
                // Người dùng đã click vào quảng cáo, không cần xử lý ở đây
            }

            // Phương thức để tải lại quảng cáo
            private void reloadAd() {
                // Tải lại quảng cáo
                loadInterstitialAd();
            }
        };
    }
}
