/*
 * Shows a BookmarkFragment below the profile header, titled with the bookmark string in the accent
 * shadow. The fragment is set before the base onCreate and the title after it.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.BookmarkFragment;

public class BookmarkActivity extends ProfileHeaderActivity {
    @Override
    public void setupMainMenu() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragment = new BookmarkFragment();

        super.onCreate(savedInstanceState);

        mTitle.setText(getString(R.string.bookmark));
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));

    }
}
