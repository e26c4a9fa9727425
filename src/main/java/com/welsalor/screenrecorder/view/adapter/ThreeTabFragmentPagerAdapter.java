/*
 * Supplies the three pages of a settings pager: position 0 builds a VideoSettingFragment, 1 a
 * RemoteSettingsFragment and 2 an OtherSettingsFragment, each a fresh instance made when the
 * FragmentManager asks for that page.
 */
package com.welsalor.screenrecorder.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.view.setting.OtherSettingsFragment;
import com.welsalor.screenrecorder.view.setting.RemoteSettingsFragment;
import com.welsalor.screenrecorder.view.setting.VideoSettingFragment;

public class ThreeTabFragmentPagerAdapter extends FragmentPagerAdapter {
    public ThreeTabFragmentPagerAdapter(FragmentManager fm) {
        // The 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the page
        // on screen reaches the resumed state.
        super(fm, 1);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 matches no case and returns null; the pager asks only for
        // positions below getCount.
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new VideoSettingFragment();
                break;

            case 1:
                fragment = new RemoteSettingsFragment ();
                break;
            case 2:
                fragment = new OtherSettingsFragment();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
