/*
 * Shows a list of contest shows sorted by year in descending order, and opens the year screen when
 * one is tapped. fetchShows first displays the Realm cache, then asks the API for a fresh list.
 * Each list is stored in Realm on a background thread by sortShowList, then handed back to the UI
 * thread, where updateShowList fills the shows set and the sortedShows list that the adapter
 * reads. onResume either refreshes each year at once or waits for a RefreshEvent over EventBus.
 */
package app.screens;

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
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.adapters.HomeYearAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.scoreboard.GroupRepository;
import com.valbeto.valbeto.events.RefreshEvent;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

public class ShowListFragment extends BaseFragment<BaseActivity> {
    private Button retryButton;
    private HomeYearAdapter adapter;
    private Set<Show> shows = new CopyOnWriteArraySet<>(); // thread-safe set
    /**
     * The adapter holds this exact list, so it must be changed in place and never reassigned.
     */
    private List<Show> sortedShows = new ArrayList<>();

    // 1. Refresh par année
    private void fetchYearShows(Realm realm, Realm transactionRealm) {
        // Runs inside the transaction opened by refreshYears. When no Year rows exist, only the
        // show list is fetched; otherwise each stored year is also synced with its own
        // YearSyncCallback.
        RealmResults<Year> years = transactionRealm.where(Year.class).findAll();
        if (years == null || years.size() == 0) {
            fetchShows();
        } else {
            fetchShows();
            for (Year yearObject : years) {
                YearSyncCallback apiCallback = new YearSyncCallback(ShowListFragment.this, getSuperActivity(), realm);
                ApiManager.getInstance().handleTransaction(yearObject.getYear(),null, apiCallback);
            }
        }
    }

