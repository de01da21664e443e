/*
 * Shows the tops fragment under the profile header, with a gold-shadowed title and no main menu,
 * and passes every activity result on to each fragment the manager holds.
 */
package com.valbeto.valbeto.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.valbeto.valbeto.R;

import java.util.List;

import app.screens.TopsFragment;

/**
 * Activité affichant le fragment des tops.
 */
public class TopActivity extends ProfileHeaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the parent's setup already sees this fragment in the
        // field.
        fragment = new TopsFragment();
        super.onCreate(savedInstanceState);
        mTitle.setText(getString(R.string.top_title_from_menu));
        mTitle.setShadowLayer(0.1F, 5, 5, getResources().getColor(R.color.colorGold, null));
    }

    /**
     * Left empty, so this screen sets up no main menu.
     */
    @Override
    public void setupMainMenu() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragmentList =  getSupportFragmentManager().getFragments();
        // Each attached fragment gets the same result.
        for(Fragment fragment : fragmentList)
        {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
