/*
 * Lists the app's screen recordings and edited videos in a three-page pager (all, original,
 * edited), with three text labels acting as the tab bar and a bottom bar for acting on a
 * multi-selection. A background thread scans the two folders into three static lists and sorts
 * them newest first. Three more threads then fill in thumbnails, and every step posts PagedList
 * events over EventBus so the pages redraw. Selection changes arrive as PageCursor events and
 * drive share, delete, merge and clear; single removals arrive as CommandItem and reload requests
 * as EventState. The static loading flag ties these together: clearing it makes every scan and
 * thumbnail loop return at its next check, and the last thumbnail thread to finish clears it.
 */
package com.welsalor.screenrecorder.view.library2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.model.VideoMergeTask;
import com.welsalor.screenrecorder.model.state.ActionKey;
import com.welsalor.screenrecorder.model.state.CommandItem;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.PagedList;
import com.welsalor.screenrecorder.model.state.PageCursor;
import com.welsalor.screenrecorder.model.state.StatusInfo;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.VideoItem;
import com.welsalor.screenrecorder.view.adapter.ThreeTabPagerAdapter;
import com.welsalor.screenrecorder.view.custom.CustomViewPager;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The labels and buttons register this instance with setOnClickListener(this), which compiles only
 * because BaseFragment is a View.OnClickListener. onClick and initView override members of that
 * base.
 */
public class LibraryVideoFragment extends BaseFragment {
    private View rootView;
    private Context context;
    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    /**
     * The paths of the current selection. Each selecting PageCursor event replaces this field with
     * the event's own list. A copy is taken before the list goes to the merge task or into the 207
     * event.
     */
    private ArrayList<String> selectedPaths;

    private TextView tvAllVideos;
    private TextView tvOriginalCount;
    private TextView tvEditedCount;

    /**
     * These values are the pager positions, and onPageSelected switches on them to pick which
     * label to highlight.
     */
    public static final int TAB_ALL = 0;
    public static final int TAB_ORIGINAL = 1;
    public static final int TAB_EDITED = 2;
    /**
     * Static, so it is shared with every instance and thread. A scan or a thumbnail pass sets it
     * to true. Clearing it stops those loops, and the last of the three thumbnail threads clears
     * it when all three have finished.
     */
    public static boolean loading;

    /**
     * Static lists that initView replaces with new ones. loadVideos adds each accepted path twice,
     * as separate VideoItem objects: one in allVideos and one in originalVideos or editedVideos.
     * Checked flags and thumbnails therefore have to be set on each object on its own.
     */
    public static ArrayList<VideoItem> allVideos;
    public static ArrayList<VideoItem> originalVideos;
    public static ArrayList<VideoItem> editedVideos;

    private RelativeLayout selectionLayout;
    private TextView tvSelectCount;
    private ImageView btnShare;
    private ImageView btnReSelect;
    private ImageView btnDelete;
    private RelativeLayout btnMerge;

    private CardView btnRecording;

