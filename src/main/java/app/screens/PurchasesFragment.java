/*
 * Shows the user's purchased shows in a list, backed by the Realm Show table and refreshed from
 * the API. When a user is known, onResume reloads the profile. syncYears then reads the stored
 * Year rows and calls loadShows whether or not any exist; each stored year also sends a
 * handleTransaction request, and its PurchasesYearSyncCallback clears the Year rows and reloads.
 * loadShows shows cached shows at once, then fetches the list and passes it to updateShowList,
 * which rewrites the Show table and rebuilds displayItems. onCreateView must run first, because it
 * creates the adapter and the retry button that these paths use.
 */
package app.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.BaseFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.adapters.MyPurchasesAdapter;
import com.valbeto.valbeto.managers.ApiManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.profileWS.Profile;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;

import de.greenrobot.event.EventBus;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.scoreboard.GroupRepository;
import com.valbeto.valbeto.events.RefreshEvent;

public class PurchasesFragment extends BaseFragment<BaseActivity> {
    private Button retryButton;
    private MyPurchasesAdapter adapter;
    /**
     * Holds the stored Show rows as last queried in updateShowList; that method replaces the
     * reference rather than filling the list in place.
     */
    private List<Show> shows = new ArrayList<>();
    /**
     * Backing list given to the adapter in onCreateView; updateShowList clears and refills this
     * same instance, so notifyDataSetChanged is enough to show the new contents.
     */
    private List<Show> displayItems = new ArrayList<>();

    /**
     * Inserts only when the show has a non-null id and no stored Show already has its year, so
     * among shows sharing a year the first one passed in wins: with A and B both of year 2020,
     * only A is stored.
     */
    private static void insertShowIfMissing(Show show, Realm r) {
        Show dbShow = r.where(Show.class).equalTo("year", show.getYear()).findFirst();
        if (show.getIdShow() != null && dbShow == null)
            r.insertOrUpdate(show);
    }

    /**
     * realm is kept by each callback for its later Year cleanup, while transactionRealm is the
     * instance inside the running transaction and is used for the query. With three stored years,
     * three requests go out, and each OK reply triggers another reload.
     */
    private void fetchYearShows(Realm realm, Realm transactionRealm) {
        RealmResults<Year> years = transactionRealm.where(Year.class).findAll();
        if (years == null || years.size() == 0) {
            loadShows();
        } else {
            loadShows();
            for (Year yearObject : years) {
                PurchasesYearSyncCallback apiCallback = new PurchasesYearSyncCallback(PurchasesFragment.this, getSuperActivity(), realm);
                ApiManager.getInstance().handleTransaction(yearObject.getYear(),null, apiCallback);
            }
        }
    }

    private static void deleteShows(Realm r){
        r.delete(Show.class);
    }

