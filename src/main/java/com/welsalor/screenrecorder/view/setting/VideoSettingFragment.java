/*
 * Shows the video recording settings and saves each change through AppSettings as soon as the user
 * makes it. onCreateView inflates the layout and keeps the root view and context. initView uses
 * them to find the rows, make this fragment their click listener and fill the rows from the stored
 * values. The resolution, quality and frame rate rows each open a single-choice dialog built from
 * a string array; a pick is saved under that row's key and copied into its text view. The audio
 * row and its switch both save one boolean, and fromCode keeps a row click from saving it twice.
 */
package com.welsalor.screenrecorder.view.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.SingleChoiceDialogBuilder;

import io.nein.chatrecorder.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    View view;
    Context context;
    AppSettings appSettings;

    RelativeLayout lnDoPhanGiai;
    TextView tvDoPhanGiai;
    RelativeLayout lnChatLuong;
    TextView tvChatLuong;
    RelativeLayout lnFPS;
    TextView tvFPS;
    RelativeLayout lnGhiAm;
    Switch swGhiAm;


    // set when a row click toggles the switch and saves the value itself,
    // so onCheckedChanged does not save it a second time
    boolean fromCode = false;

    /**
     * Map keys used by getAllStorageLocations; SECONDARY_STORAGE is the name of the environment
     * variable it reads.
     */
    final String VOLUME_SDCARD = "sdCard";
    final String VOLUME_EXTERNAL_SDCARD = "externalSdCard";
    final String SECONDARY_STORAGE = "SECONDARY_STORAGE";


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView reads this context and the view field, so it only works after onCreateView has
        // run.
        context = container.getContext();
        view = inflater.inflate(R.layout.fragment_pager_setting_video, container, false);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lnDoPhanGiaiSettingVideo: {

                // Finds the entry equal to the text now shown so the dialog opens with it
                // selected; if the text equals items[2], the loop breaks with i = 2.
                final String[] items = getResources().getStringArray(R.array.dialog_cai_dat_do_phan_giai);
                int i = 0;
                for (; i < items.length; i++) {
                    Log.d("&&&", "onClick: __" + items[i] + "___");
                    if (items[i].equals(tvDoPhanGiai.getText().toString()))
                        break;
                }
                // no matching entry: preselect the first one
                if (i >= items.length)
                    i = 0;

                // Inside the handler, i is the picked index and shadows the preselect index. The
                // choice is saved first and then shown, so the stored value and the text are the
                // same string.
                new SingleChoiceDialogBuilder(context, getString(R.string.do_phan_giai), items, i) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selected = items[i];
                        appSettings.putStringSetting("setting_do_phan_giai", selected);
                        tvDoPhanGiai.setText(selected);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;
            }
            case R.id.lnChatLuongSettingVideo: {

                // Same preselect scheme as the resolution row, matched against the quality text
                // and saved under setting_chat_luong.
                final String[] items = getResources().getStringArray(R.array.dialog_cai_dat_chat_luong_video);
                int i = 0;
                for (; i < items.length; i++) {
                    if (items[i].equals(tvChatLuong.getText().toString()))
                        break;
                }
                if (i >= items.length)
                    i = 0;

                new SingleChoiceDialogBuilder(context, getString(R.string.chat_luong), items, i) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selected = items[i];
                        Log.d("@@@", "onClick:1 " + selected);
                        appSettings.putStringSetting("setting_chat_luong", selected);
                        tvChatLuong.setText(selected);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;
            }

            case R.id.lnFPSSettingVideo: {

                // Same scheme again for the frame rate, matched against tvFPS and saved under
                // setting_fps.
                final String[] items = getResources().getStringArray(R.array.dialog_cai_dat_fps);
                int i = 0;
                for (; i < items.length; i++) {
                    if (items[i].equals(tvFPS.getText().toString()))
                        break;
                }
                if (i >= items.length)
                    i = 0;

                new SingleChoiceDialogBuilder(context, getString(R.string.fps), items, i) {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String selected = items[i];
                        Log.d("@@@", "onClick:2 " + selected);
                        appSettings.putStringSetting("setting_fps", selected);
                        tvFPS.setText(selected);
                        dialogInterface.dismiss();
                    }
                }.show();
                break;
            }
            case R.id.lnGhiAmSettingVideo:
                // Flipping the switch below fires onCheckedChanged, which sees fromCode and skips
                // its own save. Each click changes the state, so that callback runs and clears the
                // flag.
                fromCode = true;
                if (swGhiAm.isChecked()) {
                    swGhiAm.setChecked(false);
                    appSettings.putBooleanSetting("setting_ghi_am", false);
                } else {
                    swGhiAm.setChecked(true);
                    appSettings.putBooleanSetting("setting_ghi_am", true);
                }
                break;
        }
    }

    @Override
    protected void initView() {
        lnDoPhanGiai = view.findViewById(R.id.lnDoPhanGiaiSettingVideo);
        tvDoPhanGiai = view.findViewById(R.id.tvDoPhanGiaiSettingVideo);
        lnChatLuong = view.findViewById(R.id.lnChatLuongSettingVideo);
        tvChatLuong = view.findViewById(R.id.tvChatLuongSettingVideo);
        lnFPS = view.findViewById(R.id.lnFPSSettingVideo);
        tvFPS = view.findViewById(R.id.tvFPSSettingVideo);
        lnGhiAm = view.findViewById(R.id.lnGhiAmSettingVideo);
        swGhiAm = view.findViewById(R.id.swGhiAmSettingVideo);


        lnDoPhanGiai.setOnClickListener(this);
        lnChatLuong.setOnClickListener(this);
        lnFPS.setOnClickListener(this);
        lnGhiAm.setOnClickListener(this);

        // The switch listener is set before loadSettings runs, so setting the switch from storage
        // also goes through onCheckedChanged.
        swGhiAm.setOnCheckedChangeListener(this);


        // AppSettings must exist before loadSettings, both for reading and because setChecked
        // there can call onCheckedChanged, which writes through it.
        appSettings = new AppSettings(context);
        Log.d("#####$", "init: ");

        loadSettings();

        // The returned map is not kept here; the call's effect is to log the storage count and
        // free space.
        getAllStorageLocations();
    }

    /**
     * Copies the stored resolution, quality and frame rate strings into their text views and the
     * audio flag into the switch. If the stored flag differs from the switch, onCheckedChanged
     * writes that same value back, since fromCode is false here.
     */
    private void loadSettings() {

        String doPhanGiai = appSettings.getStringSetting("setting_do_phan_giai");
        String chatLuong = appSettings.getStringSetting("setting_chat_luong");
        String FPS = appSettings.getStringSetting("setting_fps");
        String viTriLuu = appSettings.getStringSetting("setting_vi_tri_luu");
        boolean ghiAm = appSettings.getBooleanSetting("setting_ghi_am");
        boolean daoMau = appSettings.getBooleanSetting("setting_dao_nguoc_mau");
        Log.d("#####$", "fillDataInFile: " + doPhanGiai + "_" + chatLuong + "_" + FPS + "_" + ghiAm);

        tvDoPhanGiai.setText(doPhanGiai);
        tvChatLuong.setText(chatLuong);
        tvFPS.setText(FPS);
        swGhiAm.setChecked(ghiAm);
    }

    /**
     * Builds a map from volume name to root directory. The primary external storage goes under
     * "sdCard", then there is one entry for each colon-separated path in the SECONDARY_STORAGE
     * variable. It also logs how many app-specific external directories exist and how much space
     * is free on the primary volume, in gigabytes.
     */
    public Map<String, File> getAllStorageLocations() {

        Map<String, File> map = new HashMap<>(10);

        File[] f = ContextCompat.getExternalFilesDirs(context, null);

        Log.d("asfaf", "getAllStorageLocations: " + f.length);

        map.put(VOLUME_SDCARD, Environment.getExternalStorageDirectory());

        String strSDCardPath = System.getenv(SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(strSDCardPath)) {
            String[] arrSDCardPath = strSDCardPath.split(":");
            for (int j = 0; j < arrSDCardPath.length; j++) {
                String path = arrSDCardPath[j];
                File file = new File(path);
                // The first path gets the bare key and later ones get an index suffix: "/a:/b"
                // yields externalSdCard for /a and externalSdCard_1 for /b.
                map.put(VOLUME_EXTERNAL_SDCARD + String.format((j == 0) ? "" : "_%d", j), file);
            }
        }

        // Free bytes are available blocks times block size, divided by 1073741824 (2^30). For
        // example, 262144 blocks of 4096 bytes give 1073741824 bytes, so gb is 1.0.
        StatFs stat = new StatFs(map.get(VOLUME_SDCARD).getPath());
        long bytesAvailable = stat.getAvailableBlocksLong() *
                stat.getBlockSizeLong();
        double gb = bytesAvailable / 1073741824.0;

        Log.d("asfaf", "getstore: " + gb);

        return map;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {
            case R.id.swGhiAmSettingVideo:
                // Saves only changes made on the switch itself; the flag is cleared either way so
                // the next direct toggle is saved.
                if (!fromCode)
                    appSettings.putBooleanSetting("setting_ghi_am", checked);
                fromCode = false;
                break;
        }
    }
}
