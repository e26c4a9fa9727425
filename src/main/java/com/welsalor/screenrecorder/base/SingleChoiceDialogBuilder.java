/*
 * AlertDialog builder that shows a titled single-choice list with index current checked, or
 * nothing checked for -1. The subclass's onClick receives each tapped index.
 */
package com.welsalor.screenrecorder.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class SingleChoiceDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    protected SingleChoiceDialogBuilder(Context context, String title, String[] labels, int current) {
        super(context);
        setTitle(title);
        setSingleChoiceItems(labels, current, this);
    }

    @Override
    public abstract void onClick(DialogInterface dialog, int which);
}
