/*
 * Shows the video items held in LibraryVideoFragment.originalVideos in a RecyclerView and keeps a
 * running count and path list of checked items for selection mode. Taps and long presses change
 * that count; each change posts a PageCursor for tab 201 with the count and paths, and sets the
 * adapter's selectionMode to match. While the fragment is started it receives PagedList events
 * that remove or uncheck items by path. A confirmed delete updates the selection, posts a
 * CommandItem and may show an interstitial ad, which is loaded when the view is created and loaded
 * again after it closes or fails.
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
import com.welsalor.screenrecorder.ads.AdCallback;
import com.welsalor.screenrecorder.ads.AdManager;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.ReloadCallback;
import com.welsalor.screenrecorder.model.state.CommandItem;
import com.welsalor.screenrecorder.model.state.PageCursor;
import com.welsalor.screenrecorder.model.state.PagedList;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.activity.ActivityPlayVideo;
import com.welsalor.screenrecorder.view.adapter.VideoListAdapter;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoLibraryFragment extends BaseFragment implements VideoListAdapter.VideoActionListener {

    /**
     * Set only in onCreateView and only when the container is non-null; the adapter, ads, toasts
     * and the player intent all build from it.
     */
    Context context;
    View rootView;
    private RecyclerView rcvVideoOrigin;
    private VideoListAdapter adapter;
    /**
     * Once initView runs, this refers to the same list object as
     * LibraryVideoFragment.originalVideos, so a removal made here also changes that shared list.
     */
    private ArrayList<VideoItem> listVideo;

    TextView tvEmptyOriginVideo;

    /**
     * Moved up or down by one on each tap rather than recounted from the list, so it stays correct
     * only while every checked-flag change passes through the handlers below.
     */
    private int countVideoChoose = 0;
    /**
     * Rebuilt from the items' checked flags whenever the count is above zero, and posted inside
     * PageCursor.
     */
    private ArrayList<String> listVideoChoose = new ArrayList<>();
    private InterstitialAd interstitialAd;

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart; EventBus throws if a subscriber that is already
        // registered is registered again, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (container!=null){
            // With a null container the context stays unset, and loadInterstitialAd in
            // onViewCreated then has no context to build the ad with.
            context = container.getContext();
        }
        rootView = inflater.inflate(R.layout.fragment_library_video_pager_origin, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first ad load starts here, so an ad may already be ready when the first delete
        // finishes.
        loadInterstitialAd();
    }

    @Override
    protected void initView() {
        // Relies on rootView and context from onCreateView, so this must run after the view has
        // been inflated.
        rcvVideoOrigin = rootView.findViewById(R.id.rcvVideoGoc);
        tvEmptyOriginVideo = rootView.findViewById(R.id.tvEmptyOriginVideo);

        tvEmptyOriginVideo.setVisibility(View.GONE);
        // A list that is already set is kept; otherwise the shared list is taken.
        if (listVideo==null){
            listVideo = LibraryVideoFragment.originalVideos;
        }
        if(listVideo.isEmpty()){
            tvEmptyOriginVideo.setVisibility(View.VISIBLE);
        } else{
            tvEmptyOriginVideo.setVisibility(View.GONE);
        }

        // Built with a third argument of 1 here, whereas the fallback branches further down pass
        // 0.
        adapter = new VideoListAdapter(context, listVideo,1);
        rcvVideoOrigin.setLayoutManager(new LinearLayoutManager(context));
        rcvVideoOrigin.setAdapter(adapter);
        adapter.setListener(this);
        rcvVideoOrigin.scrollToPosition(0);
    }

    /**
     * Acts only on events with tab 201. Action 206 removes an item whose path is listed, 207
     * unchecks it and lowers the count, and other actions change nothing. Any non-null event still
     * resets listVideo and refreshes the adapter and the empty text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectionEvent(PagedList event) {
        if(event != null){
            if(event.getTab() == 201){
                for(int i = 0; i<listVideo.size(); i++){
                    if (event.getItems() != null) {
                        for (String path:event.getItems()) {
                            if(listVideo.get(i).getPath().equals(path)){
                                // only the first matching path is handled, then the next position is checked
                                switch(event.getAction()){
                                    case 206:
                                        // The next item moves up into i, so i is checked again.
                                        listVideo.remove(i--);
                                        break;
                                    case 207:
                                        listVideo.get(i).setChecked(false);
                                        countVideoChoose--;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // Reassigned after every non-null event, even when the tab is not 201.
            listVideo = LibraryVideoFragment.originalVideos;
            // The fallback builds and attaches an adapter the same way initView does, but with 0
            // as the third argument.
            if (adapter != null) adapter.notifyDataSetChanged();
            else{
                adapter = new VideoListAdapter(context, listVideo,0);
                rcvVideoOrigin.setLayoutManager(new LinearLayoutManager(context));
                rcvVideoOrigin.setAdapter(adapter);
                adapter.setListener(this);
                rcvVideoOrigin.scrollToPosition(0);
            }
            // Refreshes the empty text, since removals above can leave the list empty.
            updateUI();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is shared with another fragment and may change while this one is paused, so the
        // empty text is checked again on each resume.
        updateUI();
    }

    @Override
    public void onShareVideo(int action, String videoPath, int videoType) {

    }

    @Override
    public void onDeleteVideo(int action, int position, String videoPath, int videoType) {
        ArrayList<String> listPath = new ArrayList<>();
        listPath.add(videoPath);
        switch (action) {
            case ACTION_SHARE:
                // Replaces the process-wide StrictMode VM policy with one that detects nothing, so
                // VM checks such as the one on file URIs handed to other apps no longer report for
                // the rest of the process.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, listPath, false);
                break;

            case ACTION_DELETE:
                ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        // The callback reports success, the deleted count and the deleted paths;
                        // the list and selection are updated only on success, while the toast and
                        // the ad step run either way.
                        FileShareUtils.deleteFiles(context, (isSuccess, deletedCount, deletedPaths) -> {
                            if (isSuccess) {
                                // If the item at the captured position was checked, it leaves the
                                // selection; for example, count 2 drops to 1 and selection mode
                                // stays on with one path, while count 1 drops to 0 and selection
                                // mode ends.
                                if(listVideo.get(position).isChecked()){
                                    countVideoChoose--;
                                    listVideoChoose.remove(videoPath);
                                    if(countVideoChoose>0) {
                                        EventBus.getDefault().post(new PageCursor(201, true , countVideoChoose,listVideoChoose));
                                        adapter.selectionMode=true;
                                    } else {
                                        EventBus.getDefault().post(new PageCursor(201, false, 0,null));
                                        adapter.selectionMode=false;
                                    }
                                }
                                if (adapter != null) adapter.notifyDataSetChanged();
                                else{
                                    adapter = new VideoListAdapter(context, listVideo,0);
                                    rcvVideoOrigin.setLayoutManager(new LinearLayoutManager(context));
                                    rcvVideoOrigin.setAdapter(adapter);
                                    adapter.setListener(VideoLibraryFragment.this);
                                    rcvVideoOrigin.scrollToPosition(0);
                                }
                                // Nothing in this handler removes the item, so the same index
                                // still holds the deleted path when the CommandItem is built.
                                EventBus.getDefault().post(new CommandItem(201,listVideo.get(position).getPath()));
                            }
                                // Tells whether the delete succeeded, with the deleted count passed into
                                // the message.
                                Toast.makeText(context, context.getString(isSuccess ? R.string.xoa_thanh_cong : R.string.xoa_that_bai, deletedCount),
                                        Toast.LENGTH_SHORT).show();
                                // A ready ad is shown; otherwise a new load starts, so a later
                                // delete may find an ad ready.
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                } else {
                                    loadInterstitialAd();
                                }
                        }, listPath);
                    }
                    @Override
                    public void onCancel() {}
                };
                ConfirmDialog.show(context, getString(R.string.xoa_mot_video),
                        getString(R.string.btn_co), getString(R.string.btn_khong), listener, false);
                break;
        }
    }

    @Override
    public void onVideoClicked(int position, String videoPath, int videoType) {
        Log.d("rtrt", "clickItem: ");
        if (listVideo.get(position).isChecked()) {
            countVideoChoose++;
        } else if (countVideoChoose > 0) {
            countVideoChoose--;
        } else {
            // Posted sticky together with the position, so a subscriber that registers after this
            // post can still receive it and call reload to drop that row from listVideo.
            SourceCount videoRecord = new SourceCount(new ReloadCallback() {
                @Override
                public void reload(int location) {
                    // Locations outside the list are ignored; for example, location 5 in a list of
                    // five items removes nothing.
                    if(listVideo!=null && location<listVideo.size()) {
                        listVideo.remove( location);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        else{
                            adapter = new VideoListAdapter(context, listVideo,0);
                            rcvVideoOrigin.setLayoutManager(new LinearLayoutManager(context));
                            rcvVideoOrigin.setAdapter(adapter);
                            adapter.setListener(VideoLibraryFragment.this);
                            rcvVideoOrigin.scrollToPosition(0);
                        }
                    }
                }
            }, position);
            EventBus.getDefault().postSticky(videoRecord);
            // The player starts only from the AdManager callback and gets the video path as the
            // intent's action string rather than as an extra.
            AdManager.show(new AdCallback() {
                @Override
                public void callBack(Object extra, int count) {
                    Intent intent = new Intent(context, ActivityPlayVideo.class);
                    intent.setAction(videoPath);
                    startActivity(intent);
                }
            });
        }
        // The path list is rebuilt from every item's checked flag rather than edited by the one
        // tapped path, so it matches the flags shown in the list.
        if (countVideoChoose > 0) {
            listVideoChoose.clear();
            for(VideoItem recordItem: listVideo) {
                if (recordItem.isChecked()) {
                    listVideoChoose.add(recordItem.getPath());
                }
            }
            EventBus.getDefault().post(new PageCursor(201, true , countVideoChoose,listVideoChoose));
            adapter.selectionMode=true;
        } else {
            EventBus.getDefault().post(new PageCursor(201, false,0,null));
            adapter.selectionMode=false;
        }
    }

    @Override
    public void onVideoSelected(int position, String videoPath, int videoType) {
        if (listVideo.get(position).isChecked()) {
            countVideoChoose++;
        } else if (countVideoChoose > 0) {
            countVideoChoose--;
        }
        if (countVideoChoose > 0) {
            listVideoChoose.clear();
            for(VideoItem recordItem: listVideo) {
                if (recordItem.isChecked()) {
                    listVideoChoose.add(recordItem.getPath());
                    Log.d("888#", "longClick: "+recordItem.getPath());
                }
            }
            EventBus.getDefault().post(new PageCursor(201, true , countVideoChoose,listVideoChoose));
            adapter.selectionMode=true;
        } else {
            EventBus.getDefault().post(new PageCursor(201, false,0,null));
            adapter.selectionMode=false;
        }
    }

    private void updateUI() {
        // A null list shows the empty text in the same way as an empty list.
        if (listVideo == null) tvEmptyOriginVideo.setVisibility(View.VISIBLE);
                else{
            if(listVideo.isEmpty()){
                tvEmptyOriginVideo.setVisibility(View.VISIBLE);
            } else{
                tvEmptyOriginVideo.setVisibility(View.GONE);
            }
        }
    }

    private void loadInterstitialAd() {
        // Each call builds a new InterstitialAd and replaces the field, so the previous ad object
        // is dropped.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Only a failed load and a closed ad trigger any work; the other callbacks just call the
     * superclass.
     */
    private AdListener createAdListener() {
        return new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                // Retries after 1000 ms on the current thread's looper, and keeps retrying for as
                // long as loads fail and the fragment is still added.
                new Handler().postDelayed(() -> {
                    if (isAdded()) {
                        reloadAd();
                    }
                }, 1000);
            }

            private void reloadAd() {
                loadInterstitialAd();
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // An InterstitialAd instance is shown once, so a fresh one is loaded for the next
                // delete.
                loadInterstitialAd();
            }
        };
    }
}
