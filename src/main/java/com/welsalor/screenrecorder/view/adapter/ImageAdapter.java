/*
 * Adapts a list of ImageItem entries to an AdapterView, inflating one cell layout per view and
 * reusing recycled views through a holder kept in each view's tag. Each getView call rewrites the
 * cell's size, selection mark and image from the item at that position, so a recycled view never
 * keeps the previous item's state. The adapter reads the caller's list directly, so changes to
 * that list show once the view is refreshed.
 */
package com.welsalor.screenrecorder.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welsalor.screenrecorder.base.callback.ViewStateListener;
import com.welsalor.screenrecorder.view.ImageItem;

import io.nein.chatrecorder.R;

import java.util.List;

public class ImageAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ImageItem> items;
    ViewStateListener listener;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs do not follow an item when the list is reordered.
        return position;
    }

    public ImageAdapter(Context c, List<ImageItem> items, ViewStateListener listener) {
        this.items = items;
        this.listener = listener;
        inflater = LayoutInflater.from(c);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ImageViewHolder imageViewHolder;

        // A new view stores its holder as the tag; a recycled view gets its holder back from the
        // tag, which skips the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_image_library, parent, false);
            imageViewHolder = new ImageViewHolder(convertView, items.get(position), listener);
            convertView.setTag(imageViewHolder);
        } else {
            imageViewHolder = (ImageViewHolder) convertView.getTag();
        }

        // The cell is square: a thumbnailSize of 200 makes the layout 200 by 200 pixels.
        imageViewHolder.layout.setLayoutParams(new LinearLayout.LayoutParams(items
                .get(position).getThumbnailSize(), items.get(position)
                .getThumbnailSize()));

        if (items.get(position).isSelected()) {
            imageViewHolder.chooseImage
                    .setVisibility(View.VISIBLE);
        } else {
            imageViewHolder.chooseImage.setVisibility(View.GONE);
        }

        // Without a loaded bitmap, the image is cleared and a loading placeholder is drawn as the
        // background; with one, the background is removed so the placeholder does not show behind
        // the picture.
        if (items.get(position).getThumbnail() != null) {
            imageViewHolder.valueImage
                    .setImageBitmap(items.get(position).getThumbnail());
            imageViewHolder.valueImage.setBackground(null);
        } else {
            imageViewHolder.valueImage.setImageBitmap(null);
            imageViewHolder.valueImage.setBackgroundResource(R.drawable.im_load_image);
        }
        return convertView;
    }

    private void reset() {

    }

    public class ImageViewHolder {
        public LinearLayout layout;
        public ImageView valueImage;
        public ImageView chooseImage;

        ImageItem item;
        ViewStateListener listener;

        public ImageViewHolder(View view, ImageItem item, ViewStateListener listener) {
            this.item = item;
            this.listener = listener;
            layout = view.findViewById(R.id.layoutFather);
            valueImage = view.findViewById(R.id.imgValueItemImage);
            chooseImage = view
                    .findViewById(R.id.imgChooseItemImage);

        }
    }
}
