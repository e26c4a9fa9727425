/*
 * Hosts the three settings pages inside this layout: video, remote and other, each in its own
 * container. initView puts them there with three separate child transactions, each using replace,
 * so running it again swaps in new instances rather than stacking them on the old ones.
 */
package com.welsalor.screenrecorder.view.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welsalor.screenrecorder.base.BaseFragment;

import io.nein.chatrecorder.R;

public class SettingsFragment extends BaseFragment {

    // TAB
    public static final int TAB_VIDEO = 0;
    public static final int TAB_CONTROL = 1;
    public static final int TAB_OTHER = 2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }


    @Override
    protected void initView() {
        // commit() only schedules each transaction, so the child pages' views exist once the
        // fragment manager runs it, not when this line returns.
        getChildFragmentManager().beginTransaction().replace(R.id.videoContainer, new VideoSettingFragment()).commit();
        getChildFragmentManager().beginTransaction().replace(R.id.controlContainer, new RemoteSettingsFragment()).commit();
        getChildFragmentManager().beginTransaction().replace(R.id.otherContainer, new OtherSettingsFragment()).commit();
    }

    @Override
    public void onClick(View view) {

    }
}
