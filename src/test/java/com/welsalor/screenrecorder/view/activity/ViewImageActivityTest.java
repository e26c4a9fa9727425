package com.welsalor.screenrecorder.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.model.state.SourceCount;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The screenshot viewer, opened from the image library (a grid cell as sticky SourceCount) or from
 * the screenshot notification (no cell): it shows the image, and delete removes the file and,
 * from the library only, the cell.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImageActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Integer> reloaded = new ArrayList<>();

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** A 4x3 PNG in the screenshots folder. */
    private File screenshot(String name) throws Exception {
        File file = new File(AppSettings.getFolder(app, AppSettings.TYPE_SCREENSHOT), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens the viewer, checks it shows the image, then deletes it through the confirm dialog. */
    private ViewImageActivity showAndDelete(Intent intent) {
        ViewImageActivity activity = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgViewImage)).getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());

        activity.findViewById(R.id.btnDeleteViewImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYesDeleteIm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void fromLibraryDeleteRemovesFileAndCell() throws Exception {
        File image = screenshot("Screenshot_library.png");
        EventBus.getDefault().postSticky(new SourceCount(reloaded::add, 5));
        Intent intent = new Intent(app, ViewImageActivity.class);
        intent.setData(Uri.parse(image.getPath()));

        showAndDelete(intent);

        assertFalse(image.exists());
        assertEquals(List.of(5), reloaded);
    }

    @Test
    public void fromNotificationDeleteRemovesFileOnly() throws Exception {
        File image = screenshot("Screenshot_notification.png");
        // A cell left from an earlier library visit is not this screenshot's.
        EventBus.getDefault().postSticky(new SourceCount(reloaded::add, 5));
        Intent intent = new Intent(app, ViewImageActivity.class);
        intent.setAction("view_image");
        intent.setData(Uri.parse(image.getPath()));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        showAndDelete(intent);

        assertFalse(image.exists());
        assertTrue(reloaded.isEmpty());
    }
}
