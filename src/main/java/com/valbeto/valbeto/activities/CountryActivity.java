/*
 * Shows a CountryListFragment titled with the countries string. It keeps the inherited main-menu
 * setup and assigns the fragment before the base onCreate.
 */
package com.valbeto.valbeto.activities;

import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.CountryListFragment;

public class CountryActivity extends ProfileHeaderActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragment = new CountryListFragment();

        super.onCreate(savedInstanceState);

        // The title is set and shadowed only when mTitle exists after base creation, so a missing
        // header view is skipped.
        if(mTitle != null) {
            mTitle.setText(getString(R.string.countries));
            mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));
        }

    }
}
