/*
 * Shows a HomeFragment for a given year, which arrives as an intent extra set by start. It reacts
 * to two request codes in onActivityResult and titles the header with the year.
 */
package com.valbeto.valbeto.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valbeto.valbeto.R;

import app.screens.HomeFragment;

public class HomeActivity
        extends ProfileHeaderActivity {

    /**
     * The key is the package object's string form followed by ".year".
     */
    public static final String EXTRA_YEAR = HomeActivity.class.getPackage() + ".year";

    /**
     * This is the entry point that places the year under EXTRA_YEAR, which onCreate reads back.
     */
    public static void start(Context context, String year) {
        Intent newIntent = new Intent(context, HomeActivity.class);
        newIntent.putExtra(EXTRA_YEAR, year);
        context.startActivity(newIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If request 1 comes back cancelled, the base back handling runs and leaves this screen.
        if (requestCode == 1) {
            if(resultCode == RESULT_CANCELED) {
                super.onBackPressed();
            }
        }


        // On an OK result for request 4, shows are fetched again only when the current fragment is
        // an attached HomeFragment.
        if (requestCode == 4) {
            if(resultCode == RESULT_OK) {
                if (fragment instanceof HomeFragment) {
                    if (fragment.isAdded()) {
                        ((HomeFragment) fragment).fetchShows();
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        String year = getIntent().getStringExtra(EXTRA_YEAR);
        fragment = HomeFragment.newInstance(year);

        super.onCreate(savedInstanceState);

        // The header shows the raw year string; if start was not used, that value is null.
        mTitle.setText(year);
        mTitle.setShadowLayer(0.1f, 5, 5, getResources().getColor(R.color.colorAccent,null));

    }
}
