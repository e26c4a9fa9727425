/*
 * Maps a two-page pager to fragments held in its fields: position 0 returns editFragment and
 * position 1 returns mergeFragment, without creating new instances.
 */
package com.welsalor.screenrecorder.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.view.edit.EditVideoFragment;
import com.welsalor.screenrecorder.view.edit.MergeVideoFragment;

public class TwoTabPagerAdapter extends FragmentPagerAdapter {


    /**
     * Package-private, so other classes in this package can assign them; getItem returns whatever
     * they hold at the moment it runs.
     */
    MergeVideoFragment mergeFragment;
    EditVideoFragment editFragment;


    public TwoTabPagerAdapter(FragmentManager fm) {
        // The 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the current page is resumed.
        super(fm, 1);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        switch (position) {
            case 0:
                fragment = editFragment;
                break;

            case 1:
                fragment = mergeFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
