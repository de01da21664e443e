/*
 * Search screen that hands a SongSearchFragment to its parent activity and sets the search title.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.SongSearchFragment;

import app.scoreboard.GroupRepository;

/**
 * L'activité de recherche des chansons.
 */
public class SongSearchActivity extends ProfileHeaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the field is already set while the parent class is
        // being created.
        fragment = new SongSearchFragment();
        super.onCreate(savedInstanceState);
        GroupRepository.getInstance().getMine();
        mTitle.setText(getString(R.string.title_search));
    }
}
