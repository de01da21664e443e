/*
 * Callback that lets a group list ask to delete, or act on, the group at a position.
 */
package com.valbeto.valbeto.listeners;

public interface OnGroupActionListener {

    void deleteGroupAt(int position);

    void onGroupAt(int position);

}
