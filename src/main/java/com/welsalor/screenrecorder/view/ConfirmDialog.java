/*
 * Builds and shows a title-less, full-width confirmation dialog with a caller-supplied message and
 * two button labels, optionally as a system overlay window. Each button dismisses the dialog and
 * then calls one method of the caller's ConfirmListener, so a single press reports either confirm
 * or cancel.
 */
package com.welsalor.screenrecorder.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import io.nein.chatrecorder.R;

public class ConfirmDialog {
    public static void show(Context context, String message, String yesText, String noText, ConfirmListener listener, boolean isOverlay) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_confirm);

        // The width is written into the window's attributes before show() so the dialog spans the
        // screen instead of wrapping its content.
        dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

        // An overlay window can appear over other apps; from Android 8.0 (API 26)
        // TYPE_APPLICATION_OVERLAY is the overlay type allowed, while older releases use
        // TYPE_PHONE.
        if (isOverlay) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
            }
        }

        TextView tvMessage = dialog.findViewById(R.id.messageConfirmDeleteIm);
        tvMessage.setText(message);

        Button btnYes = dialog.findViewById(R.id.btnYesDeleteIm);
        btnYes.setText(yesText);

        Button btnNo = dialog.findViewById(R.id.btnNoDeleteIm);
        btnNo.setText(noText);

        btnNo.setOnClickListener(v -> onNoClicked(dialog, listener, v));

        btnYes.setOnClickListener(v -> onYesClicked(dialog, listener, v));
        dialog.show();
    }

    /**
     * Dismisses before notifying, so the listener runs with the dialog already closed.
     */
    private static void onYesClicked(Dialog dialog, ConfirmListener listener, View v) {
        dialog.dismiss();
        listener.onConfirm();
    }

    private static void onNoClicked(Dialog dialog, ConfirmListener listener, View v) {
        dialog.dismiss();
        listener.onCancel();
    }

    public interface ConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
