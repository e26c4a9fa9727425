/*
 * Base fragment that is its own click listener and calls initView from onViewCreated, so
 * subclasses set up their views once the view exists. hideTopBar and showTopBar toggle
 * HomeActivity's toolbar. When the fragment is detached they do nothing, and under any other
 * activity the failed cast is caught and printed.
 */
package com.welsalor.screenrecorder.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.welsalor.screenrecorder.view.activity.HomeActivity;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initView();
    }

    protected abstract void initView();

    @Override
    public abstract void onClick(View v);
    protected void hideTopBar()
    {
        try {
            HomeActivity homeActivity = ((HomeActivity) getActivity());
            if (homeActivity != null) {
                homeActivity.getToolbarLayout().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showTopBar()
    {
        try {
            HomeActivity homeActivity = ((HomeActivity) getActivity());
            if (homeActivity != null) {
                homeActivity.getToolbarLayout().setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