    /**
     * The tab value taken from the last selecting PageCursor event. It is the target of the 206
     * and 207 events, and it goes back to 0 whenever the selection is cleared or the page changes.
     */
    int selectedTab = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Restarts thumbnail work on return only when no pass is running and there is something to
        // show. Items that already have a thumbnail are skipped, so an earlier pass is not
        // repeated.
        if (!loading && !LibraryVideoFragment.allVideos.isEmpty()) {
            loading = true;
            generateThumbnails();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber methods below get events only between this register call and the
        // unregister in onStop. Keeping the two in these paired callbacks avoids registering the
        // same instance twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container != null) {
            // The context is taken from the container and stays unset when no container is passed.
            // The toasts, dialogs and label updates in this class read it.
            context = container.getContext();
        }
        rootView = inflater.inflate(R.layout.fragment_library_video, container, false);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The three count labels double as tab buttons: each one only moves the pager, and
            // onPageSelected does the highlighting and selection reset.
            case R.id.btnVideoGoc:
                viewPager.setCurrentItem(TAB_ORIGINAL);
                break;
            case R.id.btnAllVideo:
                viewPager.setCurrentItem(TAB_ALL);
                break;
            case R.id.btnVideoChinhSua:
                viewPager.setCurrentItem(TAB_EDITED);
                break;
            case R.id.btnShareSelectVideo:
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, selectedPaths, false);
                break;
            case R.id.btnDeleteSelectVideo:
                ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // The lambda forwards the helper's result to onDeleteResult below, which
                        // updates the lists and labels from the paths that were actually deleted.
                        DeleteCallback callback = (success, count, paths) -> onDeleteResult(success, count, paths);
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        FileShareUtils.deleteFiles(context, callback, selectedPaths);
                    }

                    // Removes each deleted path from all three lists, at most the first match per
                    // list, then refreshes the tab labels. The 206 event tells the tab at
                    // selectedTab to drop the same paths.
                    private void onDeleteResult(boolean success, int count, ArrayList<String> deletedPaths) {
                        Log.d("888#", "deleteSuccess:111 " + selectedTab + "__" + deletedPaths.size());
                        EventBus.getDefault().post(new PagedList(selectedTab, 206, deletedPaths));
                        // Whatever stays selected after a partial delete. For example, 5 selected
                        // and 3 deleted leaves selectedCount at 2.
                        selectedCount = selectedPaths.size() - count;
                        selectionLayout.setVisibility(View.GONE);
                        btnRecording.setVisibility(View.VISIBLE);
                        Toast.makeText(context, context.getString(R.string.xoa_thanh_cong, count), Toast.LENGTH_SHORT).show();
                        Log.d("888#", "deleteSuccess:2222 ");
                        // Each deleted path is searched linearly in all three lists because the
                        // same path appears in allVideos and in one of the other two. With 3 paths
                        // and 40 videos, that is at most 3 × 40 checks per list.
                        for (String path : deletedPaths) {
                            for (int i = 0; i < allVideos.size(); i++) {
                                if (allVideos.get(i).getPath().equals(path)) {
                                    allVideos.remove(i);
                                    break;
                                }
                            }
                            for (int i = 0; i < editedVideos.size(); i++) {
                                if (editedVideos.get(i).getPath().equals(path)) {
                                    editedVideos.remove(i);
                                    break;
                                }
                            }
                            for (int i = 0; i < originalVideos.size(); i++) {
                                if (originalVideos.get(i).getPath().equals(path)) {
                                    originalVideos.remove(i);
                                    break;
                                }
                            }
                        }
                        // The labels are refreshed from the list sizes after removal, so they
                        // match what is left rather than what the helper reported.
                        tvAllVideos.setText(getString(R.string.tat_ca_video, allVideos.size()));
                        tvOriginalCount.setText(getString(R.string.video_goc, originalVideos.size()));
                        tvEditedCount.setText(getString(R.string.video_da_sua, editedVideos.size()));
                    }

                    @Override
                    public void onCancel() {
                    }
                };
                // Deletion starts only from onConfirm. onCancel does nothing, so the selection and
                // the bottom bar stay as they were.
                ConfirmDialog.show(context, getString(R.string.xoa_video, selectedPaths.size()),
                        getString(R.string.btn_co), getString(R.string.btn_khong),
                        listener, false);
                break;
            case R.id.btnGhepVideoSelectVideo:
                // Merging needs at least two selected videos; with fewer, a notice is shown.
                if (selectedCount < 2) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.thong_bao));
                    builder.setMessage(getString(R.string.nhac_chon_2_video));
                    builder.setNegativeButton(getString(R.string.dong_y), null);
                    // show() is called only when a context exists, since the builder was created
                    // from that same context.
                    if (context != null) builder.show();
                } else {
                    // The task gets its own copy of the paths, so a later clear or replacement of
                    // selectedPaths does not change what is merged. It runs with the editor type,
                    // the same type loadVideos uses for the edited folder.
                    new VideoMergeTask(context, false, AppSettings.TYPE_EDITOR).execute(new ArrayList[]{new ArrayList<>(selectedPaths)});
                }
                break;
            case R.id.btnReSelectVideo:
                // The event carries a copy: a post made inside an EventBus delivery is held until
                // that delivery returns, after the clear below.
                EventBus.getDefault().post(new PagedList(selectedTab, 207, new ArrayList<>(selectedPaths)));
                // Only the paths and the tab are reset here. selectedCount keeps its value until
                // the next PageCursor event or page change sets it again.
                selectedPaths.clear();
                selectedTab = 0;
                selectionLayout.setVisibility(View.GONE);
                btnRecording.setVisibility(View.VISIBLE);
                break;
            case R.id.btnRecording:
                // The recording request leaves as an ActionKey event, and no subscriber in this
                // class handles it.
                EventBus.getDefault().post(new ActionKey("action_reecord"));
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initView() {
        tvAllVideos = rootView.findViewById(R.id.btnAllVideo);
        tvOriginalCount = rootView.findViewById(R.id.btnVideoGoc);
        tvEditedCount = rootView.findViewById(R.id.btnVideoChinhSua);
        // pagerLibraryVideo is a CustomViewPager, and setPagingEnabled is its own switch for
        // swiping between pages.
        viewPager = rootView.findViewById(R.id.pagerLibraryVideo);
        viewPager.setPagingEnabled(Boolean.TRUE);
        tabLayout = rootView.findViewById(R.id.tabLayoutLibraryVideo);
        selectionLayout = rootView.findViewById(R.id.layouControLibraryVide);
        tvSelectCount = rootView.findViewById(R.id.tvCountVideoSelect);
        btnReSelect = rootView.findViewById(R.id.btnReSelectVideo);
        btnShare = rootView.findViewById(R.id.btnShareSelectVideo);
        btnDelete = rootView.findViewById(R.id.btnDeleteSelectVideo);
        btnMerge = rootView.findViewById(R.id.btnGhepVideoSelectVideo);
        btnRecording = rootView.findViewById(R.id.btnRecording);
        tvAllVideos.setOnClickListener(this);
        tvOriginalCount.setOnClickListener(this);
        tvEditedCount.setOnClickListener(this);
        btnReSelect.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnMerge.setOnClickListener(this);
        btnRecording.setOnClickListener(this);
        // all-videos tab selected by default
        tvAllVideos.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextOrigin2));
        tvAllVideos.setTextColor(getResources().getColor(R.color.colorTextWhite));
        tvOriginalCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
        tvOriginalCount.setTextColor(getResources().getColor(R.color.colorTextGray));
        tvEditedCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
        tvEditedCount.setTextColor(getResources().getColor(R.color.colorTextGray));
        selectionLayout.setVisibility(View.GONE);
        btnRecording.setVisibility(View.VISIBLE);
        // The TabLayout stays wired to the pager in setupViewPager but is hidden. The three labels
        // above act as the visible tabs.
        tabLayout.setVisibility(View.GONE);
        // New list objects are made on each initView. Anything still holding the old lists keeps
        // seeing the old contents.
        editedVideos = new ArrayList<>();
        originalVideos = new ArrayList<>();
        allVideos = new ArrayList<>();
        selectedPaths = new ArrayList<>();
        // Called after the lists exist, because onPageSelected calls clearSelection, which
        // iterates all three lists.
        setupViewPager();
        tvAllVideos.setText(getString(R.string.tat_ca_video, 0));
        tvOriginalCount.setText(getString(R.string.video_goc, 0));
        tvEditedCount.setText(getString(R.string.video_da_sua, 0));
        // The flag is reset so the single thread below always starts a full load. loadVideos sets
        // it back to true.
        loading = false;
        if (!loading) {
            // loadVideos and generateThumbnails run one after the other on the same thread, so the
            // thumbnail threads start only once the lists are filled and sorted.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    loadVideos();
                    generateThumbnails();
                }
            }.start();
        }
    }


    public void sortByDate(List<VideoItem> files) {
        // A raw Comparator, so each argument is cast to VideoItem. A list holding anything else
        // would throw ClassCastException during the sort.
        Collections.sort(files, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((VideoItem) o1, (VideoItem) o2);
            }

            public int compareByDate(VideoItem lhs, VideoItem rhs) {
                // Compares the dates as decimal text, with rhs first, so larger values sort first.
                // For dates with the same number of digits, for example 1700000000000 and
                // 1600000000000, this gives the same order as comparing the numbers.
                return String.valueOf(rhs.getDate()).compareTo(String.valueOf(lhs.getDate()));
            }

        });
    }

    /**
     * Unchecks every item in all three lists. Each path has a separate VideoItem in allVideos and
     * in its own list, so clearing one list would leave the others checked.
     */
    private void clearSelection() {
        for (VideoItem vItem : allVideos) {
            vItem.setChecked(false);
        }
        for (VideoItem vItem : originalVideos) {
            vItem.setChecked(false);
        }
        for (VideoItem vItem : editedVideos) {
            vItem.setChecked(false);
        }
    }


    private void setupViewPager() {
        // The adapter owns the three page fragments. The indexes it uses must match TAB_ALL,
        // TAB_ORIGINAL and TAB_EDITED.
        viewPager.setAdapter(new ThreeTabPagerAdapter(getFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        // Keeps the hidden TabLayout and the pager in step both ways, even though only the labels
        // are visible.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change drops the selection: the bottom bar hides, all checked flags
                // clear, and the count, the tab and the paths reset before the new page is
                // highlighted.
                selectionLayout.setVisibility(View.GONE);
                btnRecording.setVisibility(View.VISIBLE);
                clearSelection();
                selectedCount = 0;
                selectedTab = 0;
                selectedPaths.clear();
                // The page at position gets the highlight colour and white text, and the other two
                // labels get the plain background and gray text.
                switch (position) {
                    case TAB_ALL:
                        tvAllVideos.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextOrigin2));
                        tvAllVideos.setTextColor(getResources().getColor(R.color.colorTextWhite));
                        tvOriginalCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvOriginalCount.setTextColor(getResources().getColor(R.color.colorTextGray));
                        tvEditedCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvEditedCount.setTextColor(getResources().getColor(R.color.colorTextGray));
                        break;
                    case TAB_ORIGINAL:
                        tvOriginalCount.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextOrigin2));
                        tvOriginalCount.setTextColor(getResources().getColor(R.color.colorTextWhite));
                        tvAllVideos.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvAllVideos.setTextColor(getResources().getColor(R.color.colorTextGray));
                        tvEditedCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvEditedCount.setTextColor(getResources().getColor(R.color.colorTextGray));
                        break;
                    case TAB_EDITED:
                        tvEditedCount.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTextOrigin2));
                        tvEditedCount.setTextColor(getResources().getColor(R.color.colorTextWhite));
                        tvOriginalCount.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvOriginalCount.setTextColor(getResources().getColor(R.color.colorTextGray));
                        tvAllVideos.setBackgroundColor(getResources().getColor(R.color.colorBgNon));
                        tvAllVideos.setTextColor(getResources().getColor(R.color.colorTextGray));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Calling setCurrentItem on the page that is already current does not call onPageSelected,
        // so the first highlight comes from the colours set by hand in initView.
        viewPager.setSelected(true);
        viewPager.setCurrentItem(TAB_ALL);
    }

    /**
     * Runs on a background thread; view updates are posted to the main looper. Clears all three
     * lists and the selection before rescanning, so a reload never keeps stale entries.
     */
    private void loadVideos() {
        // Set before the lists are cleared, so the returns inside the loops below stop the scan
        // only if someone clears the flag while it runs.
        loading = true;
        originalVideos.clear();
        editedVideos.clear();
        selectedPaths.clear();
        allVideos.clear();
        // Views belong to the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            selectionLayout.setVisibility(View.GONE);
            btnRecording.setVisibility(View.VISIBLE);
        });
        selectedCount = 0;
        // Originals come from the recorder folder and edited files from the editor folder. A
        // folder that does not exist or cannot be read gives a null array and is treated as empty.
        String originFolder = AppSettings.getFolder(context, AppSettings.TYPE_RECORDER);
        File[] videoFiles = new File(originFolder).listFiles();
        String editedFolder = AppSettings.getFolder(context, AppSettings.TYPE_EDITOR);
        File[] editedVideoFiles = new File(editedFolder).listFiles();
        // These counts include every directory entry, even ones dropped below, so the first labels
        // can be higher than the final ones. For example, 10 originals of which 2 are too small
        // show 10 at first and 8 once the scan finishes.
        final int countOriginal = videoFiles != null ? videoFiles.length : 0;
        final int countEdited = editedVideoFiles != null ? editedVideoFiles.length : 0;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tvAllVideos.setText(context.getString(R.string.tat_ca_video, countEdited + countOriginal));
                tvOriginalCount.setText(context.getString(R.string.video_goc, countOriginal));
                tvEditedCount.setText(context.getString(R.string.video_da_sua, countEdited));
            }
        });

        // paths of files that are too small or unreadable, deleted after scanning
        ArrayList<String> filePaths = new ArrayList<>();
        if (videoFiles != null) {
            // Larger folders post refresh events less often. For example, 60 files give a batch
            // size of 3, so a 203 event goes out after every third accepted video, plus one after
            // the loop.
            final int batchSize = countOriginal > 200 ? 5 : countOriginal > 100 ? 4 : countOriginal > 50 ? 3 : countOriginal > 25 ? 2 : 1;
            int total = 0;
            for (File video : videoFiles) {
                if (!loading) return;
                // The path is the folder string plus the file name with no separator added, so the
                // folder string is expected to end with one.
                String path = originFolder + video.getName();
                long time = video.lastModified();
                // Files of 100000 bytes or less are never probed. They go to the deletion list
                // without a check.
                if (video.length() > 100000) {
                    try {
                        MediaMetadataRetriever media = new MediaMetadataRetriever();
                        // setDataSource throws on a file it cannot open, and the catch below sends
                        // that file to the deletion list.
                        media.setDataSource(path);
                        String duration = media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (!loading) return;
                        // A readable file with no duration is treated as broken and deleted. A
                        // file with a duration but no ".mp4" anywhere in its path is neither
                        // listed nor deleted.
                        if (duration != null) {
                            if (path.contains(".mp4")) {
                                total++;
                                Log.d("898asf", "getListVideo: " + path);
                                int viewType = 190;
                                // Two separate VideoItem objects are made for the same path, one
                                // for this folder's list and one for allVideos.
                                originalVideos.add(new VideoItem(path, viewType, time));
                                allVideos.add(new VideoItem(path, viewType, time));
                                if (total % batchSize == 0) {
                                    EventBus.getDefault().post(new PagedList(203, 0, null));
                                }
                            }
                        } else {
                            filePaths.add(path);
                        }
                    } catch (RuntimeException ex) {
                        filePaths.add(path);
                    }

                } else {
                    filePaths.add(path);
                }
            }
            // A final refresh after the loop, so the last partial batch is shown. For example,
            // with a batch size of 3 and 7 videos, the 7th video is shown by this post.
            EventBus.getDefault().post(new PagedList(203, 0, null));
        }
        if (editedVideoFiles != null) {
            final int batchSize = countEdited > 200 ? 5 : countEdited > 100 ? 4 : countEdited > 50 ? 3 : countEdited > 25 ? 2 : 1;
            int total = 0;
            for (File video : editedVideoFiles) {
                if (!loading) return;
                // The edited folder is not probed for a duration. Any file over the size limit
                // with ".mp4" in its path is listed.
                String path = editedFolder + video.getName();
                long time = video.lastModified();
                if (video.length() > 100000) {
                    if (path.contains(".mp4")) {
                        total++;
                        int viewType = 190;
                        editedVideos.add(new VideoItem(path, viewType, time));
                        allVideos.add(new VideoItem(path, viewType, time));
                        if (total % batchSize == 0) {
                            EventBus.getDefault().post(new PagedList(203, 0, null));
                            Log.d("ôppop", "getListVideo: " + video.getName());
                        }
                    }
                } else {
                    filePaths.add(path);
                }
            }
            EventBus.getDefault().post(new PagedList(203, 0, null));
        }
        if (!filePaths.isEmpty()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            // Runs once after both scans, under the same StrictMode reset as the share and delete
            // actions.
            FileShareUtils.deleteFiles(context, null, filePaths);
        }
        // The sizes are read here on the scan thread, so the main-thread runnable shows the counts
        // from this moment.
        final int sizeAll = allVideos.size();
        final int sizeOriginal = originalVideos.size();
        final int sizeEdited = editedVideos.size();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tvAllVideos.setText(context.getString(R.string.tat_ca_video, sizeAll));
                tvOriginalCount.setText(context.getString(R.string.video_goc, sizeOriginal));
                tvEditedCount.setText(context.getString(R.string.video_da_sua, sizeEdited));
            }
        });
        // Sorting happens after the counts are posted, and the 203 event below is sent after the
        // sort so the pages redraw in the new order.
        sortByDate(allVideos);
        sortByDate(originalVideos);
        sortByDate(editedVideos);
        EventBus.getDefault().post(new PagedList(203, 0, null));
    }

    /**
     * Starts three threads, one per list, and returns at once. Each thread makes thumbnails for
     * its own list's items that still lack one and posts a refresh for its page: 200 for all, 201
     * for original and 202 for edited.
     */
    private void generateThumbnails() {
        // One-element arrays let the anonymous threads write values they capture, since captured
        // locals must be effectively final.
        final boolean[] isDoneAllTab = {false};
        final boolean[] isDoneOriginalTab = {false};
        final boolean[] isDoneEditedTab = {false};
        final int[] batchSize = {1};
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Same steps as the scan: above 200 items gives 5, then 4, 3 and 2 at 100, 50 and
                // 25, and 25 or fewer gives 1.
                int size = allVideos.size();
                if (size > 200) {
                    batchSize[0] = 5;
                } else if (size > 100) {
                    batchSize[0] = 4;
                } else if (size > 50) {
                    batchSize[0] = 3;
                } else if (size > 25) {
                    batchSize[0] = 2;
                } else {
                    batchSize[0] = 1;
                }
                int totalAll = 0;
                // A copy: the main thread and a reload change the lists meanwhile.
                for (VideoItem vItem : new ArrayList<>(allVideos)) {
                    if (!loading) return;
                    // Only items still without a thumbnail are processed. When a pass is
                    // restarted, totalAll counts new thumbnails only.
                    if (vItem.getThumbnail() == null) {

                        totalAll++;
                        // Kind 1 is MediaStore's MINI_KIND. The call returns null for a file it
                        // cannot decode, and such an item stays without a thumbnail, so the next
                        // pass tries it again.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(vItem.getPath(), 1);
                        if (!loading) return;
                        // Any IndexOutOfBoundsException from setThumbnail is dropped, and the loop
                        // goes on to the next item.
                        try {
                            vItem.setThumbnail(bitmap);

                        } catch (IndexOutOfBoundsException ignored) {
                        }
                        if (totalAll % batchSize[0] == 0) {
                            EventBus.getDefault().post(new PagedList(200, 208, null));
                        }

                    }
                    // Inside the loop, so the all page gets a refresh after every item, with or
                    // without a new thumbnail, on top of the batch posts above.
                    EventBus.getDefault().post(new PagedList(200, 208, null));
                }
                // Each thread marks itself done and clears loading only if the other two are done
                // as well. A thread that returned early never marks itself done, so the flag then
                // keeps the value its clearer gave it.
                isDoneAllTab[0] = true;
                if (isDoneOriginalTab[0] && isDoneEditedTab[0]) {
                    loading = false;
                }
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // This thread and the one below use the same size thresholds for their own lists
                // and post under 201 and 202.
                int size = originalVideos.size();
                if (size > 200) {
                    batchSize[0] = 5;
                } else if (size > 100) {
                    batchSize[0] = 4;
                } else if (size > 50) {
                    batchSize[0] = 3;
                } else if (size > 25) {
                    batchSize[0] = 2;
                } else {
                    batchSize[0] = 1;
                }
                int totalOriginal = 0;
                for (VideoItem vItem : new ArrayList<>(originalVideos)) {
                    if (!loading) return;
                    if (vItem.getThumbnail() == null) {
                        totalOriginal++;
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(vItem.getPath(), 1);
                        if (!loading) return;
                        try {
                            vItem.setThumbnail(bitmap);
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                        if (totalOriginal % batchSize[0] == 0) {
                            EventBus.getDefault().post(new PagedList(201, 208, null));
                        }
                    }
                }
                // A final refresh for the original page after the loop, covering the last partial
                // batch.
                EventBus.getDefault().post(new PagedList(201, 208, null));
                isDoneOriginalTab[0] = true;
                if (isDoneAllTab[0] && isDoneEditedTab[0]) {
                    loading = false;
                }
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                super.run();
                int size = editedVideos.size();
                if (size > 200) {
                    batchSize[0] = 5;
                } else if (size > 100) {
                    batchSize[0] = 4;
                } else if (size > 50) {
                    batchSize[0] = 3;
                } else if (size > 25) {
                    batchSize[0] = 2;
                } else {
                    batchSize[0] = 1;
                }
                int totalEdited = 0;
                for (VideoItem vItem : new ArrayList<>(editedVideos)) {
                    if (!loading) return;
                    if (vItem.getThumbnail() == null) {
                        totalEdited++;
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(vItem.getPath(), 1);
                        if (!loading) return;
                        try {
                            vItem.setThumbnail(bitmap);
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                        if (totalEdited % batchSize[0] == 0) {
                            EventBus.getDefault().post(new PagedList(202, 208, null));
                        }
                    }
                }
                // A final refresh for the edited page, then the same done check as the other two
                // threads.
                EventBus.getDefault().post(new PagedList(202, 208, null));
                isDoneEditedTab[0] = true;
                if (isDoneAllTab[0] && isDoneOriginalTab[0]) {
                    loading = false;
                }
            }
        }.start();
    }

    /**
     * The selection size last reported by PageCursor. The merge button reads it to require at
     * least two videos.
     */
    int selectedCount = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectionChanged(PageCursor event) {
        if (event == null) return;
        if (event.isSelecting()) {
            // Reads the event's paths list before anything else in this branch, so a selecting
            // event is expected to carry a list.
            Log.d("888#", "deleteSuccess: " + event.getPaths().size() + "_" + event.getCount());
            selectedTab = event.getTab();
            selectionLayout.setVisibility(View.VISIBLE);
            btnRecording.setVisibility(View.GONE);
            selectedCount = event.getCount();
            tvSelectCount.setText(context.getString(R.string.so_luong_da_chon_video, selectedCount));
            // The event's own list object is kept, not copied. Later clear() calls in this class
            // act on that same object.
            selectedPaths = event.getPaths();
        } else {

            // A non-selecting event only hides the bottom bar. The stored paths, tab and count
            // stay until the next clear or page change.
            selectionLayout.setVisibility(View.GONE);
            btnRecording.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateCount(CommandItem item) {
        Log.d("aaa", "checkUpdateCount: ");
        if (item == null) return;
        // Stops running thumbnail threads at their next check before the lists change.
        loading = false;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // Waits 300 ms before the lists change on the main thread, giving threads
                    // stopped by the cleared flag time to return.
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The removal and the label updates run on the main thread, the same thread that
                // delivers the selection and delete events.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The item names the tab the video was removed from. The video is
                        // dropped from every list it is in, and a 206 event is posted to each
                        // other tab so its page removes the same path. For 200, only the original
                        // and edited pages are told.
                        switch (item.getTab()) {

                            case 200:
                                for (int i = 0; i < allVideos.size(); i++) {
                                    if (allVideos.get(i).getPath().equals(item.getPath())) {
                                        allVideos.remove(i);
                                        break;
                                    }
                                }
                                for (int i = 0; i < editedVideos.size(); i++) {
                                    if (editedVideos.get(i).getPath().equals(item.getPath())) {
                                        editedVideos.remove(i);
                                        ArrayList<String> listEdited = new ArrayList<>();
                                        listEdited.add(item.getPath());
                                        EventBus.getDefault().post(new PagedList(202, 206, listEdited));
                                        break;
                                    }
                                }
                                for (int i = 0; i < originalVideos.size(); i++) {
                                    if (originalVideos.get(i).getPath().equals(item.getPath())) {
                                        originalVideos.remove(i);
                                        ArrayList<String> listOriginal = new ArrayList<>();
                                        listOriginal.add(item.getPath());
                                        EventBus.getDefault().post(new PagedList(201, 206, listOriginal));
                                        break;
                                    }
                                }
                                break;
                            // A removal reported by the original page: the path leaves allVideos,
                            // whose page is told, and originalVideos, whose page reported it.
                            case 201:
                                for (int i = 0; i < allVideos.size(); i++) {
                                    if (allVideos.get(i).getPath().equals(item.getPath())) {
                                        allVideos.remove(i);
                                        ArrayList<String> listAll = new ArrayList<>();
                                        listAll.add(item.getPath());
                                        EventBus.getDefault().post(new PagedList(200, 206, listAll));
                                        break;
                                    }
                                }
                                for (int i = 0; i < originalVideos.size(); i++) {
                                    if (originalVideos.get(i).getPath().equals(item.getPath())) {
                                        originalVideos.remove(i);

                                        break;
                                    }
                                }
                                break;
                            // The same steps for the edited page, with allVideos and editedVideos.
                            case 202:
                                for (int i = 0; i < allVideos.size(); i++) {
                                    if (allVideos.get(i).getPath().equals(item.getPath())) {
                                        allVideos.remove(i);
                                        ArrayList<String> listAllEdit = new ArrayList<>();
                                        listAllEdit.add(item.getPath());
                                        EventBus.getDefault().post(new PagedList(200, 206, listAllEdit));
                                        break;
                                    }
                                }
                                for (int i = 0; i < editedVideos.size(); i++) {
                                    if (editedVideos.get(i).getPath().equals(item.getPath())) {
                                        editedVideos.remove(i);

                                        break;
                                    }
                                }
                                break;
                        }

                        Log.d("123d", "checkUpdateCount: ");
                        for (VideoItem v : originalVideos) {
                            Log.d("123d", "checkUpdateCount: " + v.getPath());
                        }

                        // The labels show the list sizes after the removal.
                        tvAllVideos.setText(getString(R.string.tat_ca_video, allVideos.size()));
                        tvOriginalCount.setText(getString(R.string.video_goc, originalVideos.size()));
                        tvEditedCount.setText(getString(R.string.video_da_sua, editedVideos.size()));
                        // After 1.5 s, the flag is set and a new thumbnail pass starts from this
                        // background thread. generateThumbnails starts its own threads and returns
                        // at once.
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                try {
                                    sleep(1500);
                                    loading = true;
                                    generateThumbnails();

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }


                            }
                        }.start();

                    }
                });
            }
        }.start();
    }

    /**
     * The merge button's result, reported as the edit page's merge reports it: a success clears
     * the selection and reloads the lists so the merged file and the counts show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMergeResult(StatusInfo s) {
        // Only results aimed at TARGET_SCREEN are handled here. Other StatusInfo events are
        // ignored.
        if (s != null && s.getTarget() == StatusInfo.TARGET_SCREEN) {
            if (s.isSuccess()) {
                Toast.makeText(context, getString(R.string.merge_success), Toast.LENGTH_LONG).show();
                // Reuses the clear-selection branch of onClick, which matches on btnReSelect's id,
                // R.id.btnReSelectVideo.
                onClick(btnReSelect);
                // This instance is registered while started, so this event comes back to
                // onReloadFile below and reloads the lists here as well.
                EventBus.getDefault().post(new EventState(true, 1301));
            } else {
                Toast.makeText(context, getString(R.string.merge_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadFile(EventState event) {
        Log.d("ôppop", "checkReloadFile: ");
        if (event == null) return;
        // Only a reload event of type 1301 triggers a reload. The 800 ms sleep gives threads
        // stopped by the cleared flag time to return before loadVideos clears the lists they
        // iterate.
        if (event.isReload() && event.getType() == 1301) {
            // Clearing the flag makes the scan and thumbnail loops of the previous pass return at
            // their next check.
            loading = false;
            Log.d("aaa", "checkReloadFile: ");
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The reload runs in the same order as initView: scan first, then thumbnails,
                    // on one thread.
                    loadVideos();
                    generateThumbnails();
                }
            }.start();


        }

        // Runs for every EventState, reload or not, so a sticky copy of the event does not come
        // back to a later subscriber.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
