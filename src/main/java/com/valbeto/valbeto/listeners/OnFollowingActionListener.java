/*
 * Callback reporting that the user at a given list position was chosen.
 */
package com.valbeto.valbeto.listeners;

public interface OnFollowingActionListener {

    void onUserAt(int position);

}
