/*
 * Shows an AddGroupsFragment below the profile header and titles the header with the add-groups
 * string. The fragment is assigned before the base onCreate runs, and the title is styled only
 * after it. Every result that reaches this activity is passed on to each fragment the support
 * fragment manager holds.
 */
package com.valbeto.valbeto.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valbeto.valbeto.R;

import java.util.List;

import app.screens.AddGroupsFragment;

public class AddGroupsActivity extends ProfileHeaderActivity {

    @Override
    public void setupMainMenu() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragList = fragmentManager.getFragments();

        // Each fragment gets the same request code, result code and intent, whichever fragment
        // started the request.
        for (Fragment fragment : fragList) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        fragment = new AddGroupsFragment();

        super.onCreate(savedInstanceState);

        mTitle.setText(getString(R.string.add_groups_title));
        // Draws a shadow with a 0.1 radius, offset 5 pixels right and 5 pixels down, in the accent
        // color.
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));
    }
}
