/*
 * Shows one year's shows in a sticky-header list, first from the local Realm store and then from
 * the network. onViewCreated reads the year's stored shows, hands them to sortShowList for
 * display, and starts refreshShowList, which onResume also calls. A successful response goes to
 * saveShowList, which upserts every show into Realm and passes the year's shows to sortShowList.
 * mShowList is shared by the adapter and the click listener, which opens a paid show or starts a
 * purchase for a logged-in user.
 */
package com.valbeto.valbeto.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.valbeto.valbeto.AbstractActivity;
import com.valbeto.valbeto.AbstractFragment;
import com.valbeto.valbeto.R;
import com.valbeto.valbeto.activities.HomeActivity;
import com.valbeto.valbeto.activities.PurchaseActivity;
import com.valbeto.valbeto.adapters.HomeAdapter;
import com.valbeto.valbeto.constants.Constants;
import com.valbeto.valbeto.helpers.ActivityNavigationHelper;
import com.valbeto.valbeto.helpers.ProfileHelper;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.managers.RequestManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.requests.ESBResponseListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HomeFragment extends AbstractFragment<AbstractActivity> {

	public static final String TAG = "HomeFragment";
	/**
	 * The same list object is given to HomeAdapter and is only changed in place, so the adapter
	 * always reads the current contents.
	 */
	private List<Show> mShowList = new ArrayList<>();
	private HomeAdapter mAdapter;
	/**
	 * Read from the arguments in onCreate; it filters both the Realm query and the network
	 * response.
	 */
	private String year;

	/**
	 * The year travels in the arguments bundle, which is how onCreate receives it.
	 */
	public static Fragment newInstance(String year) {
		HomeFragment fragment = new HomeFragment();
		Bundle bundle = new Bundle();
		bundle.putString(HomeActivity.BUNDLE_YEAR, year);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		year = getArguments().getString(HomeActivity.BUNDLE_YEAR);
	}


	@Override
	public void onResume() {
		super.onResume();
		// onResume runs after onCreateView, so mAdapter is already set here.
		mAdapter.notifyDataSetChanged();
		refreshShowList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_home, container, false);

		StickyListHeadersListView listView = (StickyListHeadersListView) mView.findViewById(R.id.listView);
		mAdapter =  new HomeAdapter(getSuperActivity(),mShowList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i indexes mShowList directly, so it relies on the adapter listing
				// mShowList in the same order.
				Show show = mShowList.get(i);
				if (show.isPaid()) {
					// Marks the show as seen under a key built from DID_SEE_SHOW and the show id,
					// then opens it.
					CacheManager.getInstance().putIntoCache(
									String.format(Constants.DID_SEE_SHOW, show.getIdShow()), true);
					ActivityNavigationHelper.presentShow(getSuperActivity(), show);
				} else {
					if (ProfileHelper.getInstance().getMine() != null) {
						Intent purchase = new Intent(getSuperActivity(),PurchaseActivity.class);
						// The SKU is "VALBETO" plus the show's year, so year "2019" gives
						// "VALBETO2019"; request code 4 comes back to the activity's
						// onActivityResult.
						final String sku = String.format("VALBETO%s",show.getYear());
						purchase.putExtra(PurchaseActivity.BUNDLE_SKU,sku);
						getSuperActivity().startActivityForResult(purchase,4);

					}else {
						getSuperActivity().showDialog(getString(R.string.error_message_need_login));
					}
				}
			}
		});

		return mView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		RealmResults<Show> results = Realm.getDefaultInstance().where(Show.class).equalTo("year",year).findAll();
		// sortShowList sorts its argument in place and copies it into mShowList, so the results
		// are first copied into a plain list.
		List<Show> copy = new ArrayList<>();
		for (Show show : results) {
			copy.add(show);
		}

		sortShowList(copy);
		refreshShowList();
	}

	public void refreshShowList() {

		// Success is passed to saveShowList; on a functional error the default handling runs, a
		// refresh-error toast is added, and the shown list is left unchanged.
		ESBResponseListener<List<Show>> listShowsListener = new ESBResponseListener<List<Show>>(getSuperActivity()) {
			@Override
			public void onResponseHTTP(List<Show> response) {
				saveShowList(response);
			}

			@Override
			public void onErrorFunctional(VolleyError error) {
				super.onErrorFunctional(error);
				getSuperActivity().showErrorRefreshToast();
			}

			@Override
			public void onErrorFunctionalJSON(GenericResponse genericError) {
				super.onErrorFunctionalJSON(genericError);
				getSuperActivity().showErrorRefreshToast();
			}
		};

		RequestManager.getInstance().getListShowsWithSuccess(listShowsListener);
	}
	public void saveShowList(List<Show> shows){
		Realm realm = Realm.getDefaultInstance();
		RealmResults<Show> oldShows = realm.where(Show.class).equalTo("year",year).findAll();
		realm.executeTransaction(realmLoc -> {
		});

		List<Show> yearShow = new ArrayList<>();
		for (Show show : shows) {
			// Each show gets its own Realm instance and transaction, closed by try-with-resources;
			// a failing show is logged and the loop goes on with the rest.
			try (Realm realm1 = Realm.getDefaultInstance()) {
				realm1.executeTransaction(realm2 -> {
					if (show.getIdShow() == null) {
						// A missing id is built from year and city, so year "2019" and city
						// "Paris" give "2019Paris".
						show.setIdShow(show.getYear() + show.getCity());
					}
					final Show oldShow = realm2.where(Show.class).equalTo("idShow", show.getIdShow()).findFirst();
					// Stored participants are copied onto the incoming show before the upsert, so
					// replacing the record keeps them.
					if (oldShow != null && oldShow.getParticipants().size() > 0) {
						show.setParticipants(oldShow.getParticipants());
					}
					realm2.insertOrUpdate(show);
				});
			}catch (Exception err){
				Log.d("ERROR","err : " +err);
			}

			// Every show is saved, but only those of this fragment's year are displayed, even when
			// saving one failed.
			if (show.getYear().equals(year)) {
				yearShow.add(show);
			}
		}

		sortShowList(yearShow);
	}
	
	public void sortShowList(List<Show> shows) {
		// The order is category, national-selection flag, junior flag and title, all ascending,
		// then id descending, or year descending when either id is null.
		Collections.sort(shows, new Comparator<Show>() {
			@Override
			public int compare(Show o1, Show o2) {
				if (!o1.getCategory(getSuperActivity()).equals(o2.getCategory(getSuperActivity()))) {
					return o1.getCategory(getSuperActivity()).compareTo(o2.getCategory(getSuperActivity()));
				} else if (!o1.getIsNationalSelection().equals(o2.getIsNationalSelection())) {
					return o1.getIsNationalSelection().compareTo(o2.getIsNationalSelection());
				} else if (!o1.getIsJunior().equals(o2.getIsJunior())) {
					return o1.getIsJunior().compareTo(o2.getIsJunior());
				} else if (!o1.getTitle().equals(o2.getTitle())) {
					return o1.getTitle().compareTo(o2.getTitle());
				} else if (o2.getIdShow() != null && o1.getIdShow() != null) {
					return o2.getIdShow().compareTo(o1.getIdShow());
				} else {
					return o2.getYear().compareTo(o1.getYear());
				}
			}
		});

		// This needs mAdapter, so it may only run after onCreateView.
		this.mShowList.clear();
		this.mShowList.addAll(shows);
		mAdapter.notifyDataSetChanged();
	}
}
