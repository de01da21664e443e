/*
 * Handles the reply to a year request made for ShowListFragment. On an OK response it deletes
 * every stored Year row in a transaction on its Realm, then calls the fragment's fetchShows. A
 * non-OK response or a JSON functional error does nothing.
 */
package app.screens;

import android.util.Log;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;

import io.realm.Realm;

class YearSyncCallback extends ApiCallback {
    final ShowListFragment showListFragment;
    final Realm realm;

    YearSyncCallback(ShowListFragment showListFragment, BaseActivity activity, Realm realm) {
        super(activity);
        this.showListFragment = showListFragment;
        this.realm = realm;
    }

    @Override
    public void onErrorFunctionalJSON(GenericResponse response) {
    }

    @Override
    public void onResponseHTTP(Object response) {
        // The cast selects the GenericResponse overload; without it the call would recurse.
        onResponseHTTP((GenericResponse) response);
    }

    public void onResponseHTTP(GenericResponse response) {
        if (response.isOK()) {
            try {
                realm.executeTransaction(r -> {
                    r.delete(Year.class);
                });
            } catch (Exception e) {
                Log.d("ERROR", "err : " + e);
            }
            // Called even when the delete failed and was only logged.
            showListFragment.fetchShows();
        }
    }
}
