/*
 * Shares text or files through the system chooser, deletes a list of files and reports the tally
 * to a DeleteCallback, and plays a three-pulse vibration on a new thread. The methods are static
 * and independent of each other.
 */
package com.welsalor.screenrecorder.base;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.content.FileProvider;

import com.welsalor.screenrecorder.base.callback.DeleteCallback;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileShareUtils {
    public static final int SHARE_TEXT = 100;
    public static final int SHARE_IMAGES = 101;

    /**
     * SHARE_TEXT sends only the first item, so an empty list throws, while any other type sends
     * every path as an image stream. From a service, NEW_TASK is needed to start an activity from
     * a non-activity context, and CLEAR_TASK is added with it.
     */
    public static void shareFiles(Context context, int type, List<String> items, boolean isFromService) {
        Intent intent = new Intent();
        if (type == SHARE_TEXT) {
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_app_sub));
            intent.putExtra(Intent.EXTRA_TEXT, items.get(0));
            intent.setType("text/plain");
        } else {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            // getUriForFile throws IllegalArgumentException for a path outside the provider's
            // configured roots, which stops the whole share.
            for (int i = 0; i < items.size(); i++) {
                // A content URI: from Android 7 on, a file URI given to another app throws.
                uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(items.get(i))));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.chon_ung_dung_chia_se));
        if (isFromService) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        context.startActivity(chooser);

    }


    /**
     * Success is true only when every path was deleted, and an empty list gives true with 0.
     * Example: three paths with one already missing give deleteSuccess(false, 2, the two deleted
     * paths). Runs on the caller's thread.
     */
    public static void deleteFiles(Context context, DeleteCallback callback, List<String> list) {

        int n = 0;
        ArrayList<String> deleted = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            File file = new File(list.get(i));

            if (file.delete()) {

                n++;
                deleted.add(list.get(i));
            }

        }
        if (callback != null) {
            if (n == list.size()) {
                callback.deleteSuccess(true, n, deleted);
            } else {
                callback.deleteSuccess(false, n, deleted);
            }
        }
    }

    /**
     * vibrate returns at once, so each 300 ms sleep counts from the start of a pulse. Pulses of
     * 80, 50 and 150 ms start at 0, 300 and 600 ms, leaving 220 and 250 ms of stillness between
     * them. An interrupt is printed and the next pulse starts early.
     */
    public static void vibratePattern(Context context) {
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(80);
                }
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(50);
                }
                try {
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(150, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(150);
                }

            }
        };
        t.start();

    }

}
