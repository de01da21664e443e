/*
 * Callback through which a list reports removing the participant at a row position.
 */
package com.valbeto.valbeto.listeners;

public interface OnBookmarkActionListener {

    void onParticipantRemoved(int position);

}
