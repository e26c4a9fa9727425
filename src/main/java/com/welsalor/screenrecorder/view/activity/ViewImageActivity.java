package com.welsalor.screenrecorder.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.welsalor.screenrecorder.base.FileShareUtils;
import com.welsalor.screenrecorder.base.callback.DeleteCallback;
import com.welsalor.screenrecorder.model.state.SourceCount;
import com.welsalor.screenrecorder.view.ConfirmDialog;

import io.nein.chatrecorder.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the image whose path comes as the intent data. Opened from the library, a sticky
 * SourceCount names its grid cell, which a delete here removes. Opened from the screenshot
 * notification (action "view_image") there is no cell, and a SourceCount left from an earlier
 * library visit is not used.
 */
public class ViewImageActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String ACTION_VIEW_IMAGE = "view_image";

    private String path;
    private SourceCount sourceCount;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        imageView = findViewById(R.id.imgViewImage);
        findViewById(R.id.btnShareViewImage).setOnClickListener(this);
        findViewById(R.id.btnDeleteViewImage).setOnClickListener(this);
        showImage(getIntent());
    }

    /**
     * The notification starts this activity SINGLE_TOP, so a newer screenshot arrives here when the
     * viewer is already open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showImage(intent);
    }

    private void showImage(Intent intent) {
        path = intent.getDataString();
        if (ACTION_VIEW_IMAGE.equals(intent.getAction())) {
            sourceCount = null;
        } else {
            sourceCount = EventBus.getDefault().getStickyEvent(SourceCount.class);
        }
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnShareViewImage:
                share(this, path);
                break;
            case R.id.btnDeleteViewImage:
                confirmDelete(this, getString(R.string.xoa_mot_anh), path, sourceCount);
                break;
        }
    }

    /**
     * Shares the file at path. The video player shares its video the same way.
     */
    static void share(Activity activity, String path) {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        // Sharing hands out a file:// Uri, which the default VM policy would refuse.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        FileShareUtils.shareFiles(activity, FileShareUtils.SHARE_IMAGES, paths, false);
    }

    /**
     * After the user confirms message, deletes the file at path, removes the library entry that
     * sourceCount names (none when it is null) and closes the activity. The video player deletes
     * its video the same way.
     */
    static void confirmDelete(Activity activity, String message, String path, SourceCount sourceCount) {
        ConfirmDialog.show(activity, message, activity.getString(R.string.btn_co),
                activity.getString(R.string.btn_khong), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        ArrayList<String> paths = new ArrayList<>();
                        paths.add(path);
                        FileShareUtils.deleteFiles(activity, new DeleteCallback() {
                            @Override
                            public void deleteSuccess(boolean success, int count, ArrayList<String> deleted) {
                                if (success) {
                                    Toast.makeText(activity, activity.getString(R.string.xoa_thanh_cong, count), Toast.LENGTH_SHORT).show();
                                    if (sourceCount != null) {
                                        sourceCount.getCallback().reload(sourceCount.getPosition());
                                    }
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.xoa_that_bai, count), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, paths);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, false);
    }

    @Override
    protected void onDestroy() {
        // The cell's callback holds the library fragment; the event is dropped once this viewer
        // is done, unless a newer one has replaced it already.
        if (sourceCount != null && isFinishing()) {
            EventBus.getDefault().removeStickyEvent(sourceCount);
        }
        super.onDestroy();
    }
}
