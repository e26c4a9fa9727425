/*
 * Binds a list of VideoItem entries to a RecyclerView, showing each video's file name, size in
 * megabytes and thumbnail, with a native ad template visible only in the first row. When the
 * adapter is built as selectable, tapping a row toggles the item's checked flag and its check
 * mark. Every tap then goes to the VideoClickListener passed to setListener, which must be set
 * before any row is tapped. The checked flags live on the items, so a selection survives view
 * recycling and is read back on each bind.
 */
package com.welsalor.screenrecorder.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.welsalor.screenrecorder.ads.NativeAdHelper;
import com.welsalor.screenrecorder.view.VideoItem;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    Context context;
    LayoutInflater inflater;
    ArrayList<VideoItem> items;
    VideoClickListener listener;
    boolean selectable = false;

    public VideoAdapter(Context context, ArrayList<VideoItem> videoList, boolean selectable) {
        this.context = context;
        this.items = videoList;
        inflater = LayoutInflater.from(context);
        this.selectable = selectable;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_video_select_edit_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        // Only row 0 shows and loads the ad; every other row hides it, which also clears it from a
        // recycled holder that once showed row 0.
        if(position == 0){
            holder.adView.setVisibility(View.VISIBLE);
            NativeAdHelper.loadNativeAd(holder.adView);
        } else {
            holder.adView.setVisibility(View.GONE);
        }
        if (items.get(position).getThumbnail() != null) {
            holder.thumbnailImage.setImageBitmap(items.get(position).getThumbnail());
            holder.thumbnailImage.setBackgroundResource(R.drawable.background_black);
        } else {
            holder.thumbnailImage.setImageBitmap(null);
            holder.thumbnailImage.setBackgroundResource(R.drawable.default_video_thumbnail);
        }
        String path = items.get(position).getPath();
        // The name is the text after the last slash; a path with no slash is shown whole.
        String[] pathSegments = path.split("/");
        String name = pathSegments[pathSegments.length - 1];
        holder.nameText.setText(name);
        File file = new File(path);
        // Bytes become megabytes, so 1,572,864 bytes gives 1.5; a missing file has length 0 and
        // ends up shown as 0.0.
        float size = (float) file.length() / 1024 / 1024;
        // File size in MB, cut to two decimals
        int sizeInt = (int) size;
        // For a size of 1.5, sizeInt is 1 and fraction is 150 minus 100, which gives 50, so the
        // text is "1.50"; a fraction under 10 gets a leading zero, so 0.05 MB becomes "0.05" and
        // not "0.5".
        int fraction = (int) (100.0F * size) - sizeInt * 100;
        // Parsing back to a float drops trailing zeros, so "1.50" is displayed as 1.5.
        float sizeValue = Float.parseFloat(sizeInt + "." + (fraction < 10 ? "0" : "") + fraction);
        holder.sizeText.setText(context.getString(R.string.size_video, String.valueOf(sizeValue)));
        // In a non-selectable list the check mark stays hidden whatever the item's flag.
        if (selectable) {
            if (items.get(position).isChecked()) {
                holder.checkImage.setVisibility(View.VISIBLE);
                items.get(position).setChecked(true);
            } else {
                holder.checkImage.setVisibility(View.GONE);
                items.get(position).setChecked(false);
            }
        } else {
            holder.checkImage.setVisibility(View.GONE);
        }

        // The click handler captures the position and path at bind time.
        holder.itemView.setOnClickListener(v -> onItemClick(position, holder, path, v));

    }

    /**
     * Toggles the check state before notifying, so the listener already sees the new checked flag.
     */
    private void onItemClick(int position, VideoViewHolder holder, String path, View v) {
        if (selectable) {
            if (!items.get(position).isChecked()) {
                holder.checkImage.setVisibility(View.VISIBLE);
                items.get(position).setChecked(true);
            } else {
                holder.checkImage.setVisibility(View.GONE);
                items.get(position).setChecked(false);
            }
        }
        listener.onVideoClick(position, path);
    }

    public void setListener(VideoClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView nameText, sizeText;
        ImageView thumbnailImage, checkImage;
        TemplateView adView;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvNameItemVideoEdit);
            sizeText = itemView.findViewById(R.id.tvSizeItemImage);
            checkImage = itemView.findViewById(R.id.imgChooseItemVideoEdit);
            thumbnailImage = itemView.findViewById(R.id.imgThumbnailItemVideoEdit);
            adView = itemView.findViewById(R.id.my_template);
        }
    }

    public interface VideoClickListener {
        void onVideoClick(int position, String path);
    }


}
