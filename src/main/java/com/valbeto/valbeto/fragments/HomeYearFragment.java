/*
 * Lists the shows titled "Eurovision - All songs", newest year first, and opens HomeActivity for
 * the tapped row's year. When the user's own profile is available, onResume calls checkMissingYear
 * right away. Otherwise the fragment registers on EventBus and makes that call when a ConnectEvent
 * arrives. checkMissingYear posts each stored Year to the server and then calls refreshShowList.
 * refreshShowList displays the cached shows first and then fetches the list from the server.
 * sortShowList merges the shows into Realm, filters and sorts them into showYears, which is the
 * same list the adapter displays.
 */
package com.valbeto.valbeto.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.adapters.HomeYearAdapter;
import com.valbeto.valbeto.events.ConnectEvent;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ESBResponseListener;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class HomeYearFragment extends AbstractFragment<AbstractActivity> {

    public static final String TAG = "HomeYearFragment";

    /**
     * Backing list handed to the adapter. It is changed in place and then notifyDataSetChanged is
     * called, so the adapter keeps the same instance.
     */
    private List<Show> showYears = new ArrayList<>();
    /**
     * Collects the matching shows during one sortShowList pass and is cleared at the start of each
     * pass.
     */
    private Set<Show> showUniqueYears = new CopyOnWriteArraySet<>();
    private HomeYearAdapter mAdapter;
    private Button refresh_bt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {

        // The own profile must exist before years are checked. If it is missing, the fragment
        // waits for ConnectEvent, and the check prevents registering the same subscriber twice.
        if (ProfileHelper.getInstance().getMine() != null) {
            checkMissingYear();
        } else if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_year_home, container, false);
        refresh_bt = (Button) mView.findViewById(R.id.bt_refresh);
        ListView listView = (ListView) mView.findViewById(R.id.listView);
        mAdapter =  new HomeYearAdapter(getSuperActivity(), showYears);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes showYears, the list the adapter was built from, so it matches
                // the tapped row.
                String year =showYears.get(i).getYear();
                HomeActivity.start(getSuperActivity(),year);
            }
        });

        refresh_bt.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden while the request runs. The error handler shows it again only when
                // nothing is cached.
                refresh_bt.setVisibility(View.GONE);
                refreshShowList();
            }
        });


        return mView;
    }

    /**
     * Called by EventBus through its onEvent naming convention once the profile connects.
     */
    public void onEvent (ConnectEvent event) {
        checkMissingYear();
    }

    public void refreshShowList() {

        //check if it is empty
        RealmResults<Show> shows = Realm.getDefaultInstance().where(Show.class).findAll();
        // Cached shows appear immediately, and the loader is shown only when the cache is empty.
        if (shows.size() > 0) {
            sortShowList(shows);
        }else {
            getSuperActivity().displayLoader();
        }

        ESBResponseListener<List<Show>> listShowsListener;
                listShowsListener = new ESBResponseListener<List<Show>>(getSuperActivity()) {
                    @Override
                    public void onResponseHTTP(List<Show> response) {
                        sortShowList(response);
                    }

                    @Override
                    public void onErrorFunctional(VolleyError error) {
                        super.onErrorFunctional(error);
                        getSuperActivity().hideLoader();
                        // With an empty cache, a timeout gives a specific message and any other
                        // error gives the generic toast, and both cases show the refresh button
                        // again. With cached shows, only the loader is hidden and the list stays.
                        if (error.getClass().equals(TimeoutError.class) && shows.size()==0) {
                            getSuperActivity().showErrorRefreshToastWithMessage("Timeout : check your connexion and try again");
                            refresh_bt.setVisibility(View.VISIBLE);
                        } else if (shows.size()==0){
                            getSuperActivity().showErrorRefreshToast();
                            refresh_bt.setVisibility(View.VISIBLE);
                        }

                    }

                    @Override
                    public void onErrorFunctionalJSON(GenericResponse genericError) {
                        super.onErrorFunctionalJSON(genericError);
            // A JSON error always shows the toast, whatever the cache holds, and does not show the
            // refresh button again.
            getSuperActivity().hideLoader();
                        getSuperActivity().showErrorRefreshToast();
                    }
                };

        // The request is asynchronous, so results arrive later through the listener callbacks
        // above.
        RequestManager.getInstance().getListShowsWithSuccess(listShowsListener);
    }

    public void sortShowList(List<Show> shows) {

        showUniqueYears.clear();
        for (Show show : shows) {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(realmLoc -> {
                    // A show without an id gets its year and city joined as the id, for example
                    // "2019" and "Tel Aviv" give "2019Tel Aviv".
                    if (show.getIdShow() == null) {
                        show.setIdShow(show.getYear() + show.getCity());
                    }
                    final Show oldShow = realmLoc.where(Show.class).equalTo("idShow", show.getIdShow()).findFirst();
                    // Participants already stored for this show replace the incoming ones before
                    // insertOrUpdate overwrites the row.
                    if (oldShow != null && oldShow.getParticipants().size() > 0) {
                        show.setParticipants(oldShow.getParticipants());
                    }
                    realmLoc.insertOrUpdate(show);
                });
            } catch (Exception err) {
                // A failed transaction is only logged, and the loop continues, so the show can
                // still be listed.
                Log.d("ERROR", "err : " + err);
            }
            if (show.getTitle().equals("Eurovision - All songs")) {
                showUniqueYears.add(show);
            }
        }

        showYears.clear();
        showYears.addAll(showUniqueYears);

        Collections.sort(showYears, new Comparator<Show>() {
            @Override
            public int compare(Show o1, Show o2) {
                // Arguments are reversed to sort in descending order. Years are compared as
                // strings, so "2019" comes before "2018".
                return o2.getYear().compareTo(o1.getYear());
            }
        });
        mAdapter.notifyDataSetChanged();
        // The first completed list ends listening for ConnectEvent.
        EventBus.getDefault().unregister(this);
        getSuperActivity().hideLoader();
    }

    public void checkMissingYear() {
        Realm r = Realm.getDefaultInstance();
        try {
            r.executeTransaction(realm -> {

                RealmResults<Year> results = realm.where(Year.class).findAll();
                // With no stored years, the method only refreshes the list.
                if (results == null || results.size() == 0) {
                    refreshShowList();
                    return;
                }
                // Otherwise it refreshes the list and posts each stored year to the server.
                refreshShowList();
                for (Year year : results) {
                    ESBResponseListener<GenericResponse> genericResponseESBResponseListener = new ESBResponseListener<GenericResponse>(getSuperActivity()) {
                        @Override
                        public void onResponseHTTP(GenericResponse response) {
                            if (response.isOK()) {
                                try {
                                    r.executeTransaction(realm -> {
                                        // Deletes every stored Year, not only the one that was
                                        // posted, when any post succeeds. The list is then fetched
                                        // again.
                                        realm.delete(Year.class);
                                    });
                                } catch (Exception err) {
                                    Log.d("ERROR", "err : " + err);
                                }
                                refreshShowList();
                            }
                        }

                        @Override
                        public void onErrorFunctionalJSON(GenericResponse genericError) {
                        }
                    };
                    RequestManager.getInstance().postPaidShow(year.getYear(), null, genericResponseESBResponseListener);
                }
            });
        } catch (Exception err) {
            Log.d("ERROR", "err : " + err);
        }
    }
}
