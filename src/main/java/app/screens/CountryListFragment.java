/*
 * Shows the countries returned by the API and opens RankTopActivity for the one the user taps. The
 * `countries` list is shared by the adapter and the load callback. The callback clears and refills
 * that same list, then notifies the adapter, so the adapter never needs replacing. `loadCountries`
 * runs on every resume and shows the loading indicator first. Both the success and error callbacks
 * hide the indicator again.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.RankTopActivity;
import com.valbeto.valbeto.adapters.CountryAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.top.Country;
import com.valbeto.valbeto.requests.ApiCallback;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import java.util.ArrayList;
import java.util.List;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

public class CountryListFragment extends BaseFragment<BaseActivity> {
    /**
     * Handed to CountryAdapter by reference, so it is only ever changed in place and never
     * reassigned.
     */
    private List countries = new ArrayList();
    private CountryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_countries, container, false);

        ListView listView = (ListView)rootView.findViewById(R.id.listView);
        adapter = new CountryAdapter(getSuperActivity(), countries);
        // The decorator wraps CountryAdapter to animate rows as they appear, and `setAbsListView`
        // tells it which ListView it is animating.
        BaseAdapterDecorator animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        listView.setAdapter(animationAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes `countries` directly, which matches the adapter's order
                // because the adapter was built from this same list.
                Country country = (Country) countries.get(position);

                Intent intent = new Intent(getSuperActivity(), RankTopActivity.class);
                intent.putExtra("name", country.getName());
                intent.putExtra("country", country.getId());
                // Starting from the fragment rather than the activity sends the result back to
                // this fragment with request code 1.
                CountryListFragment.this.startActivityForResult(intent, 1);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, including after returning from RankTopActivity,
        // so the list is refreshed each time.
        loadCountries();
    }

    public void loadCountries(){
        getSuperActivity().showLoading();
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            // This is not an override, so it is reached only through `onResponseHTTP`.
            public void onListLoaded(List list) {
                countries.clear();
                countries.addAll(list);
                adapter.notifyDataSetChanged();
                getSuperActivity().hideLoading();
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
                getSuperActivity().hideLoading();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse error) {
                super.onErrorFunctionalJSON(error);
                getSuperActivity().hideLoading();
                // Unlike the Volley error path, a JSON error also shows the default error message
                // after the indicator is hidden.
                getSuperActivity().showDefaultError();
            }

            @Override
            public void onResponseHTTP(Object response) {
                onListLoaded((List) response);
            }
        };
        ApiManager.getInstance().getTopCountries(callback);
    }
}
