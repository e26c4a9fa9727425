/*
 * Binds a list of VideoItem files to RecyclerView rows that show the name, resolution, size in MB,
 * duration and thumbnail, with a native ad template visible only in the row at position 0. A long
 * click toggles an item's checked flag and turns selection mode on, after which plain clicks also
 * toggle; selectedCount tracks these toggles, and reaching zero ends selection mode. Clicks,
 * selections and deletes are reported to the VideoActionListener from setListener, which the
 * handlers call without a null check. Renaming changes the file on disk and posts an EventState on
 * EventBus instead of editing the list; choosing any other edit option posts PauseFlag(true).
 */
package com.welsalor.screenrecorder.view.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.welsalor.screenrecorder.ads.NativeAdHelper;
import com.welsalor.screenrecorder.utils.VideoInfoUtils;
import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.model.state.EventState;
import com.welsalor.screenrecorder.model.state.PauseFlag;
import com.welsalor.screenrecorder.service.MyService;
import com.welsalor.screenrecorder.view.VideoItem;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {


    private LayoutInflater inflater;
    private Context context;
    private ArrayList<VideoItem> videos;
    /**
     * Mode value from the constructor, passed back unchanged in every listener callback.
     */
    private int displayMode;

    private VideoActionListener listener;
    /**
     * Public so owners can read it; set true by a long-click check and back to false when
     * selectedCount returns to zero.
     */
    public boolean selectionMode = false;
    /**
     * Changed only by the row click handlers, by one per toggle; items already checked in the data
     * when bound are not counted.
     */
    int selectedCount = 0;


    /**
     * Keeps a reference to the caller's list, not a copy, so the caller's edits appear after a
     * notify call.
     */
    public VideoListAdapter(Context context, ArrayList<VideoItem> videos, int mode) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.videos = videos;
        this.displayMode = mode;
    }

    @Override
    @NonNull
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses the same layout, which contains both the video views and the ad template.
        View view = inflater.inflate(R.layout.item_video_select_library, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, final int position) {
        // The ad shares row 0 with the first video rather than being an extra item, and a native
        // ad load starts on each bind of that row; other rows hide the template, since a recycled
        // holder may have shown it.
        if (position == 0) {
            holder.adTemplate.setVisibility(View.VISIBLE);
            NativeAdHelper.loadNativeAd(holder.adTemplate);
        } else {
            holder.adTemplate.setVisibility(View.GONE);
        }
        // The title is the last "/" segment, so "a/b/clip.mp4" shows "clip.mp4". The rename
        // dialogs also use pathSegments to rebuild the directory.
        String[] pathSegments = videos.get(position).getPath().split("/");
        // A path with no "/" yields the whole path as the name.
        String name = pathSegments[pathSegments.length - 1];
        holder.titleText.setText(name);


        File file = new File(videos.get(position).getPath());
        holder.resolutionText.setText(VideoInfoUtils.getResolution(file.getAbsolutePath()));


        float lengthFile = (float) file.length() / 1024 / 1024;
        // The %02d padding keeps hundredths as two digits: 1.05 MB gives 105 - 100 = 5, formatted
        // "05", so "1.05" and not "1.5".
        int lengthInt = (int) lengthFile;
        // size in MB, truncated to two decimals
        lengthFile = Float.parseFloat(lengthInt + "." + String.format(Locale.US, "%02d", (int) (lengthFile * 100) - lengthInt * 100));
        // String.valueOf on the parsed float drops a trailing zero: 1,572,864 bytes is 1.5 MB,
        // built as "1.50", and shown as "1.5".
        holder.sizeText.setText(context.getString(R.string.size_video, String.valueOf(lengthFile)));

        String timeDuration = "";
        // The duration is read synchronously on every bind; a file the retriever cannot open
        // throws a RuntimeException, which is caught so the row falls back to "00:00".
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videos.get(position).getPath());
            timeDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Release the resources
        try {
            // release runs whether or not setDataSource succeeded; it declares IOException, so
            // Java requires this catch.
            mmr.release();
        } catch (IOException ignored) {
        }
        // extractMetadata returns null when the key is missing; the value is in milliseconds, so
        // "93500" becomes 93 whole seconds before formatting.
        if (timeDuration != null && !timeDuration.equals("")) {
            long duration = Long.parseLong(timeDuration);
            // Set the duration text
            holder.durationText.setText(MyService.formatDuration((int) (duration / 1000)));
        } else {
            holder.durationText.setText("00:00");
        }

        if (videos.get(position).getThumbnail() != null)
            holder.thumbnailView.setImageBitmap(videos.get(position).getThumbnail());
        else
            // a recycled row drops the bitmap of the video it showed before
            holder.thumbnailView.setImageBitmap(null);


        // The checked flag lives on the VideoItem, not the holder, so a recycled row shows the
        // state of its current item.
        if (videos.get(position).isChecked()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }


        // [0]: a long click just happened, [1]: long click already handled
        final boolean[] checkLong = {false, false};


        // The share list holds only this row's path.
        final ArrayList<String> sharePaths = new ArrayList<>();
        sharePaths.add(videos.get(position).getPath());
        holder.shareButton.setOnClickListener(v -> {
            switch (v.getId()) {
                case R.id.btnShareItemVideo:
                    // An empty builder replaces the process-wide VM policy with one that detects
                    // nothing, which also turns off the file-URI exposure check on API 24 and
                    // later.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    FileShareUtils.shareFiles(context, FileShareUtils.SHARE_IMAGES, sharePaths, false);
                    break;
                case R.id.btnEditItemVideo:
                    // setSingleChoiceItems with -1 preselects nothing; tapping an entry runs the
                    // lambda at once. Index 0 opens the rename dialog and any other index posts
                    // PauseFlag(true).
                    String[] arr = context.getResources().getStringArray(R.array.edit_choose);
                    AlertDialog.Builder editChoiceBuilder = new AlertDialog.Builder(context);
                    editChoiceBuilder.setSingleChoiceItems(arr, -1, (dialogInterface, which) -> {
                        Log.d("acv", "onClick: " + which);
                        if (which == 0) {

                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_change_name_video);
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            // TYPE_APPLICATION_OVERLAY exists only from API 26, and apps cannot
                            // use TYPE_SYSTEM_ALERT there; both types need the
                            // draw-over-other-apps permission.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            } else {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }


                            final EditText edt = dialog.findViewById(R.id.edtNameVideo);
                            final TextView btnCancel = dialog.findViewById(R.id.btnCancelEditName);
                            final TextView btnApply = dialog.findViewById(R.id.btnApplyEditName);

                            // The hint is the current name with its extension, such as "clip.mp4".
                            edt.setHint(name);

                            btnCancel.setOnClickListener(view -> dialog.dismiss());

                            btnApply.setOnClickListener(view -> {
                                // Input is compared with the full current name, so typing
                                // "clip.mp4" for clip.mp4 just closes the dialog. Typing "clip"
                                // builds the same path again, so the file-exists branch shows a
                                // toast.
                                String newName = edt.getText().toString().trim();

                                if (newName.length() == 0) {
                                    Toast.makeText(context, context.getString(R.string.ten_hop_le), Toast.LENGTH_LONG).show();
                                } else if (!newName.equals(name)) {

                                    try {
                                        String newPath = "";
                                        // Rebuilds the directory from every segment but the last:
                                        // "/storage/x/clip.mp4" splits to "", "storage", "x" and
                                        // "clip.mp4", giving "/storage/x/".
                                        for (int j = 0; j < pathSegments.length - 1; j++) {

                                            newPath += pathSegments[j];
                                            newPath += "/";
                                        }
                                        // Dots are stripped and ".mp4" is always added, so
                                        // "my.clip" becomes "myclip.mp4"; the user cannot change
                                        // the extension.
                                        newPath += (newName.replace(".", ""));
                                        newPath += ".mp4";

                                        File newFile = new File(newPath);

                                        // khong cho doi ten neu trung
                                        if (newFile.exists()) {
                                            Toast.makeText(context, context.getString(R.string.ten_da_ton_tai), Toast.LENGTH_LONG).show();
                                        } else if (!file.renameTo(newFile)) {
                                            Toast.makeText(context, context.getString(R.string.doi_ten_loi), Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.doi_ten_thanh_cong), Toast.LENGTH_LONG).show();
                                            // Posts EventState(true, 1301) on the default EventBus
                                            // after the rename, then dismisses the dialog.
                                            EventBus.getDefault().post(new EventState(true, 1301));
                                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                            dialog.dismiss();
                                        }

                                    } catch (Exception ex) {
                                        Toast.makeText(context, context.getString(R.string.doi_ten_loi), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }

                                } else {
                                    dialog.dismiss();
                                }

                            });


                            dialog.show();
                        } else {
                            EventBus.getDefault().post(new PauseFlag(true));
                        }
                        // The chooser is dismissed after either branch, so the rename dialog stays
                        // up on its own.
                        dialogInterface.dismiss();

                    });
                    editChoiceBuilder.create().show();

                    break;
                case R.id.btnDeleteItemVideo:
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    // Deletion is left to the listener; this adapter neither removes the file nor
                    // changes the list.
                    listener.onDeleteVideo(VideoActionListener.ACTION_DELETE, position, videos.get(position).getPath(), displayMode);
                    break;
            }

        });


        // Because this returns false, the view still delivers a click when the press ends;
        // checkLong[0] tells that click to skip its toggle, so one long press toggles once. If
        // checkLong[1] is still set, meaning no click has run since the last handled long press,
        // this press only clears it.
        holder.itemView.setOnLongClickListener(v -> {
            if (!checkLong[1]) {
                if (!videos.get(position).isChecked()) {
                    Log.d("rtrt", "onLongClick: 222");
                    videos.get(position).setChecked(true);
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                    selectionMode = true;
                    selectedCount++;
                } else {
                    Log.d("rtrt", "onLongClick: 333");
                    videos.get(position).setChecked(false);
                    holder.selectedIcon.setVisibility(View.GONE);
                    selectedCount--;
                }
                // Unchecking the last counted item here ends selection mode.
                if (selectedCount == 0) selectionMode = false;

                checkLong[0] = true;
                checkLong[1] = true;
                // The listener hears every handled long press, whether it checked or unchecked the
                // item.
                listener.onVideoSelected(position, videos.get(position).getPath(), displayMode);
            } else {
                checkLong[1] = false;
            }
            return false;
        });

        // Clicks that follow a long press only reset the flags. Otherwise, in selection mode a
        // click toggles the item: with one item selected, clicking another makes the count 2, and
        // clicking it again returns it to 1.
        holder.itemView.setOnClickListener(v -> {
            Log.d("rtrt", "onLongClick: 000__" + position);
            if (!checkLong[0]) {
                Log.d("rtrt", "onLongClick: 111");
                if (selectionMode) {
                    if (!videos.get(position).isChecked()) {
                        Log.d("rtrt", "onLongClick: 2222");
                        videos.get(position).setChecked(true);
                        selectedCount++;
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    } else {
                        videos.get(position).setChecked(false);
                        Log.d("rtrt", "onLongClick: 3333");
                        holder.selectedIcon.setVisibility(View.GONE);
                        selectedCount--;
                    }

                    if (selectedCount == 0) {
                        selectionMode = false;
                    }
                }
                // Called for every click not following a long press, both in and out of selection
                // mode.
                listener.onVideoClicked(position, videos.get(position).getPath(), displayMode);
            }

            // Both flags are cleared on every click, so the next long press is handled in full.
            checkLong[0] = false;
            checkLong[1] = false;

        });


        // The overflow menu offers the same edit flow and delete action as the button handler,
        // built again for each tap.
        holder.moreButton.setOnClickListener(v -> {
            PopupMenu popup = new PopupMenu(context, v);
            popup.getMenuInflater().inflate(R.menu.poupup_menu, popup.getMenu());
            popup.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.itemEdit) {
                    String[] arr = context.getResources().getStringArray(R.array.edit_choose);
                    AlertDialog.Builder editChoiceBuilder = new AlertDialog.Builder(context);
                    // Same chooser and rename steps as above: index 0 renames within the same
                    // directory to a dot-free name plus ".mp4", and other indexes post
                    // PauseFlag(true).
                    editChoiceBuilder.setSingleChoiceItems(arr, -1, (dialogInterface, which) -> {
                        Log.d("acv", "onClick: " + which);
                        if (which == 0) {

                            final Dialog dialog = new Dialog(context);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.dialog_change_name_video);
                            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            } else {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }


                            final EditText edt = dialog.findViewById(R.id.edtNameVideo);
                            final TextView btnCancel = dialog.findViewById(R.id.btnCancelEditName);
                            final TextView btnApply = dialog.findViewById(R.id.btnApplyEditName);

                            edt.setHint(name);

                            btnCancel.setOnClickListener(view -> dialog.dismiss());

                            btnApply.setOnClickListener(view -> {
                                String newName = edt.getText().toString().trim();

                                if (newName.length() == 0) {
                                    Toast.makeText(context, context.getString(R.string.ten_hop_le), Toast.LENGTH_LONG).show();
                                } else if (!newName.equals(name)) {

                                    try {
                                        String newPath = "";
                                        for (int j = 0; j < pathSegments.length - 1; j++) {

                                            newPath += pathSegments[j];
                                            newPath += "/";
                                        }
                                        newPath += (newName.replace(".", ""));
                                        newPath += ".mp4";

                                        File newFile = new File(newPath);

                                        // khong cho doi ten neu trung
                                        if (newFile.exists()) {
                                            Toast.makeText(context, context.getString(R.string.ten_da_ton_tai), Toast.LENGTH_LONG).show();
                                        } else if (!file.renameTo(newFile)) {
                                            Toast.makeText(context, context.getString(R.string.doi_ten_loi), Toast.LENGTH_LONG).show();
                                            dialog.dismiss();
                                        } else {
                                            Toast.makeText(context, context.getString(R.string.doi_ten_thanh_cong), Toast.LENGTH_LONG).show();
                                            // On success the EventState post is the only signal of
                                            // the rename; the VideoItem in this adapter keeps the
                                            // old path.
                                            EventBus.getDefault().post(new EventState(true, 1301));
                                            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                                            dialog.dismiss();
                                        }

                                    } catch (Exception ex) {
                                        Toast.makeText(context, context.getString(R.string.doi_ten_loi), Toast.LENGTH_LONG).show();
                                        dialog.dismiss();
                                    }

                                } else {
                                    dialog.dismiss();
                                }

                            });


                            dialog.show();
                        } else {
                            EventBus.getDefault().post(new PauseFlag(true));
                        }
                        dialogInterface.dismiss();
                    });
                    editChoiceBuilder.create().show();

                } else if (item.getItemId() == R.id.itemDelete) {
                    // Like the button case, this clears the process-wide VM policy before handing
                    // the delete to the listener.
                    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
                    listener.onDeleteVideo(VideoActionListener.ACTION_DELETE, position, videos.get(position).getPath(), displayMode);
                }

                // Returning true marks the menu click as handled.
                return true;
            });
            popup.show();

        });


    }


    /**
     * Looks up each row's views once, when the holder is created, so binding does not search the
     * view tree again.
     */
    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView titleText, sizeText, durationText, resolutionText;
        ImageView thumbnailView, shareButton, selectedIcon, moreButton, placeholderIconOne, placeholderIconTwo;
        TemplateView adTemplate;

        VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.videoNameItemVideo);
            sizeText = itemView.findViewById(R.id.videoZiseItemVideo);
            shareButton = itemView.findViewById(R.id.btnShareItemVideo);
            selectedIcon = itemView.findViewById(R.id.imgChooseItemVideo);
            durationText = itemView.findViewById(R.id.tvSumTimeItemVideo);
            thumbnailView = itemView.findViewById(R.id.imgThumnail);
            moreButton = itemView.findViewById(R.id.ivMore);
            resolutionText = itemView.findViewById(R.id.tvResolution);

            // The ad template sits in every row; onBindViewHolder shows it only at position 0.
            adTemplate = itemView.findViewById(R.id.my_template);
        }


    }


    /**
     * Must be called before the user clicks, long-presses or deletes, because the handlers call
     * the listener directly.
     */
    public void setListener(VideoActionListener listener) {
        this.listener = listener;
    }

    /**
     * This adapter calls onVideoClicked, onVideoSelected and onDeleteVideo, always passing
     * displayMode as mode.
     */
    public interface VideoActionListener {
        int ACTION_SHARE = 180;
        int ACTION_EDIT = 181;
        /**
         * ACTION_DELETE is the value this adapter passes as the action to onDeleteVideo.
         */
        int ACTION_DELETE = 182;

        void onVideoClicked(int position, String path, int mode);

        void onVideoSelected(int position, String path, int mode);

        void onShareVideo(int position, String path, int mode);

        void onDeleteVideo(int action, int position, String path, int mode);
    }


    @Override
    public int getItemCount() {
        // The count equals the list size; the ad occupies row 0 alongside the first video, not an
        // extra slot.
        return videos.size();
    }


}
