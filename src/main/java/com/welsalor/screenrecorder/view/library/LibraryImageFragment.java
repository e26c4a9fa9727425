/*
 * Shows the images in the screenshot folder as a grid. A tap opens one in ViewImageActivity. A
 * long press starts a select mode, in which taps toggle items and the control bar shares or
 * deletes the selected files. initView reads context and rootView, which onCreateView sets, and
 * starts a background thread that lists the folder, sorts it, decodes thumbnails and posts adapter
 * refreshes to the main thread, holding a lock on the fragment. While the fragment is started, a
 * sticky EventState of type 1300 with its reload flag set runs the same load again under that
 * lock. An interstitial ad is loaded when the view is created and shown after a delete.
 */
package com.welsalor.screenrecorder.view.library;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.welsalor.screenrecorder.ads.AdCallback;
import com.welsalor.screenrecorder.ads.AdManager;
import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.base.callback.ReloadCallback;
import com.welsalor.screenrecorder.base.callback.ViewStateListener;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.ads.NativeAdHelper;
import com.welsalor.screenrecorder.view.ConfirmDialog;
import com.welsalor.screenrecorder.view.ImageItem;
import com.welsalor.screenrecorder.view.activity.ViewImageActivity;
import com.welsalor.screenrecorder.view.adapter.ImageAdapter;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryImageFragment extends BaseFragment implements ViewStateListener {

    /**
     * Values of selectMode: ACTION_SELECT while the control bar is active, ACTION_NONE otherwise.
     */
    private static final int ACTION_SELECT = 1;
    private static final int ACTION_NONE = 0;
    Context context;
    View rootView;
    GridView gridView;
    TextView countText, emptyText;
    ImageView rechooseButton, deleteButton, shareButton;
    ArrayList<ImageItem> imageList;
    ImageAdapter adapter;
    RelativeLayout controlLayout;
    double scale = 0;
    int selectMode;

    /**
     * Item width for one to five columns, screenWidth / i at index i - 1; a 1080 px screen gives
     * 1080, 540, 360, 270 and 216.
     */
    int[] columnWidths = new int[5];

    float lastScrollRatio = -1;

    /**
     * Each ImageItem is built with width screenWidth / columnCount, so 360 px on a 1080 px screen.
     */
    int columnCount = 3;
    int screenWidth = 0;

    /**
     * The value 1 means only the long press that entered select mode has happened since it last
     * ended.
     */
    int longPressCount = 0;

    boolean viewerOpened = false;
    /**
     * Replaced by a new instance on every load, so listeners on an older instance no longer
     * matter.
     */
    private InterstitialAd interstitialAd;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The context is taken from the container only, and the later loads, dialogs and ads all
        // use it.
        if (container != null) {
            context = container.getContext();
        }
        rootView = inflater.inflate(R.layout.fragment_library_image, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TemplateView templateView = view.findViewById(R.id.my_template);
        NativeAdHelper.loadNativeAd(templateView);
        // Needs context, so it relies on onCreateView having set it.
        loadInterstitialAd();

    }

    @Override
    public void onClick(View v) {
        // Handles only the three control-bar buttons that initView registers.
        switch (v.getId()) {
            case R.id.btnDeleteLibraryImage:
                // The paths are collected before the dialog opens, so the count in the question
                // matches the files that get deleted.
                List<String> selectedImages = new ArrayList<>();
                for (ImageItem item : imageList) {
                    if (item.isSelected()) {
                        selectedImages.add(item.getPath());
                    }
                }
                ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        DeleteCallback callback = new DeleteCallback() {
                            @Override
                            public void deleteSuccess(boolean isSuccess, int deleteCount, ArrayList<String> deletedPaths) {
                                // Select mode ends only on success, but the toast reports
                                // deleteCount in either case.
                                if (isSuccess) {
                                    selectMode = ACTION_NONE;
                                    longPressCount = 0;
                                    controlLayout.setVisibility(View.GONE);
                                }
                                Toast.makeText(context, getString(R.string.xoa_thanh_cong, deleteCount), Toast.LENGTH_SHORT).show();
                                // Drops every entry whose path equals one of deletedPaths,
                                // compared as exact strings.
                                for (int i = 0; i < imageList.size(); i++) {
                                    for (String deletedPath : deletedPaths) {
                                        if (imageList.get(i).getPath().equals(deletedPath)) {
                                            imageList.remove(i);
                                        }
                                    }
                                }
                                // The list is rebound to a new adapter instead of being refreshed
                                // through notifyDataSetChanged.
                                adapter = new ImageAdapter(context, imageList, LibraryImageFragment.this);
                                gridView.setAdapter(adapter);


                                // An ad already loaded is shown now; otherwise a new load starts
                                // so that one may be ready after the next delete.
                                if (interstitialAd.isLoaded()){
                                    interstitialAd.show();
                                } else {
                                    loadInterstitialAd();
                                }
                            }
                        };
                        // A default-built VmPolicy has no detections, so VM-level StrictMode
                        // checks are off while FileShareUtils works on the raw paths.
                        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                        FileShareUtils.deleteFiles(context, callback, selectedImages);
                    }

                    @Override
                    public void onCancel() {
                        //do nothing
                    }

                };
                ConfirmDialog.show(context, getString(R.string.xoa_nhieu_anh, selectedImages.size()),
                        getString(R.string.btn_co), getString(R.string.btn_khong), listener, false);

                break;
            case R.id.btnRechooseLibraryImage:
                // Clears every selection and leaves select mode, the same reset as a successful
                // delete.
                for (ImageItem item : imageList) {
                    item.setSelected(false);
                }
                selectMode = ACTION_NONE;
                longPressCount = 0;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                controlLayout.setVisibility(View.GONE);
                break;
            case R.id.btnShareLibraryImage:
                List<String> shareItems = new ArrayList<>();
                for (ImageItem item : imageList) {
                    if (item.isSelected()) {
                        shareItems.add(item.getPath());
                    }
                }
                // Same StrictMode reset as the delete path, done before the selected paths are
                // shared.
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, shareItems, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void initView() {
        selectMode = ACTION_NONE;

        // The full display width sets both columnWidths and each item's width.
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        for (int i = 1; i <= 5; i++) {
            columnWidths[i - 1] = screenWidth / i;
        }

        gridView = rootView.findViewById(R.id.gridViewLibraryImage);
        countText = rootView.findViewById(R.id.tvCountChooseLibraryImage);
        rechooseButton = rootView.findViewById(R.id.btnRechooseLibraryImage);
        deleteButton = rootView.findViewById(R.id.btnDeleteLibraryImage);
        shareButton = rootView.findViewById(R.id.btnShareLibraryImage);
        controlLayout = rootView.findViewById(R.id.layoutControlLibraryImage);
        // The control bar and the empty text stay hidden until the load decides which of them to
        // show.
        controlLayout.setVisibility(View.GONE);
        emptyText = rootView.findViewById(R.id.tvEmptyLibraryImage);
        emptyText.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        rechooseButton.setOnClickListener(this);

        // This one list backs the adapter and is filled by the background load, so its changes
        // reach the grid only through posted notifyDataSetChanged calls.
        imageList = new ArrayList<>();
        adapter = new ImageAdapter(context, imageList, this);
        gridView.setAdapter(adapter);
        gridView.setNumColumns(columnCount);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = imageList.get(position);
                if (selectMode == ACTION_NONE) {
                    // Lets the viewer remove the entry at a given position; positions past the end
                    // are ignored, so a stale index does nothing.
                    ReloadCallback callback=new ReloadCallback() {
                        @Override
                        public void reload(int position) {
                            if (imageList!=null&&position<imageList.size()){
                                imageList.remove(position);
                                if (adapter!=null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };

                    // Sent as a sticky event, so EventBus keeps it and delivers it to a subscriber
                    // that registers after the post.
                    EventBus.getDefault().postSticky(new SourceCount(callback,position));
                    Intent viewerIntent = new Intent(context, ViewImageActivity.class);
                    viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                            .FLAG_ACTIVITY_CLEAR_TOP);
                    viewerIntent.setData(Uri.parse(item.getPath()));

                    // The viewer starts only when AdManager calls back, so any ad it shows comes
                    // first.
                    AdManager.show(new AdCallback() {
                        @Override
                        public void callBack(Object data, int code) {
                            startActivity(viewerIntent);
                        }
                    });
                    viewerOpened = true;
                } else {
                    // In select mode a tap on a selected item deselects it, except for the tap
                    // that arrives while longPressCount is exactly 1.
                    if (item.isSelected()) {
                        Log.d("asc", "onItemClick: " + longPressCount);
                        if (longPressCount != 1) {
                            item.setSelected(false);

                            // After the deselection, a count of zero leaves select mode; going
                            // from 2 selected to 1 just updates the label.
                            int c = countSelected();
                            if (c == 0) {
                                Log.d("asc", "onItemClick: ");
                                controlLayout.setVisibility(View.GONE);
                                selectMode = ACTION_NONE;
                                longPressCount = 0;
                            } else {
                                countText.setText(getString(R.string.so_luong_da_chon_anh,c));
                            }
                        } else {
                            // the click that follows the selecting long press keeps the item selected
                            longPressCount++;
                        }
                    } else {
                        // Selecting the first item makes the control bar visible; later selections
                        // only update the count text.
                        item.setSelected(true);

                        int count = countSelected();
                        if (count == 1) {
                            controlLayout.setVisibility(View.VISIBLE);
                            countText.setText(getString(R.string.so_luong_da_chon_anh, count));
                        } else
                            countText.setText(getString(R.string.so_luong_da_chon_anh,count));
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // This counts every long press, including those made in select mode. It is reset
                // to 0 whenever select mode ends: by the rechoose button, a successful delete or
                // deselecting the last item.
                longPressCount++;
                Log.d("asc", "onItemLongClick: ");
                // From normal mode a long press selects its item and enters select mode. It
                // returns false, so the tap on release reaches onItemClick. Trace: the long press
                // sets longPressCount to 1 and selects the item, the tap sees 1 and raises it to
                // 2, and a second tap on that item sees 2 and deselects it.
                if (selectMode == ACTION_NONE) {
                    selectMode = ACTION_SELECT;
                    imageList.get(position).setSelected(true);
                    int c = countSelected();
                    controlLayout.setVisibility(View.VISIBLE);
                    countText.setText(getString(R.string.so_luong_da_chon_anh,c));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {

                    // A long press made in select mode opens the viewer the same way a tap does in
                    // normal mode.
                    ReloadCallback callback=new ReloadCallback() {
                        @Override
                        public void reload(int position) {
                            if (imageList!=null&&position<imageList.size()){
                                imageList.remove(position);
                                if (adapter!=null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    };

                    EventBus.getDefault().postSticky(new SourceCount(callback,position));
                    Intent viewerIntent = new Intent(context, ViewImageActivity.class);
                    viewerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
                            .FLAG_ACTIVITY_CLEAR_TOP);
                    viewerIntent.setData(Uri.parse(imageList.get(position).getPath()));

                    AdManager.show(new AdCallback() {
                        @Override
                        public void callBack(Object data, int code) {
                            startActivity(viewerIntent);
                        }
                    });
                    // consumed, so no click toggles the item as well
                    return true;
                }
                return false;
            }
        });
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // One load at a time, so a reload never fills the list alongside this one.
                synchronized (LibraryImageFragment.this) {
                    // loadImageFiles clears the list again, so this clear only empties it one step
                    // earlier.
                    if (imageList != null
                    ) {
                        imageList.clear();
                    }

                    loadImageFiles();

                    loadThumbnails();
                }
            }
        };
        // Runs off the main thread; every UI change from the load is posted to the main looper.
        loadThread.start();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop. A sticky reload posted while stopped is
        // delivered at the next registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each file is decoded at 1/8 of its size and then stretched to 120x120 whatever its shape:
     * 1080x2340 decodes to 135x292 before scaling. Files that fail to decode keep no thumbnail,
     * and a refresh is posted for each thumbnail set.
     */
    private void loadThumbnails() {
        for (int x = 0; x < imageList.size(); x++) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 8;
            Bitmap img = BitmapFactory.decodeFile(imageList.get(x).getPath(), options);
            if (img == null)
                continue;
            img = Bitmap.createScaledBitmap(img, 120, 120, false);
            imageList.get(x).setThumbnail(img);

            if (adapter != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
        }
    }

    // newest first, compared by the string form of the date
    public void sortByDate(List<ImageItem> items) {
        // A raw Comparator, so both arguments are cast to ImageItem.
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByDate((ImageItem) o1, (ImageItem) o2);
            }

            public int compareByDate(ImageItem lhs, ImageItem rhs) {
                // Comparing rhs with lhs reverses the order: with "1700" and "1600", the item
                // dated 1700 sorts first.
                return String.valueOf(rhs.getDateModified()).compareTo(String.valueOf(lhs.getDateModified()));
            }
        });
    }

    private void loadImageFiles() {
        imageList.clear();
        // Each path is built as pathInput + name, so the folder string must end with a separator
        // for the paths to be valid.
        final String pathInput = AppSettings.getFolder(context, AppSettings.TYPE_SCREENSHOT);
        File[] imageFiles = new File(pathInput).listFiles();
        // listFiles gives null when the folder is missing or unreadable. In that case, as with an
        // empty folder, the empty text is shown and the list stays empty.
        if (imageFiles == null || imageFiles.length == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    emptyText.setVisibility(View.VISIBLE);
                    controlLayout.setVisibility(View.GONE);
                }
            });
            return;
        }
        for (int x = 0; x < imageFiles.length; x++) {
            String path = pathInput + imageFiles[x].getName();
            long dateModified = imageFiles[x].lastModified();
            // Every item gets the same width, screenWidth / columnCount.
            imageList.add(new ImageItem(path, false, screenWidth / columnCount, 0L, dateModified));
            if (adapter != null)
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
        }
        // Sorting waits until every file has been added; the refreshes posted during the loop may
        // show the list before it is sorted.
        sortByDate(imageList);
        // This final post sets the empty text from the finished list and always hides the control
        // bar, because a fresh list has no selections.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (imageList.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    controlLayout.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    controlLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * A linear scan of the whole list, run on every toggle so the count label is never stale.
     */
    private int countSelected() {
        int count = 0;
        for (ImageItem item : imageList) {
            if (item.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The ViewStateListener callbacks do nothing here; selection state is handled in the grid
     * listeners.
     */
    @Override
    public void onViewAdded(ImageItem item) {
    }

    @Override
    public void onViewRemoved(ImageItem item) {

    }

    /**
     * Delivered on the main thread. The sticky event is removed whether or not it triggers a
     * reload, so it is not handled again at the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onReloadEvent(EventState eventState) {
        if (eventState != null) {
            Log.d("gágasg", "checkReloadFile: ");
            if (eventState.isReload() && (eventState.getType()==1300)) {
                Thread loadThread = new Thread() {
                    @Override
                    public void run() {
                        super.run();

                        // Uses the same lock as the first load in initView, so two loads never
                        // fill the list at once. loadImageFiles clears the list itself, which
                        // makes the outer clear unneeded here.
                        synchronized (LibraryImageFragment.this) {
                            loadImageFiles();

                            loadThumbnails();
                        }
                    }
                };
                loadThread.start();
            }
            EventBus.getDefault().removeStickyEvent(eventState);
        }
    }
    /**
     * Each call creates a new InterstitialAd and overwrites the field. It is called from
     * onViewCreated, after a delete finds no ad loaded, after a failed load and after the ad
     * closes.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        interstitialAd.setAdListener(createAdListener());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    private AdListener createAdListener() {
        return new AdListener() {

            @Override
            public void onAdLoaded() {
                // Do nothing
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Retries one second after every failure, while the fragment is still added.
                new Handler().postDelayed(() -> {
                    if (isAdded()) {
                        reloadAd();
                    }
                }, 1000);
            }

            @Override
            public void onAdOpened() {
                // Do nothing
            }

            @Override
            public void onAdClicked() {
                // Do nothing
            }

            @Override
            public void onAdLeftApplication() {
                // Do nothing
            }

            @Override
            public void onAdClosed() {
                // Starts loading the next ad as soon as one closes, so a later delete can show it.
                loadInterstitialAd();
            }

            // Kept as a separate method because it is called from the delayed retry in
            // onAdFailedToLoad.
            private void reloadAd() {
                loadInterstitialAd();
            }
        };
    }
}
