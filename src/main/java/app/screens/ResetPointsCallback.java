/*
 * Handles the server's answer to a points reset shown in a dialog, reading and writing fields of
 * the owning ShowPointsFragment directly. On success, the fragment's realm resets every listed
 * point in one transaction. The points are then re-sorted by show order and redrawn, the dialog is
 * dismissed, and the sent and treated states are recomputed. If the ranking list is showing, the
 * points view is displayed instead.
 */
package app.screens;

import android.content.DialogInterface;

import com.valbeto.valbeto.BaseActivity;
import com.valbeto.valbeto.managers.CacheManager;
import com.valbeto.valbeto.models.common.GenericResponse;
import com.valbeto.valbeto.models.showWS.Participant;
import com.valbeto.valbeto.models.showWS.Point;
import com.valbeto.valbeto.requests.ApiCallback;

import io.realm.Realm;

import java.util.Collections;
import java.util.List;

class ResetPointsCallback extends ApiCallback<GenericResponse> {
    final ShowPointsFragment fragment;
    final DialogInterface dialog;

    ResetPointsCallback(ShowPointsFragment fragment, BaseActivity activity, DialogInterface dialog) {
        super(activity);
        this.fragment = fragment;
        this.dialog = dialog;
    }

    private void resetPoints(Realm realm) {
        // Reset each point, clear its cached entry and unmark the participant as moved
        List<Point> points = fragment.pointsAdapter.getItems();
        for (Point p : points) {
            Participant participant = realm.where(Participant.class)
                    .equalTo("idParticipant", p.getParticipantId())
                    .findFirst();
            // The cache key is the show id, a dash and the participant id, e.g. show "S1" and
            // participant "P7" give "S1-P7".
            final String participantKey = String.format(
                    "%s-%s",
                    fragment.show.getIdShow(),
                    participant.getIdParticipant());
            CacheManager.getInstance().removePref(participantKey);
            p.setPoints(fragment.unsetPoints);
            participant.setMoved(false);
        }
    }

    @Override
    public void onResponseHTTP(GenericResponse o) {
        // Point and participant changes happen inside this write transaction because both are
        // Realm-managed objects.
        fragment.realm.executeTransaction(realm -> resetPoints(realm));
        List<Point> points = fragment.pointsAdapter.getItems();
        Collections.sort(
                points,
                (p0, p1) -> fragment.compareShowOrder(p0, p1));
        fragment.pointsAdapter.allParticipantsTreated = false;
        fragment.pointsAdapter.notifyDataSetChanged();
        dialog.dismiss();
        fragment.setSentToServer(false);
        fragment.updateTreatedStatus();
        if (fragment.rankingList.isShown()) {
            fragment.showPointsView(false);
        }
    }
}
