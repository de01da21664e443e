/*
 * Supplies a ViewPager2 with one points page per profile: the user's own profile at position 0,
 * then the friends from a snapshot taken once at construction.
 */
package com.valbeto.valbeto.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.scoreboard.GroupRepository;

import com.valbeto.valbeto.models.profileWS.Profile;

import java.util.ArrayList;
import java.util.List;

import app.screens.ShowPointsFragment;

public class ShowAdapter extends FragmentStateAdapter {

	private final List<Profile> mFriendsList;

	public ShowAdapter(FragmentManager fm, Lifecycle lifecycle) {
		super(fm, lifecycle);
		// Copying lets the own profile be inserted without altering the repository's list, but
		// later repository changes never reach this adapter.
		mFriendsList = new ArrayList<>(GroupRepository.getInstance().getFriendsList());
		mFriendsList.add(0, GroupRepository.getInstance().getMine());
	}

	public Fragment getItem(int position) {
		// The flags mark the first and last pages; with three friends the size is 4, so only
		// position 3 gets true as last.
		return ShowPointsFragment.newProfileInstance(mFriendsList.get(position), position == 0, position == mFriendsList.size() - 1, position);
	}

	@Override
	public Fragment createFragment(int position) {
		return getItem(position);
	}

	@Override
	public int getItemCount() {
		return mFriendsList.size();
	}
}
