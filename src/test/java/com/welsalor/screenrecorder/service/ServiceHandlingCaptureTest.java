/*
 * Robolectric tests for ServiceHandlingCapture's two actions, each started with an intent whose
 * data is the path of a small PNG saved in the screenshot folder. Delete is run against a started
 * MyService and a screenshot notice posted by hand under id 10. It must remove the file, show the
 * success toast and take away that one notification. Share is checked through the chooser it
 * starts and the content URI that chooser carries, queried through the app's content resolver.
 * tearDown destroys MyService when a test started it and clears sticky events left on the default
 * bus.
 */
package com.welsalor.screenrecorder.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.app.NotificationCompat;

import com.welsalor.screenrecorder.base.AppSettings;

import io.nein.chatrecorder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The share and delete buttons of the screenshot notification: MyService wires them to this
 * service with the action and the PNG path as data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHandlingCaptureTest {
    /**
     * The id MyService uses for its screenshot notice, which delete must cancel.
     */
    private static final int SCREENSHOT_NOTIFICATION = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the delete test, so tearDown destroys the service just when one is running.
     */
    private ServiceController<MyService> myService;

    @After
    public void tearDown() {
        if (myService != null) {
            // destroy runs the service's onDestroy so it does not carry over into the next test.
            myService.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
    }

    private String savePng() throws Exception {
        String path = AppSettings.createFileName(app, AppSettings.TYPE_SCREENSHOT);
        try (FileOutputStream out = new FileOutputStream(path)) {
            // An 8x8 bitmap is enough for a real PNG file; PNG is lossless, so the quality
            // argument of 100 does not change the output.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    private void press(String action, String path) {
        Intent intent = new Intent(app, ServiceHandlingCapture.class);
        intent.setAction(action);
        // The bare path is parsed into a URI with no scheme and used as the intent's data.
        intent.setData(Uri.parse(path));
        // Each press builds a fresh ServiceHandlingCapture and delivers one start command with
        // start id 1.
        Robolectric.buildService(ServiceHandlingCapture.class, intent).create().startCommand(0, 1);
        // Toasts and other work posted to the main looper run before the asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deleteRemovesTheImageAndClosesItsNotification() throws Exception {
        String path = savePng();
        // the running MyService, with the screenshot notice beside its own notification
        myService = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the notification id matters to delete; the channel and small icon just make the
        // notice buildable.
        Notification notice = new NotificationCompat.Builder(app, "success_capture")
                .setSmallIcon(R.drawable.ic_app_rounded).build();
        manager.notify(SCREENSHOT_NOTIFICATION, notice);
        int before = shadowOf(manager).size();

        press(ServiceHandlingCapture.ACTION_DELETE_IMAGE, path);

        assertFalse(new File(path).exists());
        assertEquals(app.getString(R.string.xoa_thanh_cong, 1), ShadowToast.getTextOfLatestToast());
        // Exactly one notification fewer shows that delete cancels the notice alone and leaves
        // MyService's own notification.
        assertEquals(before - 1, shadowOf(manager).size());
        assertNull(shadowOf(manager).getNotification(SCREENSHOT_NOTIFICATION));
    }

    @Test
    public void shareOffersTheImageInAChooser() throws Exception {
        String path = savePng();

        press(ServiceHandlingCapture.ACTION_SHARE_IMAGE, path);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser is started from a service context, which has no task, so it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The single PNG is sent as a one-element stream list inside ACTION_SEND_MULTIPLE.
        assertEquals(1, streams.size());
        // a content URI that the receiving app can read (a file URI throws from Android 7 on)
        Uri stream = streams.get(0);
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        try (Cursor file = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            // The display name and size read through the URI match the saved file, showing the URI
            // resolves to that PNG.
            assertEquals(new File(path).getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(path).length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Sharing leaves the image on disk.
        assertTrue(new File(path).exists());
    }
}
