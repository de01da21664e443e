/*
 * Handles the reply to one per-year handleTransaction request from PurchasesFragment. On an OK
 * response it deletes every stored Year row in a transaction on the Realm it was given, then asks
 * the fragment to reload its shows. A non-OK response or a JSON functional error does nothing.
 */
package app.screens;

import android.util.Log;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.profileWS.Year;
import com.valbeto.valbeto.requests.ApiCallback;

import io.realm.Realm;

class PurchasesYearSyncCallback extends ApiCallback {
    final PurchasesFragment purchasesFragment;
    final Realm realm;

    PurchasesYearSyncCallback(PurchasesFragment purchasesFragment, BaseActivity activity, Realm realm) {
        super(activity);
        this.purchasesFragment = purchasesFragment;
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
            // The reload runs even when the delete failed and was only logged.
            purchasesFragment.loadShows();
        }
    }
}
