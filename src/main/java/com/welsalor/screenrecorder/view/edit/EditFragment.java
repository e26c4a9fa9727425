/*
 * Hosts the edit screen: a list of two options that, when one is tapped, hides itself and shows a
 * cut or merge child fragment in the container, and shows the options again when that child calls
 * its back listener. It also scans two app folders (AppSettings TYPE_RECORDER, then TYPE_EDITOR)
 * on a background thread into the static videoList, which both child fragments read directly, and
 * then fills in missing thumbnails. Progress is announced with sticky ShownFlag posts, which the
 * children use to redraw their lists. A sticky MuteFlag with getRescan true clears the list and
 * starts a fresh scan, using isLoading to stop any scan already running.
 */
package com.welsalor.screenrecorder.view.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsalor.screenrecorder.ads.NativeAdHelper;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.model.state.MuteFlag;
import com.welsalor.screenrecorder.model.state.ShownFlag;
import com.welsalor.screenrecorder.view.VideoItem;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EditFragment extends BaseFragment {
    public final static int MODE_CUT = 0;
    public final static int MODE_MERGE = 1;
    /**
     * Shared list of found videos. The child fragments hold this same list object, not a copy, so
     * adds, clears and removals anywhere change what every adapter shows. It is filled from
     * background threads and cleared from the main thread in onReloadEvent.
     */
    static  ArrayList<VideoItem>videoList;
    private BaseFragment currentFragment;
    private View rootView;
    private Context context;
    private LinearLayout cutLayout;
    private FrameLayout container;
    private LinearLayout optionsLayout;
    private LinearLayout mergeLayout;
    /**
     * True while loadVideoList and generateThumbnails run. Setting it false makes both loops
     * return at their next check; onReloadEvent uses this to stop a running scan. It is static, so
     * it is shared by all instances. A scan runs while it holds the class lock, so a new scan waits
     * until the one before it has returned.
     */
    public static volatile boolean isLoading;
    /**
     * Registration lasts only from onStart to onStop; a MuteFlag posted while stopped stays sticky
     * and is delivered when this registers again.
     */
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
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // context is taken from the parent view only when one is given; loadVideoList later passes
        // it to AppSettings and FileShareUtils.
        if (container != null)
            context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_edit, container, false);

        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Both options hide the option list and show the container before the child replaces its
        // contents; each child gets a listener that leads back to showOptions.
        if (view == cutLayout) {
            optionsLayout.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            showFragment(new EditVideoFragment(createBackListener()));

        } else if (view == mergeLayout) {
            optionsLayout.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
            showFragment(new MergeVideoFragment(createBackListener()));
        }
    }

    /**
     * The method reference is bound to this instance, so a child's back button calls this
     * fragment's showOptions.
     */
    private onBackPressListener createBackListener() {
        return this::showOptions;
    }

    /**
     * Undoes what onClick and showFragment did to the views; the child fragment is not removed,
     * only its container is hidden.
     */
    private void showOptions() {
        showTopBar();
        container.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isLoading && !videoList.isEmpty()) {
            generateThumbnails();
        }
    }

    @Override
    protected void initView() {
        optionsLayout = rootView.findViewById(R.id.optionsLayout);
        optionsLayout.setVisibility(View.VISIBLE);
        cutLayout = rootView.findViewById(R.id.cutLayout);
        cutLayout.setOnClickListener(this);
        mergeLayout = rootView.findViewById(R.id.mergeLayout);
        mergeLayout.setOnClickListener(this);
        container = rootView.findViewById(R.id.container);
        container.setVisibility(View.GONE);
        NativeAdHelper.loadNativeAd(rootView.findViewById(R.id.my_template));
        // A new list is made on each view creation, before the scan thread starts, so the scan and
        // any child created afterwards use this instance.
        videoList = new ArrayList<>();

        // Scans off the main thread. The class lock makes this wait for any scan already running,
        // from another instance or from onReloadEvent.
        new Thread() {
            @Override
            public void run() {
                super.run();
                synchronized (EditFragment.class) {
                    if (videoList != null)
                        videoList.clear();
                    if (!isLoading) {
                        loadVideoList();
                        generateThumbnails();
                        // Posted after thumbnails are made, so children redraw with the images
                        // set.
                        EventBus.getDefault().postSticky(new ShownFlag(true));
                    }
                }
            }
        }.start();

    }

    /**
     * Uses the child fragment manager so the cut or merge screen lives inside this fragment's
     * container; replace drops whichever child was there before.
     */
    private void showFragment(BaseFragment fragment) {
        currentFragment = fragment;
        getChildFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
        hideTopBar();
    }

    private void loadVideoList() {
        // Set before any work so that onReloadEvent can stop this scan by clearing the flag.
        isLoading = true;
        videoList.clear();
        Log.d("àasfsafsafsa", "getListVideo: ");
        ArrayList<String> deletedList = new ArrayList<>();
        File[] files;
        String rootPath= AppSettings.getFolder(context,AppSettings.TYPE_RECORDER);
        files = new File(rootPath).listFiles();
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                if (!isLoading) return;
                // The path is the folder string plus the file name, so getFolder's result must end
                // with a separator for the path to be valid.
                String path = rootPath + files[i].getName();
                long date = files[i].lastModified();
                // files this small are collected for deletion instead of being listed
                if (files[i].length() > 100000) {
                    // Matches any name containing .mp4, not only the ending; for example
                    // clip.mp4.tmp over the size limit is listed too.
                    if (path.contains(".mp4")) {
                        videoList.add(new VideoItem(path,
                                190, date));
                        // Posting after each add lets children show items as they are found;
                        // EventBus keeps only the latest sticky event of a type.
                        EventBus.getDefault().postSticky(new ShownFlag(true));
                    }
                } else {
                    deletedList.add(path);
                }
            }
        }

        // Second folder, same rules; its items go into the same list, so both folders are mixed
        // until the sort.
        rootPath=AppSettings.getFolder(context,AppSettings.TYPE_EDITOR);
        files = new File(rootPath).listFiles();
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                // A cancel here also skips the deletion of small files and the sort below.
                if (!isLoading) return;
                String path = rootPath + files[i].getName();
                long date = files[i].lastModified();
                if (files[i].length() > 100000) {
                    if (path.contains(".mp4")) {
                        videoList.add(new VideoItem(path, 190, date));
                        EventBus.getDefault().postSticky(new ShownFlag(true));
                    }
                } else {
                    deletedList.add(path);
                }
            }
        }
        // Small files from both folders are deleted in one call, without a callback, only after
        // both loops finish.
        if (!deletedList.isEmpty()) {
            // Replaces the VM policy with one that enables no checks before the FileShareUtils
            // call.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
            FileShareUtils.deleteFiles(context, null, deletedList);
        }
        // Orders by VideoItem.getDate, newest first.
        sortByDate(videoList);
        // Final post after sorting so children show the list in date order.
        EventBus.getDefault().postSticky(new ShownFlag(true));

    }

    /**
     * Sorts in place with the arguments swapped in Long.compare: for dates 100 (d1) and 200 (d2),
     * Long.compare(200, 100) is positive, so the item dated 100 is placed after the one dated 200.
     */
    public void sortByDate(List<VideoItem> list) {
        Collections.sort(list, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareDates((VideoItem) o1, (VideoItem) o2);
            }

            public int compareDates(VideoItem d1, VideoItem d2) {
                return Long.compare(d2.getDate(), d1.getDate());
            }
        });
    }

    /**
     * Makes thumbnails only for items without one. The list is read by index and its size is read
     * again on each pass, because onReloadEvent can clear it on the main thread while this runs;
     * that is why the setter is wrapped for IndexOutOfBoundsException.
     */
    private void generateThumbnails() {
        Log.d("00099", "getThumbnail: 111" + isLoading);
        for (int i = 0; i < videoList.size(); i++) {
            if (!isLoading) return;
            if (videoList.get(i).getThumbnail() == null) {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoList.get(i).getPath()
                        , MediaStore.Images.Thumbnails.MINI_KIND);
                // Checked again after the slow decode, so a cancel during it stops the loop before
                // the bitmap is written into the list.
                if (!isLoading) return;
                try {
                    videoList.get(i).setThumbnail(thumb);
                } catch (IndexOutOfBoundsException e) {
                }
                // One post per new thumbnail so images appear as they are made.
                EventBus.getDefault().postSticky(new ShownFlag(true));
            }
        }
        Log.d("00099", "getThumbnail: 222" + isLoading);
        // Reached only when the loop ends without a cancel; this is where a scan begun in
        // loadVideoList is marked finished.
        isLoading = false;
    }

    /**
     * Sticky, so a rescan request posted while this fragment is stopped (MergeVideoFragment posts
     * one after a successful merge) arrives on the next onStart. With getRescan true it clears
     * isLoading to stop a running scan, empties the list at once and starts a new scan thread,
     * which waits on the class lock until the old scan returns. The event is then removed so it is
     * handled once; while videoList is null it is left sticky for a later registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadEvent(MuteFlag s) {
        if (null != s) {
            if (s.getRescan()) {
                Log.d("00099", "checkReloadFile: 12");
                if (videoList!=null) {
                    Log.d("00099", "checkReloadFile: ");
                    if (isLoading) {
                        isLoading = false;
                    }
                    Log.d("00099", "checkReloadFile: 322255");
                    videoList.clear();
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            synchronized (EditFragment.class) {
                                loadVideoList();
                                generateThumbnails();
                            }
                        }
                    }.start();
                    EventBus.getDefault().removeStickyEvent(s);
                }

            } else {
                EventBus.getDefault().removeStickyEvent(s);
            }
        }
    }

    /**
     * Callback each child holds to return to the option list.
     */
    @FunctionalInterface
    public interface onBackPressListener {
        void onBackPress();
    }
}
