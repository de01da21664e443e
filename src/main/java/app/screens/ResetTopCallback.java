/*
 * Handles a reply to a reset request by forgetting the stored points of the participants the
 * fragment's adapter holds. It then marks the adapter as not fully treated, redraws it, clears the
 * sent-to-server flag and fetches participants again. Last, it closes the dialog and collapses the
 * list if it is showing. Only onResponseHTTP is overridden; all other callback behaviour comes
 * from ApiCallback.
 */
package app.screens;

import android.content.DialogInterface;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.requests.ApiCallback;

class ResetTopCallback extends ApiCallback<GenericResponse> {
    final RankTopFragment fragment;
    final DialogInterface dialog;

    ResetTopCallback(RankTopFragment fragment, BaseActivity activity, DialogInterface dialog) {
        super(activity);
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onResponseHTTP(GenericResponse o) {
        // Clear each participant's cached points
        for (Participant participant : fragment.pointsAdapter.getItems()) {
            CacheManager.getInstance().removePref(fragment.buildParticipantKey(participant.getIdParticipant()));
        }
        fragment.pointsAdapter.allParticipantsTreated = false;
        fragment.pointsAdapter.notifyDataSetChanged();
        fragment.setSentToServer(false);
        fragment.fetchParticipants();
        dialog.dismiss();
        if (fragment.listView.isShown()) {
            fragment.toggleList(false);
        }
    }
}
