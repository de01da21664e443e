/*
 * Shows a ParticipantSearchFragment titled for bookmark search. Unlike its sibling screens, it
 * keeps the inherited setupMainMenu behavior. The fragment is assigned before the base onCreate
 * runs.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.ParticipantSearchFragment;

public class BookmarkSearchActivity extends ProfileHeaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragment = new ParticipantSearchFragment();

        super.onCreate(savedInstanceState);

        mTitle.setText(getString(R.string.bookmark_search_title));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));

    }
}
