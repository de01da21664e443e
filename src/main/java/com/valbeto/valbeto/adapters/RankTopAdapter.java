/*
 * Supplies a ViewPager2 with one page: a RankTopFragment built from the caller's parameter map and
 * the group GroupRepository currently returns from getMine().
 */
package com.valbeto.valbeto.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.HashMap;

import app.screens.RankTopFragment;

import app.scoreboard.GroupRepository;

public class RankTopAdapter extends FragmentStateAdapter {

    /**
     * The caller's map itself, not a copy; every fragment built here receives it.
     */
    private final HashMap<String, String>  params;
    public RankTopAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle, HashMap<String, String> params) {
        super(fragmentManager, lifecycle);
        this.params = params;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // The group is read at creation time, so a recreated page gets whatever group is current
        // then.
        return RankTopFragment.newInstance(params, GroupRepository.getInstance().getMine(),true, true, position);
    }

    @Override
    public int getItemCount() {
        // Only one page, so position is normally 0.
        return 1;
    }

    /**
     * Builds a new fragment on each call, with the same arguments as createFragment, rather than
     * returning the one the pager holds.
     */
    public Fragment getItem(int position) {
        return RankTopFragment.newInstance(params, GroupRepository.getInstance().getMine(),true, true, position);
    }
}