    /**
     * Saves each incoming show inside the caller's transaction and collects into allShows the
     * managed objects whose title matches the fixed string; other shows are stored but not
     * returned. A failure on one show is logged and the loop goes on to the next.
     */
    private static void storeShows(List<Show> showsList, List<Show> allShows, Realm transactionRealm) {
        for (Show show : showsList) {
            try {
                if(show.getIdShow()==null){
                    // A missing id is built by joining year and city, so year "2019" and city
                    // "Oslo" give "2019Oslo"; the lookup and insertOrUpdate below then have a key.
                    show.setIdShow(show.getYear()+show.getCity());
                }
                Show showDB = transactionRealm.where(Show.class).equalTo("idShow", show.getIdShow()).findFirst();
                // Participants already stored are copied onto the incoming show before
                // insertOrUpdate, so the write keeps them instead of the server's.
                if(showDB!=null && showDB.getParticipants().size()>0){
                    show.setParticipants(showDB.getParticipants());
                }
                transactionRealm.insertOrUpdate(show);
                if (show.getTitle().equals("Eurovision - All songs")) {

                    // Queried again after the write so allShows gets the managed object, which the
                    // caller must copy out before its Realm closes.
                    showDB = transactionRealm.where(Show.class).equalTo("idShow", show.getIdShow()).findFirst();
                    if (showDB != null) {
                        allShows.add(showDB);
                    }

                }
            }
            catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }
        }
    }

    private void updateShowList(List<Show> allShows) {
        // 8. On remplit le Set des concours
        shows.clear();
        shows.addAll(allShows); // l'utilisation d'un Set évite les doublons
        // 9. On remplit la liste triée par année pour l'affichage
        sortedShows.clear();
        sortedShows.addAll(shows);
        // ShowYearComparator puts the highest year first.
        Collections.sort(sortedShows, new ShowYearComparator(ShowListFragment.this));
        // 10. On rafraichit l'affichage de la ListView
        adapter.notifyDataSetChanged();

        // Stops listening for RefreshEvent once a list has been shown. onResume registers again
        // only when GroupRepository has no group.
        if (EventBus.getDefault().isRegistered(ShowListFragment.this)) {
            EventBus.getDefault().unregister(ShowListFragment.this);
        }

        // 11. On masque le popup de chargement de l'activité parent
        getSuperActivity().hideLoading();
    }

    /**
     * Runs off the UI thread through sortShowsInBackground, so it opens its own Realm instance and
     * closes it in finally.
     */
    private void sortShowList(List<Show> allShows) {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            List<Show> listToUSe= new ArrayList<>();
            realm.executeTransaction(r -> {
                storeShows(allShows, listToUSe, r);
            });
            // Copied out while the Realm is still open, because managed objects can no longer be
            // used after the close in finally.
            final List<Show> finalList =realm.copyFromRealm(listToUSe);
            // The fragment may be detached by the time the background work ends; the result is
            // then dropped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> updateShowList(finalList));
            }
        } catch (Exception e) {
            Log.e("ERROR", "Error in sortShowList", e);
            if (getActivity() != null) {
                // On failure the loading popup is still hidden, so the screen does not stay
                // blocked.
                getActivity().runOnUiThread(() -> hideLoading());
            }
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    /**
     * The cache is copied to unmanaged objects before its Realm closes, and its size later decides
     * error handling. With an empty cache, network errors show a message and the retry button;
     * with a non-empty cache the cached list stays on screen.
     */
    public void fetchShows() {
        Realm realm = Realm.getDefaultInstance();
        List<Show> cachedShows = realm.copyFromRealm(realm.where(Show.class).findAll());
        realm.close();
        if (cachedShows.size() > 0) {
            // On trie le résultat pour l'afficher
            sortShowsInBackground(cachedShows);
        } else {
            // On n'a pas de résultat, on montre le loader et on attend la réponse
            getSuperActivity().showLoading();
        }
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onShowsLoaded(List<Show> allShows) {
                // On trie le nouveau résultat
                sortShowsInBackground(allShows);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
                getSuperActivity().hideLoading();
                // Timeouts get their own message. The exact class comparison sends subclasses of
                // TimeoutError to the default message.
                if (error.getClass().equals(TimeoutError.class) && cachedShows.size() == 0) {
                    getSuperActivity().showErrorMessage("Timeout : check your connexion and try again");
                    retryButton.setVisibility(View.VISIBLE);
                } else if (cachedShows.size() == 0) {
                    getSuperActivity().showDefaultError();
                    retryButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
                super.onErrorFunctionalJSON(response);
                getSuperActivity().hideLoading();
                getSuperActivity().showDefaultError();
            }

            public void onResponseHTTP(Object response) {
                // The callback delivers the parsed list as an Object; it is cast back and sorted
                // the same way as the cached list.
                List<Show> allShows = (List<Show>) response;
                onShowsLoaded(allShows);
            }
        };
        ApiManager.getInstance().listShows(callback);
    }

    public void sortShowsInBackground(final List<Show> allShows) {
        // Each call starts a new thread, so the cache pass and the API pass can run at the same
        // time, and whichever posts to the UI thread last sets the displayed list.
        new Thread(()->sortShowList(allShows)).start();
    }

    /*******************************************************************************************
     ***************************** Interactions avec le système ********************************
     *******************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_list, container, false);
        retryButton = (Button) rootView.findViewById(R.id.ok);
        ListView showsListView = (ListView) rootView.findViewById(R.id.shows_list);
        // The adapter is given sortedShows itself, which is why updateShowList refills it in
        // place.
        adapter = new HomeYearAdapter(getSuperActivity(), sortedShows);
        BaseAdapterDecorator animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        // The animation decorator needs the ListView before it is set as the list's adapter.
        animationAdapter.setAbsListView(showsListView);
        showsListView.setAdapter(animationAdapter);
        showsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long l) {
                // Positions index sortedShows because that is the list the adapter shows.
                Show show = sortedShows.get(position);
                HomeActivity.start(getSuperActivity(), show.getYear());
            }
        });
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides itself and reruns the whole cache-then-network fetch.
                retryButton.setVisibility(View.GONE);
                fetchShows();
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // With a group available, the per-year refresh runs now. Otherwise the fragment registers
        // for RefreshEvent; the check avoids registering the same subscriber twice, which EventBus
        // rejects.
        if (GroupRepository.getInstance().getMine() != null) {

            refreshYears();
        } else {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus calls this for each posted RefreshEvent while the fragment is registered.
     */
    public void onEvent(RefreshEvent event) {
        refreshYears();
    }

    public void refreshYears() {
        Realm realm = Realm.getDefaultInstance();
        try {
            // Exceptions from the refresh are logged and otherwise ignored.
            realm.executeTransaction(r -> {
                fetchYearShows(realm, r);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }
}
