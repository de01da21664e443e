/*
 * Keeps an in-memory registry of Participant objects keyed by short name, shared through one
 * lazily created instance so any caller can look them up.
 */
package com.valbeto.valbeto.helpers;

import com.valbeto.valbeto.models.showWS.Participant;

import java.util.HashMap;
import java.util.Map;

/**
 * ParticipantHelper
 *
 * Helper class to retrieve from any context necessary participant information
 *
 */
public class ParticipantHelper {

    private final Map<String, Participant> mParticipants = new HashMap<>();
    private static ParticipantHelper sINSTANCE;

    public static ParticipantHelper getInstance() {
        if (sINSTANCE == null) {
            sINSTANCE = new ParticipantHelper();
        }
        return sINSTANCE;
    }

    public void addParticipant(String shortName, Participant participant) {
        // Adding under an existing short name replaces the earlier participant.
        mParticipants.put(shortName, participant);
    }

    public Participant getParticipant(String shortName) {
        // Returns null for a short name never added.
        return mParticipants.get(shortName);
    }
}
