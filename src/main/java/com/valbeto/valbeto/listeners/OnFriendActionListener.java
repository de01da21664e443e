/*
 * Callback reporting an action on the friend at a given list position.
 */
package com.valbeto.valbeto.listeners;

public interface OnFriendActionListener {

    void onFriendAt(int position);

}
