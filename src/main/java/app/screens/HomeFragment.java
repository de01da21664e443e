/*
 * Lists the shows of one year in a sticky-header list, combining the Realm cache with data from
 * the server. onViewCreated first shows the year's cached shows and then fetches, and onResume
 * fetches again. Each server result is saved on a background thread, keeping participants already
 * stored, then read back for the year, copied out of Realm, and sorted and shown on the UI thread.
 * Tapping a paid show marks it as seen and opens it. An unpaid show starts a purchase for a
 * logged-in user, and anyone else gets a login message.
 */
package app.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.activities.PurchaseActivity;
import com.valbeto.valbeto.adapters.HomeAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.requests.ApiCallback;

import app.scoreboard.GroupRepository;
import app.scoreboard.Navigator;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HomeFragment extends BaseFragment<BaseActivity> {

    private List<Show> shows = new ArrayList<>();
    private HomeAdapter homeAdapter;

    /**
     * Set in onCreate from the fragment arguments; filters both the first cached read and the read
     * after caching.
     */
    private String year;

    /**
     * A show without an id gets the year and city concatenated, e.g. year "2019" and city "Paris"
     * give "2019Paris". When a stored show with the same id has participants, they replace the
     * incoming ones before insertOrUpdate. A failing show is logged and the rest are still saved.
     */
    private static void saveShows(List<Show> shows, Realm realm) {
        for (Show show: shows) {
            try {
                if (show.getIdShow() == null) {
                    show.setIdShow(show.getYear()+show.getCity());
                }
                Show existingShow = realm.where(Show.class).equalTo(
                        "idShow", show.getIdShow()).findFirst();
                if (existingShow != null && existingShow.getParticipants().size() > 0) {
                    show.setParticipants(existingShow.getParticipants());
                }
                realm.insertOrUpdate(show);
            } catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }
        }
    }

    private void displayShows(List<Show> shows) {
        sortAndDisplay(shows);
    }

    /**
     * Runs on the thread started by onShowsLoaded, so it opens and closes its own Realm instance.
     * copyFromRealm detaches the results so they can still be used on the UI thread after the
     * close.
     */
    private void cacheShows(List<Show> shows) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            realm.executeTransaction(realm1 -> saveShows(shows, realm1));
            final List<Show> completeShows = realm.copyFromRealm(realm.where(Show.class).equalTo(
                    "year", this.year).findAll());
            // getActivity is null once the fragment is detached; the loaded shows are then not
            // displayed.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> displayShows(
                        completeShows));
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error in " +
                    "saveShowList", e);
        } finally {
            if (realm != null) {
                realm.close();
            }
        }

    }

    /**
     * Stores the year under HomeActivity.EXTRA_YEAR, where onCreate reads it back.
     */
    public static Fragment newInstance(String year) {
        Fragment mFragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(HomeActivity.EXTRA_YEAR, year);
        mFragment.setArguments(args);
        return mFragment;
    }

    /**
     * A success hands the list to onShowsLoaded; both functional error paths keep the base
     * handling and then show the activity's default error.
     */
    public void fetchShows() {
        ApiCallback<List<Show>> cb = new ApiCallback<List<Show>>(getSuperActivity()) {
            @Override
            public void onResponseHTTP(List<Show> o) {
                onShowsLoaded(o);
            }

            @Override
            public void onErrorFunctional(VolleyError errorFunctional) {
                super.onErrorFunctional(errorFunctional);
                getSuperActivity().showDefaultError();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse genericResponse) {
                super.onErrorFunctionalJSON(genericResponse);
                getSuperActivity().showDefaultError();
            }
        };
        ApiManager.getInstance().listShows(cb);
    }

    public void onShowsLoaded(List<Show> shows) {
        // The Realm write runs on a new thread so it does not block the UI thread.
        new Thread(() -> cacheShows(shows)).start();
    }

    /**
     * Sorts the given list in place by category, then national-selection flag, then junior flag,
     * then title. Shows equal on all four come in descending id order, or descending year when
     * either id is null. For example, ids "2019a" and "2019b" with equal title and flags put
     * "2019b" first. The sorted items are then copied into the list the adapter holds.
     */
    public void sortAndDisplay(List<Show> shows) {
        Collections.sort(shows, new Comparator<Show>() {
            @Override
            public int compare(Show show1, Show show2) {
                if (!show1.getCategory(getSuperActivity()).equals(
                        show2.getCategory(getSuperActivity()))) {
                    return show1.getCategory(getSuperActivity())
                            .compareTo(show2.getCategory(getSuperActivity()));
                } else {
                    if (!show1.getIsNationalSelection().equals(
                            show2.getIsNationalSelection())) {
                        return show1.getIsNationalSelection().compareTo(show2.getIsNationalSelection());
                    } else {
                        if (!show1.getIsJunior().equals(
                                show2.getIsJunior())) {
                            return show1.getIsJunior().compareTo(show2.getIsJunior());
                        } else {
                            if (!show1.getTitle().equals(show2.getTitle())) {
                                return show1.getTitle().compareTo(show2.getTitle());
                            } else {
                                if (show2.getIdShow() != null && show1.getIdShow() != null) {
                                    // Invert alphabetical order of show id
                                    return show2.getIdShow().compareTo(show1.getIdShow());
                                } else {
                                    // Invert order of year
                                    return show2.getYear().compareTo(show1.getYear());
                                }
                            }
                        }
                    }
                }
            }
        });
        // Clearing and refilling keeps the same list instance that the adapter and the click
        // handler use.
        this.shows.clear();
        this.shows.addAll(shows);

        homeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        this.year = args.getString
                (HomeActivity.EXTRA_YEAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("SAM", ">>>>>>>>> HomeFragment.onCreateView()");
        View view = rootView = inflater.inflate(R.layout.fragment_home, container, false);
        StickyListHeadersListView listView = view.findViewById(R.id.recyclerview);
        homeAdapter = new HomeAdapter(getSuperActivity(), shows);
        listView.setAdapter(homeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Show show = shows.get(position);
                if (show.isPaid()) {
                    // Records a preference keyed "didSeeShow." plus the show id as true before the
                    // show is opened.
                    CacheManager.getInstance().setBooleanPref(
                            String.format("didSeeShow.%s", show.getIdShow()),
                            true);
                    Navigator.openShow(getSuperActivity(), show);
                } else {
                    Profile mine = GroupRepository.getInstance().getMine();
                    if (mine != null) {
                        Intent intent = new Intent(getSuperActivity(),
                                PurchaseActivity.class);
                        // The product id is a fixed prefix followed by the show's year; the
                        // purchase screen is started from the activity, so its result goes to the
                        // activity.
                        final String sku = String.format("VALBETO%s", show.getYear());
                        intent.putExtra(PurchaseActivity.SKU_EXTRA, sku);
                        getSuperActivity().startActivityForResult(intent, 4);
                    } else {
                        getSuperActivity().showMessage(getString(R.string.need_login_msg));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the current list first, then asks the server for fresh shows.
        homeAdapter.notifyDataSetChanged();
        fetchShows();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the live cached shows for this year and copies the references into a plain list,
        // which sortAndDisplay sorts so the cache shows before the network answers.
        final RealmResults<Show> localShows = Realm.getDefaultInstance().where(Show.class).equalTo(
                "year", this.year).findAll();
        List<Show> shows = new ArrayList<>();
        for (Show show : localShows) {
            shows.add(show);
        }
        sortAndDisplay(shows);
        fetchShows();
    }

}
