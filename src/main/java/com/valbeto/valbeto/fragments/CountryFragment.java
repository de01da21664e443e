/*
 * Lists countries and opens RankTopActivity for the one the user taps. The country list is fetched
 * again on every resume through RequestManager. It is refilled in place, so the ListView's
 * adapter, which holds that same list object, shows the new rows. A loader covers each request and
 * is hidden on success and on both error paths.
 */
package com.valbeto.valbeto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.CountryAdapter;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.top.Country;
import com.valbeto.valbeto.requests.ESBResponseListener;

import java.util.ArrayList;
import java.util.List;

public class CountryFragment extends AbstractFragment<AbstractActivity> {

    public static final String TAG = CountryFragment.class.getSimpleName();
    /**
     * The adapter keeps this very list, so it is only ever changed in place and never reassigned.
     */
    private List<Country> countries = new ArrayList<>();
    private CountryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_year_home, container, false);

        final ListView listView = (ListView) mView.findViewById(R.id.listView);
        adapter = new CountryAdapter(getSuperActivity(), countries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position lines up with countries because the adapter renders this same list.
                Country country = countries.get(position);

                Intent i = new Intent(getSuperActivity(), RankTopActivity.class);
                i.putExtra("name", country.getName());
                i.putExtra("country", country.getId());
                // The screen gets the country's name and id as extras; no result handling exists
                // in this fragment.
                startActivityForResult(i, 1);
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading in onResume also reloads the list when the user comes back from RankTopActivity.
        loadCountries();
    }

    public void loadCountries() {
        getSuperActivity().displayLoader();
        ESBResponseListener listener = new ESBResponseListener<List<Country>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Country> countries1) {
                // clear() followed by addAll() swaps the contents without breaking the adapter's
                // reference; an empty response leaves an empty list.
                countries.clear();
                countries.addAll(countries1);
                adapter.notifyDataSetChanged();
                getSuperActivity().hideLoader();
            }

            @Override
            public void onErrorFunctional(VolleyError volleyError) {
                // The loader is hidden after the base handling so it does not stay on screen when
                // the request fails.
                super.onErrorFunctional(volleyError);
                getSuperActivity().hideLoader();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse genericResponse) {
                super.onErrorFunctionalJSON(genericResponse);
                getSuperActivity().hideLoader();
                // Only the JSON error path adds a refresh toast; the Volley error path just hides
                // the loader.
                getSuperActivity().showErrorRefreshToast();
            }
        };
        RequestManager.getInstance().getCountries(listener);
    }
}
