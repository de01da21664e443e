/*
 * Builds a MyTop from the "id" and "name" extras and hands it, with the "participants" array, to a
 * CreateTopFragment. The title switches between edit and create on the id alone.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;
import com.valbeto.valbeto.models.top.MyTop;

import app.screens.CreateTopFragment;

public class CreateTopActivity extends ProfileHeaderActivity {

    @Override
    public void setupMainMenu() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String topId = getIntent().getStringExtra("id");
        String topName = getIntent().getStringExtra("name");
        String participants [] = getIntent().getStringArrayExtra("participants");

        // The top is built even when the extras are absent, leaving its id and name null for a new
        // top.
        MyTop top = new MyTop();
        top.setId(topId);
        top.setName(topName);
        fragment = CreateTopFragment.newInstance(top, participants);

        super.onCreate(savedInstanceState);

        // Only a null id gives the create title. An empty id still counts as edit, unlike the
        // empty-string check in CreateGroupActivity.
        if(topId != null) {
            mTitle.setText(getString(R.string.edit_top_title));
        } else {
            mTitle.setText(getString(R.string.create_top_title));
        }
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));
    }
}
