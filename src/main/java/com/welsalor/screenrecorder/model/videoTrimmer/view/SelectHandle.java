/*
 * Models the two drag handles of a range selector, each holding a bitmap, its pixel size, an x/y
 * position and an offset. Instances come only from createHandles, because the constructor is
 * private. It returns a list whose index equals each handle's type, which lets TYPE_LEFT and
 * TYPE_RIGHT serve as list indices for the static size helpers.
 */
package com.welsalor.screenrecorder.model.videoTrimmer.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import io.nein.chatrecorder.R;

import java.util.List;
import java.util.Vector;

public class SelectHandle {

    public static final int TYPE_LEFT = 0;
    public static final int TYPE_RIGHT = 1;

    private float offset;
    /**
     * Width and height are copied from the bitmap in setBitmap and stay 0 until then.
     */
    private int width;
    private int height;
    private int type;
    private float posX = 0.0f;
    private float posY = 0.0f;
    private Bitmap bitmap;

    private SelectHandle() {
    }

    public int getType() {
        return type;
    }

    private void setType(int type) {
        this.type = type;
    }

    public float getPosX() {
        return posX;
    }

    public void setPosX(float posX) {
        this.posX = posX;
    }

    public float getPosY() {
        return posY;
    }

    public void setPosY(float posY) {
        this.posY = posY;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void setBitmap(@NonNull Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }


    @NonNull
    public static List<SelectHandle> createHandles(Resources r) {
        List<SelectHandle> handles = new Vector<>();
        // i is both the type and the list position: 0 gets the left drawable and TYPE_LEFT, 1 gets
        // the right drawable and TYPE_RIGHT.
        for (int i = 0; i < 2; i++) {
            SelectHandle selectHandle = new SelectHandle();
            selectHandle.setType(i);
            if (i == 0) {
                selectHandle.setBitmap(BitmapFactory.decodeResource(r, R.drawable.apptheme_text_select_handle_left));
            } else {
                selectHandle.setBitmap(BitmapFactory.decodeResource(r, R.drawable.apptheme_text_select_handle_right));
            }
            handles.add(selectHandle);
        }
        return handles;
    }

    public static int getHandleWidth(@NonNull List<SelectHandle> handles) {
        // Reads only the left handle's bitmap size, so the right one is never consulted; an empty
        // list makes get throw.
        return handles.get(TYPE_LEFT).getWidth();
    }

    public static int getHandleHeight(@NonNull List<SelectHandle> handles) {
        return handles.get(TYPE_LEFT).getHeight();
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public int getWidth() {
        return width;
    }

    private int getHeight() {
        return height;
    }
}
