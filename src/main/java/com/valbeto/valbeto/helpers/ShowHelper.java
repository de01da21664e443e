/*
 * Shared singleton that keeps a global loading flag and gives every show a stable string key. The
 * same key filters saved participants and is the prefix of PointsHelper's point ids.
 */
package com.valbeto.valbeto.helpers;

import com.valbeto.valbeto.models.listShowWS.Show;
import com.valbeto.valbeto.models.showWS.Participant;

import io.realm.Realm;
import io.realm.RealmResults;

/**
 * ShowHelper
 *
 * Helper class to retrieve from any context necessary show information
 *
 */
public class ShowHelper {

    private static ShowHelper sINTANCE;
    /**
     * Plain flag with no synchronisation; whoever calls setLoading owns its value.
     */
    private boolean isLoading;

    public static ShowHelper getInstance () {

        if (sINTANCE == null) {
            sINTANCE = new ShowHelper();
        }
        return sINTANCE;
    }

    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Returns the live Realm results whose computedId equals the show key.
     */
    public RealmResults<Participant> getSavedParticipants(Show show) {

        return Realm.getDefaultInstance()
                .where(Participant.class)
                .equalTo("computedId", getShowComputedID(show))
                .findAll();
    }

    /**
     * Uses the server id when there is one; otherwise it joins year and city with no separator.
     */
    public String getShowComputedID(Show show) {
        return (show.getIdShow() != null) ? show.getIdShow() : show.getYear() + show.getCity();
    }
}
