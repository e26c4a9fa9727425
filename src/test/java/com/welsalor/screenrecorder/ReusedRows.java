package com.welsalor.screenrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.nein.chatrecorder.R;

/** Test helper: scrolls a video list of ten rows so that its rows are reused for other positions. */
public final class ReusedRows {

    private ReusedRows() {
    }

    /** Checks after each scroll that only the row at position 0 shows the ad template. */
    public static void assertAdTemplateOnlyOnTheFirstRow(RecyclerView rows) {
        // rows scrolled out go straight to the shared pool, as on a long fling
        rows.setItemViewCacheSize(0);
        for (int position : new int[]{9, 0, 9}) {
            rows.scrollToPosition(position);
            // a list a few rows high, so rows scrolled out are reused
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 300);
            assertTrue(rows.getChildCount() < 10);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                int shown = rows.getChildAdapterPosition(row);
                assertEquals("row " + shown, shown == 0 ? View.VISIBLE : View.GONE,
                        row.findViewById(R.id.my_template).getVisibility());
            }
        }
    }
}
