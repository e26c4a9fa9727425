/*
 * Binds four on/off settings and one countdown choice to AppSettings keys. A switch can change in
 * two ways: tapping its row sets fromCode, flips the switch and writes the value itself, while
 * toggling the switch directly lets onCheckedChanged write it. fromCode stops the row path from
 * writing twice and is cleared by the change callback that the flip always triggers. initView
 * creates AppSettings and then loadSettings copies the stored values into the views, storing a
 * default countdown text when none is saved.
 */
package com.welsalor.screenrecorder.view.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsalor.screenrecorder.base.AppSettings;
import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.base.SingleChoiceDialogBuilder;

import io.nein.chatrecorder.R;

public class RemoteSettingsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {
    private View rootView;
    private Context context;

    private RelativeLayout lnHideRecordSettingRemote;
    private Switch swHideRecordSettingRemote;

    private RelativeLayout lnShakePhoneSettingRemote;
    private Switch swShakePhoneSettingRemote;

    private RelativeLayout lnNoCloseSettingRemote;
    private Switch swNoCloseSettingRemote;

    private RelativeLayout lnOffPopUpAfterSettingRemote;
    private Switch swOffPopUpAfterSettingRemote;

    private RelativeLayout lnCountDownSettingRemote;
    private TextView tvCountDownSettingRemote;

    AppSettings appSettings;
    private final int DEFAULT_COUNT_DOWN = 1090;

    /**
     * True only between a row tap and the change callback that its setChecked call triggers.
     */
    boolean fromCode = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Requires a non-null container; the context for AppSettings and the countdown dialog
        // comes only from it.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.fragment_pager_setting_remote, container, false);
        return  rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lnHideRecordSettingRemote:
                // Set before setChecked, since setChecked runs onCheckedChanged at once; because
                // the switch always flips, that callback always runs and clears the flag again.
                fromCode = true;
                if(swHideRecordSettingRemote.isChecked()){
                    swHideRecordSettingRemote.setChecked(false);
                    appSettings.putBooleanSetting("setting_an_cua_so", false);
                } else{
                    swHideRecordSettingRemote.setChecked(true);
                    appSettings.putBooleanSetting("setting_an_cua_so", true);
                }
                break;

            case R.id.lnShakePhoneSettingRemote:
                fromCode = true;
                if(swShakePhoneSettingRemote.isChecked()){
                    swShakePhoneSettingRemote.setChecked(false);
                    appSettings.putBooleanSetting("setting_lac_dien_thoai", false);
                } else{
                    swShakePhoneSettingRemote.setChecked(true);
                    appSettings.putBooleanSetting("setting_lac_dien_thoai", true);
                }
                break;

            case R.id.lnNoCloseSettingRemote:
                fromCode = true;
                if(swNoCloseSettingRemote.isChecked()){
                    swNoCloseSettingRemote.setChecked(false);
                    appSettings.putBooleanSetting("setting_khong_dong_ud", false);
                } else{
                    swNoCloseSettingRemote.setChecked(true);
                    appSettings.putBooleanSetting("setting_khong_dong_ud", true);
                }
                break;

            case R.id.lnOffPopUpAfterSettingRemote:
                fromCode = true;
                if(swOffPopUpAfterSettingRemote.isChecked()){
                    swOffPopUpAfterSettingRemote.setChecked(false);
                    appSettings.putBooleanSetting("setting_tat_de_xuat", false);
                } else{
                    swOffPopUpAfterSettingRemote.setChecked(true);
                    appSettings.putBooleanSetting("setting_tat_de_xuat", true);
                }
                break;

            case R.id.lnCountDownSettingRemote:
                // Index 1 is preselected when the shown text matches no entry; for example, with
                // entries a, b, c and the text x, entry b starts selected.
                int select = 1;
                final String[] countdownItems = getResources().getStringArray(R.array.dialog_cai_dat_dem_nguoc);
                // Entries are matched by their display text, because the setting stores the chosen
                // string itself rather than its index.
                for (int i = 0; i < countdownItems.length; i++) {
                    if (countdownItems[i].equals(tvCountDownSettingRemote.getText().toString())) {
                        select = i;
                        break;
                    }
                }

