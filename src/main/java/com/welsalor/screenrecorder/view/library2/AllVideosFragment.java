/*
 * Shows the recorded videos held in LibraryVideoFragment.allVideos as a list with an empty-state
 * label, and keeps a multi-selection in step with a parent screen over EventBus under tag 200. Row
 * clicks and long presses adjust selectedCount, rebuild selectedPaths from the checked rows and
 * post a PageCursor, while the parent sends PagedList bulk actions that remove or uncheck rows by
 * path. A click with nothing selected posts a sticky SourceCount, whose callback can later drop
 * that row, then opens the player through AdManager. Single-row share and confirmed delete go
 * through FileShareUtils, and an interstitial ad is reloaded after each close or failed load.
 */
package com.welsalor.screenrecorder.view.library2;

import android.app.Dialog;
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
import com.welsalor.screenrecorder.util.DisclaimerHelper;
import com.welsalor.screenrecorder.ads.AdCallback;
import com.welsalor.screenrecorder.ads.AdManager;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.ReloadCallback;
import com.welsalor.screenrecorder.base.callback.SimpleCallback;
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

public class AllVideosFragment extends BaseFragment implements SimpleCallback, VideoListAdapter.VideoActionListener {

    /**
     * Taken from the container in onCreateView and left unchanged when there is none; the adapter,
     * dialogs, toasts and ad loading all use it, so loadInterstitialAd in onViewCreated relies on
     * it being set.
     */
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    /**
     * Refers to the shared LibraryVideoFragment.allVideos list, so removals made here change that
     * shared list itself, not a copy.
     */
    private ArrayList<VideoItem> videos;
    /**
     * Replaced with a new instance by each loadInterstitialAd call; the delete callback shows it
     * only when isLoaded reports true.
     */
    private InterstitialAd interstitialAd;
    /**
     * Running count of checked rows, moved up or down by one per row event rather than recounted;
     * selectedPaths is rebuilt from the checked rows while it stays above zero.
     */
    private int selectedCount = 0;
    private ArrayList<String> selectedPaths = new ArrayList<>();
     /**
      * Assigned in initView, so updateEmptyView cannot run before initView has set it.
      */
     TextView emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the first ad load as soon as the view exists, so one may be ready by the first
        // delete.
        loadInterstitialAd();
    }

    private void showDisclaimer() {
        if (!DisclaimerHelper.isAccepted(context)) {
            Dialog dialog = new Dialog(context);
            dialog.setContentView(R.layout.dialog_disclaimer);
            dialog.findViewById(R.id.btnOkay).setOnClickListener(v -> dialog.dismiss());
            if (context != null) {
                dialog.show();
            }
            DisclaimerHelper.markAccepted(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so PagedList events posted while the
        // fragment is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }



    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the label on each return, since the shared list can shrink while this tab is in
        // the background, for example through the player's reload callback.
        updateEmptyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            // With a null container the field keeps whatever value it already had.
            this.context = container.getContext();
        }
        // Inflated without attaching; initView later looks up its child views through rootView.
        this.rootView = inflater.inflate(R.layout.fragment_library_video_pager_all, container, false);
        return rootView;
    }

    @Override
    protected void initView() {
        this.recyclerView = rootView.findViewById(R.id.rcvAllVideo);
        emptyView = rootView.findViewById(R.id.tvEmptyAllVideo);
        emptyView.setVisibility(View.GONE);

        // Binds to the shared list only on first setup, keeping the existing reference if initView
        // runs again.
        if (videos == null) {
            videos = LibraryVideoFragment.allVideos;
        }
        if (videos.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        this.adapter = new VideoListAdapter(context, videos, 0);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.recyclerView.setAdapter(adapter);
        // Registers this fragment as the adapter's listener, which routes row clicks, selections
        // and share or delete actions back to the methods below.
        adapter.setListener(this);
        recyclerView.scrollToPosition(0);
        updateEmptyView();



    }

    /**
     * Handles bulk actions posted by the parent. Tab 200 is this tab and the items are
     * file paths. Action 206 removes each matching row, and 207 unchecks it and lowers
     * selectedCount. Events for other tabs only refresh the empty view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectionEvent(PagedList event) {
        // A null event is ignored entirely, including the empty-view refresh at the end.
        if (event == null) return;
        if (event.getTab() == 200) {
            // Scans every row against every posted path; the break after a match stops the inner
            // loop, so each row is acted on at most once per event.
            for (int i = 0; i < videos.size(); i++) {
                // With a null item list the row loop still runs but matches nothing.
                if (event.getItems() == null) continue;
                for (String item : event.getItems()) {
                    if (videos.get(i).getPath().equals(item)) {
                        switch (event.getAction()) {
                            // With rows [a, b, c] and items [b], action 206 removes b at i = 1, i
                            // drops to 0 and the loop resumes at 1 with c, leaving [a, c].
                            case 206:
                                // The next row moves up into i, so i is checked again.
                                videos.remove(i--);
                                break;
                            case 207:
                                videos.get(i).setChecked(false);
                                // Each matched row lowers the count by one: with selectedCount 3
                                // and items [a, b] both matching, it ends at 1.
                                selectedCount--;
                                break;
                        }
                        break;
                    }
                }
            }
            // Points the field back at the shared list after editing, so it and any adapter built
            // below use the same list.
            videos = LibraryVideoFragment.allVideos;
            // Refreshes the whole list because rows may have been removed at several positions.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // Builds the adapter when none exists yet, with the same wiring initView uses.
                adapter = new VideoListAdapter(context, videos, 0);
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                recyclerView.setAdapter(adapter);
                adapter.setListener(this);
                recyclerView.scrollToPosition(0);
            }
        }
        // Runs for every non-null event, whichever tab it names.
        updateEmptyView();

    }

    /**
     * Action 180 shares the single path, and 182 deletes it after confirmation. Other action
     * codes do nothing.
     */
    @Override
    public void onDeleteVideo(int action, int position, String path, int mode) {
        // Wrapped in a list because the share and delete helpers take several paths.
        final ArrayList<String> paths = new ArrayList<>();
        paths.add(path);

        switch (action) {
            case ACTION_SHARE:
                // An empty VmPolicy builder enables no checks, so this replaces the process-wide
                // VM policy with one that detects nothing before the share call.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, paths, false);
                break;
            case ACTION_DELETE:
                // The delete runs only after the user confirms in the dialog below; onCancel does
                // nothing.
                ConfirmListener confirmListener = new ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        try {
                            // The callback reports success, the number deleted and the deleted
                            // paths; the paths list is not read here.
                            FileShareUtils.deleteFiles(context, (success, deletedCount, deletedPaths) -> {
                                if (success) {
                                    // Reads the row at the captured position, which this method
                                    // never removes, to learn whether the deleted video was part
                                    // of the selection. With two rows selected and one of them
                                    // deleted, selectedCount drops to 1 and PageCursor(200, true,
                                    // 1, [other path]) is posted; deleting the only selected row
                                    // posts the cleared state.
                                    if (videos.get(position).isChecked()) {
                                        selectedCount--;
                                        selectedPaths.remove(path);
                                        if (selectedCount > 0) {
                                            EventBus.getDefault().post(new PageCursor(200, true, selectedCount, selectedPaths));
                                            adapter.selectionMode = true;
                                        } else {
                                            EventBus.getDefault().post(new PageCursor(200, false, 0, null));
                                            adapter.selectionMode = false;
                                        }

                                    }
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        adapter = new VideoListAdapter(context, videos, 0);
                                        recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                        recyclerView.setAdapter(adapter);
                                        adapter.setListener(AllVideosFragment.this);
                                        recyclerView.scrollToPosition(0);
                                    }

                                    // Announces the deleted path under tag 200, reading it from
                                    // the same row position.
                                    EventBus.getDefault().post(new CommandItem(200, videos.get(position).getPath()));
                                }
                                // The toast tells whether the delete succeeded, with the deleted count
                                // formatted into the message.
                                Toast.makeText(context, context.getString(success ? R.string.xoa_thanh_cong : R.string.xoa_that_bai, deletedCount), Toast.LENGTH_SHORT).show();
                                // Runs whenever the delete callback fires, success or not: a
                                // loaded interstitial is shown, otherwise a fresh load starts for
                                // next time.
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                } else {
                                    loadInterstitialAd();
                                }
                            }, paths);
                        } catch (Exception e) {
                            // Exceptions thrown while starting the delete are only printed, so no
                            // toast appears in that case.
                            e.printStackTrace();
                        }



                    }

                    @Override
                    public void onCancel() {
                    }
                };
                // Nothing is deleted until the user confirms here; confirmListener receives the
                // choice.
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
        // A checked row raises the count and an unchecked one lowers it while a selection exists;
        // only an unchecked row at count zero falls through to playback.
        if (videos.get(position).isChecked()) {
            selectedCount++;
        }
        else {
            if(selectedCount>0) {
                selectedCount--;
            }

            else{
                // Handed on through a sticky SourceCount, which stays on the bus for subscribers
                // that register later; reload(position) removes that row from the shared list when
                // the index is still in range, then refreshes the adapter.
                ReloadCallback reloadCallback = new ReloadCallback()  {
                    @Override
                    public void reload(int position) {
                        if (videos != null && position < videos.size()) {
                            videos.remove(position);
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new VideoListAdapter(context, videos, 0);
                                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                                recyclerView.setAdapter(adapter);
                                adapter.setListener(AllVideosFragment.this);
                                recyclerView.scrollToPosition(0);
                            }
                        }
                    }
                };

                    // Single-clicked --> Play Video
                    EventBus.getDefault().postSticky(new SourceCount(reloadCallback, position));
                    // The player is started only inside this callback, with the file path carried
                    // as the intent's action string.
                    AdCallback adCallback = new AdCallback() {
                        @Override
                        public void callBack(Object extra, int count) {
                            Intent intent = new Intent(context, ActivityPlayVideo.class);
                            intent.setAction(path);
                            startActivity(intent);
                        }
                    };
                    // Playback begins only when AdManager invokes adCallback; its extra and count
                    // arguments are ignored.
                    AdManager.show(adCallback);



            }
        }

        // Recomputes selectedPaths from every checked row instead of adding or removing one path.
        // With two rows checked and one unchecked, the count goes from 2 to 1 and PageCursor(200,
        // true, 1, [remaining path]) is posted; at zero the parent gets PageCursor(200, false, 0,
        // null) and the adapter leaves selection mode.
        if (selectedCount > 0) {
            selectedPaths.clear();
            for (VideoItem item : videos) {
                if (item.isChecked()) {
                    selectedPaths.add(item.getPath());
                }
            }
            EventBus.getDefault().post(new PageCursor(200, true, selectedCount, selectedPaths));
            adapter.selectionMode = true;
        } else {
            EventBus.getDefault().post(new PageCursor(200, false, 0, null));
            adapter.selectionMode = false;
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onVideoSelected(int position, String path, int mode) {
        // Same bookkeeping as onVideoClicked without the playback branch, so an unchecked row at
        // count zero leaves the count at zero.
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
            EventBus.getDefault().post(new PageCursor(200, true, selectedCount, selectedPaths));
            adapter.selectionMode = true;
        } else {
            EventBus.getDefault().post(new PageCursor(200, false, 0, null));
            adapter.selectionMode = false;
        }

    }

    @Override
    public void onShareVideo(int position, String path, int mode) {
    }


    @Override
    public void onComplete() {

    }

    /**
     * Treats a null list like an empty one.
     */
    private void updateEmptyView() {
        if (videos == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (videos.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Builds a new InterstitialAd on each call, dropping the reference to the previous one, and
     * starts loading it with a default request; context must be non-null.
     */
    private void loadInterstitialAd() {

        interstitialAd = new InterstitialAd(context); // Context là đối tượng Android Context của bạn
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Only failure and close react, and both lead back to loadInterstitialAd, so each shown or
     * failed ad is followed by another load.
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
                    // isAdded stops the delayed retry once the fragment has left its activity,
                    // since loading needs the context.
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
