/*
 * Opens a CreateGroupFragment built from the optional "group" intent extra. The same extra picks
 * the edit title or the create title.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.CreateGroupFragment;

public class CreateGroupActivity extends ProfileHeaderActivity {

    @Override
    public void setupMainMenu() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String group = getIntent().getStringExtra("group");

        fragment = CreateGroupFragment.newInstance(group);

        super.onCreate(savedInstanceState);

        // A null or empty extra means create mode. For example, "" shows the create title, while
        // any non-empty value shows the edit title.
        if(group != null && !group.isEmpty()) {
            mTitle.setText(getString(R.string.edit_group_title));
        } else {
            mTitle.setText(getString(R.string.create_group_title));
        }
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));
    }
}