                new SingleChoiceDialogBuilder(context, getString(R.string.dem_nguoc),
                        countdownItems, select) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shows and stores the chosen entry's text, so the next load and the
                        // matching loop above both find it again.
                        tvCountDownSettingRemote.setText(countdownItems[which]);
                        appSettings.putStringSetting("setting_dem_nguoc", countdownItems[which]);
                        dialog.dismiss();
                    }
                }.show();
                break;
        }
    }

    @Override
    protected void initView() {
        lnHideRecordSettingRemote = rootView.findViewById(R.id.lnHideRecordSettingRemote);
        swHideRecordSettingRemote = rootView.findViewById(R.id.swHideRecordSettingRemote);
        lnShakePhoneSettingRemote = rootView.findViewById(R.id.lnShakePhoneSettingRemote);
        swShakePhoneSettingRemote = rootView.findViewById(R.id.swShakePhoneSettingRemote);
        lnNoCloseSettingRemote = rootView.findViewById(R.id.lnNoCloseSettingRemote);
        swNoCloseSettingRemote = rootView.findViewById(R.id.swNoCloseSettingRemote);
        lnOffPopUpAfterSettingRemote = rootView.findViewById(R.id.lnOffPopUpAfterSettingRemote);
        swOffPopUpAfterSettingRemote = rootView.findViewById(R.id.swOffPopUpAfterSettingRemote);
        lnCountDownSettingRemote = rootView.findViewById(R.id.lnCountDownSettingRemote);
        tvCountDownSettingRemote = rootView.findViewById(R.id.tvCountDownSettingRemote);

        lnHideRecordSettingRemote.setOnClickListener(this);
        lnShakePhoneSettingRemote.setOnClickListener(this);
        lnNoCloseSettingRemote.setOnClickListener(this);
        lnOffPopUpAfterSettingRemote.setOnClickListener(this);
        lnCountDownSettingRemote.setOnClickListener(this);

        // Registered before loadSettings, so a stored value that differs from a switch's current
        // state fires onCheckedChanged with fromCode false and writes that same value back.
        swHideRecordSettingRemote.setOnCheckedChangeListener(this);
        swShakePhoneSettingRemote.setOnCheckedChangeListener(this);
        swNoCloseSettingRemote.setOnCheckedChangeListener(this);
        swOffPopUpAfterSettingRemote.setOnCheckedChangeListener(this);

        // Must exist before loadSettings, which reads every value through it.
        appSettings = new AppSettings(context);
        loadSettings();
    }

    private void loadSettings() {
        boolean hideRecord = appSettings.getBooleanSetting("setting_an_cua_so");
        boolean shakePhone = appSettings.getBooleanSetting("setting_lac_dien_thoai");
        boolean noClose = appSettings.getBooleanSetting("setting_khong_dong_ud");
        boolean offPopUpAfter = appSettings.getBooleanSetting("setting_tat_de_xuat");
        String countDown = appSettings.getStringSetting("setting_dem_nguoc");

        swHideRecordSettingRemote.setChecked(hideRecord);
        swShakePhoneSettingRemote.setChecked(shakePhone);
        swNoCloseSettingRemote.setChecked(noClose);
        swOffPopUpAfterSettingRemote.setChecked(offPopUpAfter);

        // An empty stored countdown, as on first use, shows the 3-second resource text and also
        // stores it, so later loads find a value.
        if(countDown.equals("")){
            tvCountDownSettingRemote.setText(getString(R.string.dNguoc_3s));
            appSettings.putStringSetting("setting_dem_nguoc",
                    getString(R.string.dNguoc_3s));
        } else{
            tvCountDownSettingRemote.setText(countDown);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.swHideRecordSettingRemote:
                // A direct toggle writes the new state; the flag is cleared in every case so the
                // next direct toggle writes again.
                if(!fromCode)
                    appSettings.putBooleanSetting("setting_an_cua_so", isChecked);
                fromCode = false;
                break;

            case R.id.swShakePhoneSettingRemote:
                if(!fromCode)
                    appSettings.putBooleanSetting("setting_lac_dien_thoai", isChecked);
                fromCode = false;
                break;

            case R.id.swNoCloseSettingRemote:
                if(!fromCode)
                    appSettings.putBooleanSetting("setting_khong_dong_ud", isChecked);
                fromCode = false;
                break;

            case R.id.swOffPopUpAfterSettingRemote:
                if(!fromCode)
                    appSettings.putBooleanSetting("setting_tat_de_xuat", isChecked);
                fromCode = false;
                break;
        }
    }
}
