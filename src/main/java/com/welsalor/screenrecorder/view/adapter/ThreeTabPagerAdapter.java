/*
 * Supplies the three pages of a video library pager, building an AllVideosFragment,
 * VideoLibraryFragment or EditedVideosFragment for positions 0, 1 and 2. Each new page is also
 * kept in a field, so the adapter holds a reference to the latest instance of each page.
 */
package com.welsalor.screenrecorder.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.welsalor.screenrecorder.base.BaseFragment;
import com.welsalor.screenrecorder.view.library2.AllVideosFragment;
import com.welsalor.screenrecorder.view.library2.EditedVideosFragment;
import com.welsalor.screenrecorder.view.library2.VideoLibraryFragment;

public class ThreeTabPagerAdapter extends FragmentPagerAdapter {


    /**
     * Each field is overwritten whenever getItem runs for its position, so it points to the newest
     * instance, not necessarily the one on screen.
     */
    AllVideosFragment allVideosFragment;
    VideoLibraryFragment videoLibraryFragment;
    EditedVideosFragment editedVideosFragment;


    public ThreeTabPagerAdapter(FragmentManager fm) {
        // The 1 is BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the visible page is resumed.
        super(fm, 1);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        // An unmatched position returns null; getCount keeps requests to 0 through 2.
        switch (position) {
            case 0:
                allVideosFragment = new AllVideosFragment();
                fragment = allVideosFragment;
                break;

            case 1:
                videoLibraryFragment = new VideoLibraryFragment();
                fragment = videoLibraryFragment;
                break;
            case 2:
                editedVideosFragment = new EditedVideosFragment();
                fragment = editedVideosFragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
