/*
 * An event that wraps one Profile; the Profile is fixed at construction and read back through
 * getProfile.
 */
package com.valbeto.valbeto.events;

import com.valbeto.valbeto.models.profileWS.Profile;

public class SelectedProfileEvent {
    private final Profile mProfile;

    public SelectedProfileEvent(Profile profile) {
        mProfile = profile;
    }

    public Profile getProfile() {
        return mProfile;
    }
}
