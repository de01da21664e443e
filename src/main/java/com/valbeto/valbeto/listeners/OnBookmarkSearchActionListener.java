/*
 * Callback through which a search list reports the participant selected at a row position.
 */
package com.valbeto.valbeto.listeners;

public interface OnBookmarkSearchActionListener {

    void onParticipantSelected(int position);

}