    /**
     * The size of cachedShows decides the error paths below: an error shows a message and the
     * retry button only when nothing was cached.
     */
    public void loadShows() {
        RealmResults<Show> cachedShows = Realm.getDefaultInstance().where(Show.class).findAll();
        if (cachedShows.size() > 0) {
            // On a des résultats en cache, on les affiche
            updateShowList(cachedShows);
        } else {
            // On n'a pas de résultat, on montre le loader et on attend la réponse
            getSuperActivity().showLoading();
        }
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onShowsLoaded(List<Show> allShows) {
                // On trie le nouveau résultat
                updateShowList(allShows);
            }

            @Override
            public void onErrorFunctional(VolleyError error) {
                super.onErrorFunctional(error);
                getSuperActivity().hideLoading();
                // A timeout gets its own message and other errors get the default one; when cached
                // shows are on screen, an error only hides the loader.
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
                // The response arrives untyped; this cast assumes listShows delivers a List of
                // Show.
                List<Show> allShows = (List<Show>) response;
                onShowsLoaded(allShows);
            }
        };
        ApiManager.getInstance().listShows(callback);
    }

    public void updateShowList(List<Show> allShows) {
        Realm realm = Realm.getDefaultInstance();

        // Clears every stored Show first, so the table ends up holding only shows from allShows; a
        // failure is logged and the inserts still run.
        try {
            realm.executeTransaction(r -> {
               deleteShows(r);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }

        // One transaction per show, so a failing insert is logged and skipped without undoing the
        // others.
        for (Show show : allShows) {
            try {
                realm.executeTransaction(r -> {
                    insertShowIfMissing(show, r);
                });
            } catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }
        }
        shows = realm.where(Show.class).findAll();

        displayItems.clear();

        Show yearByYear;
        // The two all-years entries are added only when the profile's bought pack is null or "0";
        // the year-by-year entry is always added.
        if (GroupRepository.getInstance().getMine().getBoughtPack() == null || GroupRepository.getInstance().getMine().getBoughtPack().equals("0")) {
            Show all = new Show();
            all.setIdShow("ALL_YEARS");
            all.setYear("9999");
            displayItems.add(all);

            Show allInApp = new Show();
            allInApp.setIdShow("ALL_YEARS_INAPP");
            allInApp.setYear("9998");
            displayItems.add(allInApp);
        }

        yearByYear = new Show();
        yearByYear.setIdShow("YEAR_BY_YEAR");
        yearByYear.setYear("9997");
        displayItems.add(yearByYear);
        displayItems.addAll(shows);

        // Sorts by the year string, in descending order, so the pseudo years 9999, 9998 and 9997
        // put the extra entries first: with shows of 2021 and 2022 the order is ALL_YEARS,
        // ALL_YEARS_INAPP, YEAR_BY_YEAR, 2022, 2021. The comparison is textual, so it matches
        // numeric order only for years of equal length.
        Collections.sort(displayItems, new Comparator<Show>() {
            @Override
            public int compare(Show o1, Show o2) {
                return o2.getYear().compareTo(o1.getYear());
            }
        });
        adapter.notifyDataSetChanged();
        // Pairs with the register call that onResume makes when no user is known.
        EventBus.getDefault().unregister(this);
        // On masque le popup de chargement de l'activité parent
        getSuperActivity().hideLoading();
    }

    /**
     * Replaces the repository's own user with the fresh profile and only then syncs years; this
     * callback does nothing on a JSON functional error.
     */
    public void getUserProfile() {
        ApiCallback callback = new ApiCallback(getSuperActivity()) {
            public void onProfileLoaded(Profile profile) {
                GroupRepository.getInstance().setMine(profile);
                syncYears();
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {
            }

            public void onResponseHTTP(Object response) {
                Profile myUser = (Profile) response;
                onProfileLoaded(myUser);
            }
        };
        // Needs getMine() to be non-null, which onResume checks before calling.
        ApiManager.getInstance().getProfile(GroupRepository.getInstance().getMine().getIdUser(), callback);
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
        adapter = new MyPurchasesAdapter(getSuperActivity(), displayItems);
        ApiCallback callback = new ApiCallback(getSuperActivity()) {

            @Override
            public void onResponseHTTP(Object response) {
                // The cast makes Java pick the GenericResponse overload below; without it this
                // call would recurse into itself.
                onResponseHTTP((GenericResponse) response);
            }

            @Override
            public void onErrorFunctionalJSON(GenericResponse response) {

            }

            public void onResponseHTTP(GenericResponse response) {
                // Passes the year from the payment response to the adapter.
                adapter.setFirstYear(response.getYear());
            }
        };

        ApiManager.getInstance().getPayment(callback);
        showsListView.setAdapter(adapter);
        // Tapping the retry button only hides the button.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setVisibility(View.GONE);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With a known user, the loader is shown and the profile refresh starts; otherwise the
        // fragment subscribes to EventBus, at most once.
        if (GroupRepository.getInstance().getMine() != null) {
            getSuperActivity().showLoading();
            getUserProfile();

        } else if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Subscriber method for RefreshEvent; its body is empty, so the event causes no work.
     */
    public void onEvent(RefreshEvent event) {
    }



    /**
     * Runs fetchYearShows inside a transaction on the default Realm; any exception is logged and
     * not rethrown.
     */
    public void syncYears() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.executeTransaction(r -> {
                fetchYearShows(realm, r);
            });
        } catch (Exception e) {
            Log.d("ERROR", "err : " + e);
        }
    }
}
