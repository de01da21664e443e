/*
 * Shows a FriendsFragment with the follow title and an empty main-menu setup. The fragment is
 * assigned before the base onCreate runs.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.FriendsFragment;

public class FollowFriendsActivity extends ProfileHeaderActivity {


    @Override
    public void setupMainMenu() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragment = new FriendsFragment();

        super.onCreate(savedInstanceState);

        mTitle.setText(getString(R.string.follow_title));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));

    }
}
